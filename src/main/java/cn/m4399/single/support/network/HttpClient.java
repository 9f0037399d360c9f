package cn.m4399.single.support.network;

import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.single.RequestSender;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;

import com.android.volley.Request;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Builds a request, sends it through RequestSender (volley) and hands the converted answer to the
 * callback on the main thread.
 * <p>
 * The answer's type is chosen with model() (an ApiResult, judged with the response's "code" and
 * filled from its "result"), parseAs(ApiResponse.class) (the raw response), expect(JsonResponse)
 * or, by default, HttpResponse. JSON answers carry the response's "code" and message. A request
 * that gets no answer fails with code 3; the JSON types then still carry an empty JSON object.
 */
@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public class HttpClient {

    private final int method;
    private String url;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private Class<?> type = HttpResponse.class;
    private boolean prepared;

    private HttpClient(int method) {
        this.method = method;
    }

    public static HttpClient create() {
        return post();
    }

    public static HttpClient newRequest() {
        return create();
    }

    public static HttpClient get() {
        return new HttpClient(Request.Method.GET);
    }

    public static HttpClient post() {
        return new HttpClient(Request.Method.POST);
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    /**
     * A null value is sent empty (volley cannot encode null).
     */
    public HttpClient param(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public HttpClient params(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            param(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public HttpClient header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public HttpClient model(Class<? extends ApiResult> model) {
        this.type = model;
        return this;
    }

    public HttpClient parseAs(Class<? extends ApiResponse> type) {
        this.type = type;
        return this;
    }

    public HttpClient expect(Class<? extends JsonResult> type) {
        this.type = type;
        return this;
    }

    public <T> void execute(final ResultCallback<T> callback) {
        new RequestSender().send(this, (ResultCallback) new ResultCallback<ApiResponse>() {
            @Override
            public void onFinished(AlResult<ApiResponse> result) {
                callback.onFinished((AlResult<T>) convert(result));
            }
        });
    }

    public void enqueue(ResultCallback<HttpResponse> callback) {
        execute(callback);
    }

    /**
     * Sends and waits for the answer; not on the main thread, which delivers it.
     */
    public HttpResponse execute() {
        return (HttpResponse) await().getData();
    }

    /**
     * A call that sends and waits for the answer; not on the main thread, which delivers it.
     */
    public Call build() {
        return new Call();
    }

    public class Call {
        public AlResult<?> execute() {
            return await();
        }
    }

    private AlResult<?> await() {
        final CountDownLatch latch = new CountDownLatch(1);
        final AlResult<?>[] holder = new AlResult<?>[1];
        execute(new ResultCallback<Object>() {
            @Override
            public void onFinished(AlResult<Object> result) {
                holder[0] = result;
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return AlResult.networkError(e.getMessage(), empty());
        }
        return holder[0];
    }

    /**
     * Puts a GET request's parameters into its URL, since volley sends getParams() only in a
     * POST or PUT body.
     */
    public void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        if (method == Request.Method.GET && !params.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    private Object empty() {
        if (type == JsonResponse.class) {
            return new JsonResponse(null);
        }
        if (type == HttpResponse.class) {
            return new HttpResponse(null);
        }
        return null;
    }

    private AlResult<?> convert(AlResult<ApiResponse> result) {
        ApiResponse response = result.getData();
        if (!result.isSuccess() || response == null) {
            String message = result.getMessage();
            return AlResult.networkError(TextUtils.isEmpty(message)
                    ? ResourceUtils.string("m4399_network_normal_error") : message, empty());
        }
        if (ApiResponse.class.isAssignableFrom(type)) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(response.text());
            int code = json.optInt("code");
            String message = json.optString("message", json.optString("msg"));
            if (ApiResult.class.isAssignableFrom(type)) {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                ApiResult model = (ApiResult) constructor.newInstance();
                boolean success = model.isSuccess(code, json);
                if (success) {
                    model.parse(json.optJSONObject("result"));
                }
                return new AlResult<>(code, success, message, model);
            }
            return new AlResult<>(code, true, message,
                    type == JsonResponse.class ? new JsonResponse(json) : new HttpResponse(json));
        } catch (Exception e) {
            return new AlResult<>(3, false, ResourceUtils.string("m4399_network_parse_error"), empty());
        }
    }
}
