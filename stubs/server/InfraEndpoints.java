/*
 * Stand-in endpoints of the shared infrastructure (part of the stand-in server, see StandInServer.java):
 * the crash report receiver the sdk posts to (https://report.example/openapiv2/report-index.html), which keeps
 * what it receives, and an echo path on the same host that answers with what the request carried.
 */
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class InfraEndpoints {

    @SuppressWarnings("unchecked")
    static void register(HttpsServer server) {
        server.createContext("/openapiv2/report-index.html", ex -> {
            Map<String, String> params = StandInServer.params(ex);
            List<Map<String, String>> reports = (List<Map<String, String>>)
                    StandInServer.STATE.computeIfAbsent("reports", k -> new CopyOnWriteArrayList<>());
            boolean ok = params.containsKey("content");
            if (ok) {
                reports.add(params);
            }
            StandInServer.json(ex, "{\"code\":" + (ok ? 200 : 400) + ",\"message\":\"" + (ok ? "ok" : "no content")
                    + "\",\"result\":{\"count\":" + reports.size() + "}}");
        });
        // ?raw=TEXT answers TEXT as it is; otherwise the method, parameters and Cookie header as JSON.
        server.createContext("/infra/echo", ex -> {
            Map<String, String> params = StandInServer.params(ex);
            if (params.containsKey("raw")) {
                StandInServer.reply(ex, 200, "text/plain; charset=utf-8", params.get("raw").getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder result = new StringBuilder("{");
            for (Map.Entry<String, String> e : params.entrySet()) {
                result.append(StandInServer.quote(e.getKey())).append(':').append(StandInServer.quote(e.getValue())).append(',');
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            result.append("\"cookie\":").append(cookie == null ? "null" : StandInServer.quote(cookie)).append('}');
            StandInServer.json(ex, "{\"code\":200,\"message\":" + StandInServer.quote(ex.getRequestMethod()) + ",\"result\":" + result + "}");
        });
    }
}
