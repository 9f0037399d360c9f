/*
 * Collects tag, params, code and message in one map through chainable setters; send then logs the
 * map and posts it to the error-report url. Each setter writes its own key, so calling one twice
 * keeps the last value, and unset keys are not sent.
 */
package cn.m4399.single;

import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.network.HttpClient;
import cn.m4399.single.support.network.JsonResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs a failed request and sends it to the report server.
 */
public class ErrorReport {
    private static final String REPORT_URL = "https://report.example/openapiv2/error-report.html";
    private final Map<String, String> params = new HashMap<>();

    public ErrorReport tag(String tag) {
        params.put("tag", tag);
        return this;
    }

    public ErrorReport params(Map<?, ?> values) {
        // The whole map becomes a single text through String.valueOf, so a null map is sent as
        // "null".
        params.put("params", String.valueOf(values));
        return this;
    }

    public ErrorReport code(int code) {
        params.put("code", String.valueOf(code));
        return this;
    }

    public ErrorReport message(String message) {
        params.put("message", message);
        return this;
    }

    public void send() {
        Logger.error("report: %s", params.toString());
        HttpClient.create().url(REPORT_URL).params(params).execute(new ResultCallback<JsonResult>() {
            @Override
            public void onFinished(AlResult<JsonResult> result) {
                // The reply is only logged; a failed send is not retried.
                Logger.debug("report sent: %s", result.isSuccess());
            }
        });
    }
}
