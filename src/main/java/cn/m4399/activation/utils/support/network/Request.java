/*
 * Each send wraps one Volley StringRequest. The caller fills the public fields first; send then
 * builds the request and adds it to a queue shared by every Request. Volley's string or error
 * comes back to the listeners wrapped in this module's Response or HttpError.
 */
package cn.m4399.activation.utils.support.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.activation.ActivationChecker;
import cn.m4399.activation.Response;

/**
 * An http request of the activation module, sent through Volley: the listeners are called on the main thread.
 */
public class Request<T> {
    /**
     * Created lazily on the first send and reused by all later sends, whatever the type parameter.
     */
    private static RequestQueue queue;

    public String url;
    public String method;
    public Map<String, String> params = new HashMap<>();
    public Map<String, String> headers;
    public int timeout;
    public Type type;
    public Listener<T> listener;
    public ErrorListener errorListener;

    @SuppressWarnings("unchecked")
    public Request<T> send() {
        final Request<T> self = this;
        // Only the exact text GET selects GET; any other value, including null or "get", sends a
        // POST.
        int volleyMethod = "GET".equals(method) ? com.android.volley.Request.Method.GET
                : com.android.volley.Request.Method.POST;
        StringRequest request = new StringRequest(volleyMethod, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String body) {
                        // Volley delivers a String and the cast is unchecked, so at runtime the
                        // body is a String whatever T is.
                        listener.onResponse(self, new Response<>((T) body));
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onError(self, new HttpError(error));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        request.setShouldCache(false);
        // The policy is timeout in milliseconds, zero retries and a backoff of 1, so a request
        // that times out goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1f));
        // Locking on the class stops two first sends on different threads from creating two
        // queues.
        synchronized (Request.class) {
            if (queue == null) {
                queue = Volley.newRequestQueue(ActivationChecker.SdkUtils.appContext);
            }
        }
        queue.add(request);
        return this;
    }

    public enum Type {
        STRING
    }

    public interface Listener<T> {
        void onResponse(Request request, Response<T> response);
    }

    public interface ErrorListener {
        void onError(Request request, HttpError error);
    }
}
