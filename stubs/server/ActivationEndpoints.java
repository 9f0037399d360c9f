/*
 * Stand-in for the activation endpoints of m.4399api.com. game-config answers code 100 with a game box id and a
 * store URL computed from the device's GAME_KEY (else code 201 with the reason). label-index answers the CD-key
 * window's settings for key sdk_cdkey_window: enabled for every game with a key, "get code" opening the game's
 * page. cdkey-check stands in for a licence server: it checks the request and its sign, and always refuses the key.
 * Test-only: /standin/activation-down?down=true makes game-config and label-index answer 503 (server down) until
 * down=false.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ActivationEndpoints {
    private static final Pattern GAME_KEY = Pattern.compile("\"GAME_KEY\":\"([^\"]*)\"");

    static void register(HttpsServer s) {
        s.createContext("/openapi/game-config.html", ActivationEndpoints::gameConfig);
        s.createContext("/openapiv2/label-index.html", ActivationEndpoints::labelIndex);
        s.createContext("/openapi/cdkey-check.html", ActivationEndpoints::cdKeyCheck);
        s.createContext("/standin/activation-down", ex -> {
            StandInServer.STATE.put("activation.down", Boolean.valueOf(StandInServer.params(ex).get("down")));
            StandInServer.json(ex, "{\"down\":" + StandInServer.STATE.get("activation.down") + "}");
        });
    }

    private static boolean down(HttpExchange ex) throws IOException {
        if (Boolean.TRUE.equals(StandInServer.STATE.get("activation.down"))) {
            StandInServer.reply(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    private static String gameKey(Map<String, String> p) {
        Matcher m = GAME_KEY.matcher(p.getOrDefault("device", ""));
        return m.find() && !m.group(1).isEmpty() && !"null".equals(m.group(1)) ? m.group(1) : null;
    }

    private static long gameBoxId(String gameKey) {
        return 10000 + Math.floorMod(gameKey.hashCode(), 90000);
    }

    private static void gameConfig(HttpExchange ex) throws IOException {
        if (down(ex)) {
            return;
        }
        String key = gameKey(StandInServer.params(ex));
        if (key == null) {
            StandInServer.json(ex, "{\"code\":201,\"message\":\"game key missing\"}");
            return;
        }
        long id = gameBoxId(key);
        StandInServer.json(ex, "{\"code\":100,\"message\":\"ok\",\"result\":{\"game_box_id\":\"" + id
                + "\",\"game_store_url\":\"https://m.4399api.com/gamebox/store.html?game_id=" + id + "\"}}");
    }

    private static void labelIndex(HttpExchange ex) throws IOException {
        if (down(ex)) {
            return;
        }
        Map<String, String> p = StandInServer.params(ex);
        String key = gameKey(p);
        if (!"sdk_cdkey_window".equals(p.get("key")) || key == null) {
            StandInServer.json(ex, "{\"code\":201,\"message\":\"unknown label\",\"result\":{\"enabled\":false}}");
            return;
        }
        StandInServer.json(ex, "{\"code\":100,\"message\":\"ok\",\"result\":{\"enabled\":true,\"action_type\":1,"
                + "\"gbt_hint\":\"\",\"gbt_image\":\"\",\"hint\":\"\",\"err_image\":\"\",\"forum_id\":0,\"post_id\":0,"
                + "\"download_url\":\"\",\"activity_id\":0,\"activity_url\":\"\"}}");
    }

    private static void cdKeyCheck(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.params(ex);
        String cdKey = p.get("cd_key"), time = p.get("time");
        String message;
        if (gameKey(p) == null || cdKey == null || time == null) {
            message = "bad request";
        } else if (!StandInServer.md5("YOUR_SIGN_SECRET&cd_key=" + cdKey + "&time=" + time).equals(p.get("sign"))) {
            message = "sign error";
        } else {
            message = "cd key " + cdKey + " is not valid";
        }
        StandInServer.json(ex, "{\"code\":403,\"message\":\"" + message.replace("\"", "'") + "\"}");
    }
}
