/*
 * Stand-in for the report host's utility endpoints. log-report.html accepts (code 200) a log report whose json
 * parameter is a JSON object with "type" and "error", else code 400. static-data-report.html recomputes the device
 * record's Adler32 checksum from the fields sent and answers success when it matches the checksum sent.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.Adler32;

final class UtilEndpoints {
    static void register(HttpsServer s) {
        s.createContext("/openapiv2/log-report.html", UtilEndpoints::logReport);
        s.createContext("/openapiv2/static-data-report.html", UtilEndpoints::staticData);
    }

    private static void logReport(HttpExchange ex) throws IOException {
        String json = StandInServer.params(ex).getOrDefault("json", "").trim();
        boolean ok = json.startsWith("{") && json.endsWith("}") && json.contains("\"type\":") && json.contains("\"error\":");
        StandInServer.json(ex, ok ? "{\"code\":200,\"message\":\"received\"}" : "{\"code\":400,\"message\":\"bad report\"}");
    }

    private static void staticData(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.params(ex);
        Adler32 sum = new Adler32();
        sum.update((p.get("imei") + p.get("mac") + p.get("timestamp") + p.get("imsi") + p.get("deviceId"))
                .getBytes(StandardCharsets.UTF_8));
        boolean ok = String.valueOf(sum.getValue()).equals(p.get("checksum"));
        StandInServer.json(ex, "{\"success\":" + ok + ",\"resultCode\":\"" + (ok ? "ok" : "checksum mismatch") + "\"}");
    }
}
