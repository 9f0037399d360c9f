/*
 * Sends an HttpClient's request through the shared Volley queue and reports the parsed ApiResponse
 * to a ResultCallback. send prepares the client, wraps it in ApiRequest and enqueues it. Volley
 * then takes the params and headers from the client and parses the body in parseNetworkResponse.
 * It hands a success to deliverResponse and a failure to the error listener.
 */
package cn.m4399.single;

import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.ApiResponse;
import cn.m4399.single.support.network.ApiResult;
import cn.m4399.single.support.network.HttpClient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Use volley to send request.
 */
@SuppressWarnings("WeakerAccess")
public class RequestSender {

    public void send(HttpClient client, ResultCallback<? extends ApiResult> callback) {
        // prepare runs before the request is built, since the ApiRequest constructor reads the
        // client's method and URL right away.
        client.prepare();
        // The raw cast lets a callback typed for any ApiResult subtype be passed where ApiRequest
        // expects ApiResponse.
        ApiRequest request = new ApiRequest(client, (ResultCallback) callback);
        Bootstrap.getRequestQueue().add(request);
    }

    private static class ApiRequest extends Request<ApiResponse> {
        private final ResultCallback<ApiResponse> callback;
        private HttpClient client;

        ApiRequest(HttpClient client, final ResultCallback<ApiResponse> callback) {
            super(client.getMethod(), client.getUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    callback.onFinished(new AlResult<ApiResponse>(3, false, e.getMessage()));
                }
            });
            this.client = client;
            this.callback = callback;
            // Don't cache any request: even for GET.
            setShouldCache(false);
            // This sets a 15-second timeout, zero retries and a backoff multiplier of 1, so each
            // request is tried once.
            setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));
        }

        @Override
        protected void deliverResponse(ApiResponse response) {
            if (callback != null) {
                if (response != null) {
                    callback.onFinished(new AlResult<ApiResponse>(AlResult.OK, response));
                } else {
                    // A null parsed response still reaches the callback, as a BAD result.
                    callback.onFinished(new AlResult<ApiResponse>(AlResult.BAD));
                }
            }
        }

        @Override
        protected Map<String, String> getParams() {
            return client.getParams();
        }

        @Override
        public Map<String, String> getHeaders() {
            return client.getHeaders();
        }

        @Override
        protected Response<ApiResponse> parseNetworkResponse(NetworkResponse response) {
            try {
                ApiResponse rsp = new ApiResponse();
                // Any exception from parsing, not only parse-specific ones, is turned into a
                // ParseError below.
                rsp.parse(response.data, response.headers);
                return Response.success(rsp, HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                e.printStackTrace();
                // The error listener reports it, on the main thread.
                return Response.error(new ParseError(e));
            }
        }
    }
}
