/*
 * Requests the main and backup sign-in URLs for this device and user, and checks whether a URL can
 * be reached. The check sends a HEAD request on the SDK executor, reports failures through
 * ErrorReport and delivers the result on the main thread. OauthUrlModel decides which answers
 * count as success and reads the two URLs from the result.
 */
package cn.m4399.single.account;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.single.ErrorReport;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Sdk;
import cn.m4399.single.support.network.ApiResult;
import cn.m4399.single.support.network.HttpClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <pre>
 *     获取登录页地址, 并检查地址能否打开
 * </pre>
 */
public class OauthUrlProvider {
    static final String OAUTH_URL_API = "https://m.api.example/openapiv2/oauth-url.html";

    /**
     * 结果码 200: 保存的用户仍在登录状态, 无需登录页; 201: 给出主备登录页地址
     *
     * @param auto true 为自动登录, 已登录时服务端直接回 200
     */
    void fetch(ResultCallback<OauthUrlModel> callback, boolean auto) {
        // The device and the stored user's state are sent so the server can tell whether the user
        // is still signed in.
        DeviceInfo core = DeviceInfo.getInstance();
        HttpClient.create().url(OAUTH_URL_API)
                .param("device", core.getDevice())
                .param("state", core.getUser().state)
                .param("auto", auto ? "1" : "0")
                .model(OauthUrlModel.class)
                .execute(callback);
    }

    /**
     * 地址可以打开时成功, 否则上报并失败
     */
    void validate(final String reportTag, final String url, final ResultCallback<Void> callback) {
        // Created on the calling thread but bound to the main looper, so the callback always runs
        // on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        Sdk.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int status;
                String message;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // HEAD checks that the page answers without downloading its body; each timeout
                    // is 10 seconds.
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    status = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    connection.disconnect();
                } catch (Exception e) {
                    // Any exception (bad URL, timeout, no network) becomes status 3, which falls
                    // outside 200 to 399 and is therefore a failure carrying the exception's
                    // message.
                    status = 3;
                    message = e.getMessage();
                }
                // Only 2xx and 3xx count as reachable; a 404, for example, gives a failed result
                // with code 404 and the server's message.
                final AlResult<Void> result = status >= 200 && status < 400
                        ? AlResult.OK : new AlResult<Void>(status, false, message);
                if (!result.isSuccess()) {
                    // The failing URL is attached to the report under the caller's tag.
                    Map<String, String> params = new HashMap<>();
                    params.put("url", url);
                    new ErrorReport().tag(reportTag).params(params)
                            .code(result.getCode()).message(result.getMessage()).send();
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(result);
                    }
                });
            }
        });
    }

    public static class OauthUrlModel implements ApiResult {
        String main;
        String backup;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // A missing JSON body gives status 0, which fails.
            int status = json == null ? 0 : json.optInt("code");
            JSONObject result = json == null ? null : json.optJSONObject("result");
            // && binds tighter than ||, so 200 succeeds on its own, while 201 also needs a result
            // whose "main" is not empty.
            return status == 200 || status == 201 && result != null && result.optString("main").length() > 0;
        }

        @Override
        public void parse(JSONObject result) {
            // optString yields "" for a missing key, so a result without "backup" leaves backup
            // empty, not null.
            if (result != null) {
                main = result.optString("main");
                backup = result.optString("backup");
            }
        }
    }
}
