/*
 * Stand-in endpoints of the SDK core: game config, sign-in (URLs, a plain sign-in page whose hand-back is a redirect
 * with the uid and session state, session refresh), gift code check, heartbeat and error reports. A plain stand-in for the
 * sign-in service, not a rebuild of it.
 *
 * USERS, shared with other areas' endpoints: the signed-in users by uid; keys uid, state, access_token, account_name,
 * id_checked_real (Integer 0/1), play_time (Integer, foreground seconds reported by heartbeats). A heartbeat, once
 * play_time is added, is answered by AntiEndpoints.heartbeat.
 * Test-only: /standin/game-config?game_key=K&<operate_config key>=<int or string> changes the config of game K;
 * /standin/gift-issue?mark=M issues a gift code for the mark M and answers the code.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CoreEndpoints {
    private static final String HOST = "https://m.api.example";
    static final Map<String, Map<String, Object>> USERS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> GAMES = new ConcurrentHashMap<>();
    /** Issued gift code -> its mark; a redeemed code leaves this map for REDEEMED. */
    private static final Map<String, String> GIFTS = new ConcurrentHashMap<>();
    private static final Map<String, String> REDEEMED = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(HttpsServer s) {
        s.createContext("/openapiv2/config-index.html", CoreEndpoints::config);
        s.createContext("/standin/game-config", CoreEndpoints::setConfig);
        s.createContext("/openapiv2/oauth-url.html", CoreEndpoints::oauthUrl);
        s.createContext("/openapiv2/oauth-login.html", CoreEndpoints::loginPage);
        s.createContext("/openapiv2/oauth-redirect.html",
                ex -> StandInServer.reply(ex, 200, "text/html; charset=utf-8", bytes("<html><body>OK</body></html>")));
        s.createContext("/openapiv2/oauth.html", CoreEndpoints::refresh);
        s.createContext("/openapiv2/giftCode-check.html", CoreEndpoints::giftCheck);
        s.createContext("/standin/gift-issue", ex -> StandInServer.json(ex, issueGift(StandInServer.params(ex).get("mark"))));
        s.createContext("/openapiv2/heartbeat.html", CoreEndpoints::heartbeat);
        s.createContext("/standin/gamebox.apk", ex -> StandInServer.reply(ex, 200,
                "application/vnd.android.package-archive", bytes("stand-in game box package")));
        s.createContext("/openapiv2/error-report.html", ex -> {
            System.out.println("error report: " + StandInServer.params(ex));
            StandInServer.json(ex, "{\"code\":200,\"message\":\"\"}");
        });
        System.out.println("gift code: " + issueGift("gift-welcome"));
    }

    private static void config(HttpExchange ex) throws java.io.IOException {
        String gameKey = deviceValue(StandInServer.params(ex).get("device"), "GAME_KEY");
        if (gameKey.isEmpty()) {
            StandInServer.json(ex, "{\"code\":400,\"message\":\"game key missing\"}");
            return;
        }
        Map<String, String> game = game(gameKey);
        StringBuilder operate = new StringBuilder();
        for (Map.Entry<String, String> e : game.entrySet()) {
            operate.append(operate.length() == 0 ? "" : ",").append(StandInServer.quote(e.getKey())).append(':')
                    .append(e.getValue().matches("-?\\d+") ? e.getValue() : StandInServer.quote(e.getValue()));
        }
        StringBuilder channels = new StringBuilder();
        int rank = 0;
        for (String id : new String[]{"39", "54", "77", "126", "160", "222"}) {
            channels.append(channels.length() == 0 ? "" : ",").append(StandInServer.quote(id)).append(":{\"sdk_name\":\"通道")
                    .append(id).append("\",\"sdk_hand_money\":\"6,30,68,128,328,648\",\"sdk_allow_money\":\"1-50000\","
                            + "\"sdk_rank\":").append(++rank).append(",\"stat\":0,\"sdk_finish_time\":5}");
        }
        StandInServer.json(ex, "{\"code\":200,\"message\":\"\",\"result\":{\"operate_config\":{" + operate
                + "},\"popwindow_config\":{\"game_box_id\":1,\"game_forums_id\":1,\"gamestore_apk_download_url\":\""
                + HOST + "/standin/gamebox.apk\"},\"pay_config\":{\"currency_name\":\"金币\",\"currency_rate\":10,"
                + "\"pay_order_lifetime\":48,\"pay_channels\":{" + channels + "}}}}");
    }

    private static Map<String, String> game(String gameKey) {
        return GAMES.computeIfAbsent(gameKey, k -> {
            Map<String, String> g = new ConcurrentHashMap<>();
            g.put("game_union", "union-" + k);
            g.put("game_name", "game-" + k);
            g.put("game_client_id", "client-" + k);
            g.put("game_mt_state", "0");
            g.put("game_mt_cancelable", "0");
            g.put("game_mt_title", "停服维护");
            g.put("game_mt_content", "服务器维护中，请稍后再来");
            g.put("single_login", "1");
            g.put("switch_auto_update", "0");
            g.put("switch_gamebox_auth_login", "0");
            g.put("heartbeat_time_interval", "20");
            g.put("gamewatcher_time_interval", "5");
            return g;
        });
    }

    private static void setConfig(HttpExchange ex) throws java.io.IOException {
        Map<String, String> p = StandInServer.params(ex);
        Map<String, String> game = game(p.getOrDefault("game_key", ""));
        p.remove("game_key");
        game.putAll(p);
        StandInServer.json(ex, "{\"code\":200,\"message\":\"\"}");
    }

    /** 200 when an automatic login's state is still signed in, else 201 with the sign-in page URLs. */
    private static void oauthUrl(HttpExchange ex) throws java.io.IOException {
        Map<String, String> p = StandInServer.params(ex);
        Map<String, Object> user = userWhere("state", p.get("state"));
        if ("1".equals(p.get("auto")) && user != null) {
            StandInServer.json(ex, "{\"code\":200,\"message\":\"\",\"result\":{\"uid\":" + StandInServer.quote(user.get("uid")) + "}}");
            return;
        }
        String page = HOST + "/openapiv2/oauth-login.html";
        StandInServer.json(ex, "{\"code\":201,\"message\":\"\",\"result\":{\"main\":" + StandInServer.quote(page)
                + ",\"backup\":" + StandInServer.quote(page + "?backup=1") + "}}");
    }

    /** The form; submitted with a name it signs the player in and redirects with the new session state. */
    private static void loginPage(HttpExchange ex) throws java.io.IOException {
        String name = StandInServer.params(ex).get("name");
        if (name == null || name.trim().isEmpty()) {
            StandInServer.reply(ex, 200, "text/html; charset=utf-8", bytes("<html><body><form method=\"get\">"
                    + "<input name=\"name\" placeholder=\"账号\"/><input name=\"password\" type=\"password\"/>"
                    + "<button type=\"submit\">登录</button></form></body></html>"));
            return;
        }
        String uid = String.valueOf(Math.abs((long) name.trim().hashCode()) % 100000000L + 1);
        Map<String, Object> user = USERS.computeIfAbsent(uid, k -> new ConcurrentHashMap<>());
        user.put("uid", uid);
        user.put("account_name", name.trim());
        user.put("state", UUID.randomUUID().toString().replace("-", ""));
        user.putIfAbsent("id_checked_real", 0);
        user.putIfAbsent("play_time", 0);
        ex.getResponseHeaders().set("Location", HOST + "/openapiv2/oauth-redirect.html?uid=" + uid + "&state=" + user.get("state"));
        StandInServer.reply(ex, 302, "text/plain", new byte[0]);
    }

    /** Renews the access token of the user signed in with this state. */
    private static void refresh(HttpExchange ex) throws java.io.IOException {
        Map<String, Object> user = userWhere("state", StandInServer.params(ex).get("state"));
        if (user == null) {
            StandInServer.json(ex, "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}");
            return;
        }
        user.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        StandInServer.json(ex, "{\"code\":200,\"message\":\"\",\"result\":{\"uid\":" + StandInServer.quote(user.get("uid"))
                + ",\"state\":" + StandInServer.quote(user.get("state")) + ",\"access_token\":" + StandInServer.quote(user.get("access_token"))
                + ",\"account_name\":" + StandInServer.quote(user.get("account_name"))
                + ",\"id_checked_real\":" + user.get("id_checked_real") + "}}");
    }

    private static void giftCheck(HttpExchange ex) throws java.io.IOException {
        Map<String, String> p = StandInServer.params(ex);
        String code = p.getOrDefault("code", "");
        String device = p.getOrDefault("device", "");
        String sign = StandInServer.md5("/giftcode-check.html&" + p.get("time") + "&YOUR_SIGN_SECRET&code=" + code
                + "&device=" + device);
        String answer;
        if (!sign.substring(10, 20).equals(p.get("sign"))) {
            answer = "{\"code\":403,\"message\":\"签名错误\"}";
        } else if (REDEEMED.containsKey(code)) {
            answer = "{\"code\":409,\"message\":\"礼包码已被使用\"}";
        } else if (!GIFTS.containsKey(code)) {
            answer = "{\"code\":404,\"message\":\"礼包码不存在\"}";
        } else {
            String mark = GIFTS.remove(code);
            REDEEMED.put(code, mark);
            String fields = "\"success_tip\":\"礼包已发放\",\"gift_mark\":" + StandInServer.quote(mark);
            answer = "{\"code\":200,\"message\":\"\"," + fields + ",\"result\":{" + fields + "}}";
        }
        StandInServer.json(ex, answer);
    }

    /** A random code whose last character is the first of the md5 of the rest, as the dialog checks. */
    private static String issueGift(String mark) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            body.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(31)));
        }
        String code = body + StandInServer.md5(body.toString()).substring(0, 1);
        GIFTS.put(code, mark == null ? "" : mark);
        return code;
    }

    private static void heartbeat(HttpExchange ex) throws java.io.IOException {
        Map<String, String> p = StandInServer.params(ex);
        Map<String, Object> user = userWhere("state", p.get("state"));
        if (user == null || !user.get("uid").equals(p.get("uid"))) {
            StandInServer.json(ex, "{\"code\":401,\"message\":\"登录已失效\"}");
            return;
        }
        int played;
        try {
            played = Math.max(0, Integer.parseInt(p.getOrDefault("play_time", "0")));
        } catch (NumberFormatException e) {
            played = 0;
        }
        user.merge("play_time", played, (a, b) -> (Integer) a + (Integer) b);
        StandInServer.json(ex, AntiEndpoints.heartbeat(user));
    }

    /** The signed-in user whose field key holds value, or null. */
    static Map<String, Object> userWhere(String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Map<String, Object> user : USERS.values()) {
            if (value.equals(user.get(key))) {
                return user;
            }
        }
        return null;
    }

    /** A top-level string value of the device JSON, or "". */
    private static String deviceValue(String device, String key) {
        if (device == null) {
            return "";
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(device);
        return m.find() ? m.group(1) : "";
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
