/*
 * Posts form data to the report server and reads back a JSON reply. check sends the channel id
 * with a JSON text to the log-report path and turns the reply into a yes or no. The
 * package-visible post does the transport for it and for the device data upload: it builds an
 * url-encoded form, sends it as UTF-8 and parses the whole response body.
 */
package cn.m4399.single;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 *     渠道配置：上报日志，服务器接受后旧日志才可删除
 * </pre>
 */
public class ChannelConfig {
    static final String REPORT_URL = "https://report.example/openapiv2/";

    private final String channel;

    ChannelConfig(String channel) {
        this.channel = channel;
    }

    /**
     * Returns true when the server accepted the report; false on refusal or any failure.
     */
    public boolean check(String json) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel", channel);
        params.put("json", json);
        try {
            // optInt gives 0 when the reply has no code, so only an explicit 200 counts; network,
            // HTTP and JSON errors all end in the catch.
            return post("log-report.html", params).optInt("code") == 200;
        } catch (Exception e) {
            return false;
        }
    }

    static JSONObject post(String path, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        // Entries are joined as key1=value1&key2=value2. A HashMap fixes no order, so the field
        // order may vary, and a null value is sent as the text null.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(UrlCodec.encode(entry.getKey())).append('=')
                    .append(UrlCodec.encode(String.valueOf(entry.getValue())));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(REPORT_URL + path).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // For an HTTP error status this throws an IOException, so error bodies are never
            // parsed.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            // A body that is not JSON makes the constructor throw; the finally block still
            // disconnects.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
