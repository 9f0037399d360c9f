/*
 * Stand-in for the anti-addiction server. realname-submit.html checks the name and the ID number (18 characters, a
 * real birth date, the GB 11643 check digit) and records the signed-in user (CoreEndpoints.USERS) as
 * verified. heartbeat(), called by the core's heartbeat path, computes the anti-addiction answer
 * from the user's real-name state and the play time counted for the user: verified adults play freely; minors and
 * unverified users get a countdown of the time left today, its timed messages and the offline popup, and unverified
 * users the real-name popup with its chained popups. realname-foreign.html is the real-name web page.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.Map;

final class AntiEndpoints {
    static final int DAILY_SECONDS = 3600;

    static void register(HttpsServer s) {
        s.createContext("/openapiv2/realname-submit.html", AntiEndpoints::realName);
        s.createContext("/openapiv2/realname-foreign.html", AntiEndpoints::foreignPage);
        s.createContext("/openapiv2/anti-law.html", ex -> StandInServer.reply(ex, 200, "text/html; charset=utf-8",
                "<html><body>未实名的用户每日游戏时间有限，未成年人的游戏时间另有限制。</body></html>".getBytes(StandardCharsets.UTF_8)));
    }

    /** The real-name web page: submits like the dialog and, once verified, closes through android.finishActivity. */
    private static void foreignPage(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.params(ex);
        String uid = p.getOrDefault("uid", "").replaceAll("[^\\w-]", "");
        String token = p.getOrDefault("token", "").replaceAll("[^\\w-]", "");
        String page = "<html><body><form id=f>姓名 <input name=realname> 证件号 <input name=idcard>"
                + "<input type=hidden name=uid value='" + uid + "'><input type=hidden name=token value='" + token
                + "'><button>提交</button></form><p id=m></p><script>"
                + "f.onsubmit=function(e){e.preventDefault();fetch('realname-submit.html',{method:'POST',body:"
                + "new URLSearchParams(new FormData(f))}).then(function(r){return r.json()}).then(function(j){"
                + "if(j.code==200){android.finishActivity('0')}else{m.textContent=j.message}})}</script></body></html>";
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void realName(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.params(ex);
        Map<String, Object> user = CoreEndpoints.USERS.get(p.getOrDefault("uid", ""));
        if (user != null && !user.get("state").equals(p.get("state")) && !user.get("access_token").equals(p.get("token"))) {
            user = null;
        }
        String name = p.getOrDefault("realname", "");
        String id = p.getOrDefault("idcard", "").toUpperCase();
        String error = user == null ? "请先登录" : !name.matches("[\\u4e00-\\u9fa5·]{2,20}|[A-Za-z ·]{2,40}")
                ? "姓名格式不正确" : birth(id) == null ? "身份证号码不正确" : null;
        if (error != null) {
            StandInServer.json(ex, "{\"code\":400,\"message\":\"" + error + "\"}");
            return;
        }
        user.put("idcard", id);
        user.put("id_checked_real", 1);
        StandInServer.json(ex, "{\"code\":200,\"message\":\"实名认证成功\",\"result\":{\"id_checked_real\":1}}");
    }

    /** The birth date of a valid 18-character ID number, else null. */
    static LocalDate birth(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
            return null;
        }
        try {
            LocalDate date = LocalDate.of(Integer.parseInt(id.substring(6, 10)),
                    Integer.parseInt(id.substring(10, 12)), Integer.parseInt(id.substring(12, 14)));
            return date.isAfter(LocalDate.now()) ? null : date;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The heartbeat's answer for the signed-in user, whose play_time counts the seconds played. */
    static String heartbeat(Map<String, Object> user) {
        int played = (Integer) user.getOrDefault("play_time", 0);
        boolean verified = Integer.valueOf(1).equals(user.get("id_checked_real"));
        LocalDate birth = birth((String) user.getOrDefault("idcard", ""));
        if (verified && (birth == null || Period.between(birth, LocalDate.now()).getYears() >= 18)) {
            return "{\"code\":200,\"message\":\"\",\"result\":{\"pop_config\":[]}}";
        }
        int remaining = Math.max(0, DAILY_SECONDS - played);
        String popConfig = verified ? "[]" : "[{\"type\":3,\"id\":\"realname\",\"title\":\"实名认证\","
                + "\"tips\":\"示例：张三 11010519491231002X\",\"name_example\":\"张三\",\"idcard_example\":\"11010519491231002X\","
                + "\"label_name\":\"姓名\",\"label_idcard\":\"身份证号\",\"input_name_placeholder\":\"请输入真实姓名\","
                + "\"input_idcard_placeholder\":\"请输入身份证号码\",\"buttons\":[{\"text\":\"提交\"}],"
                + "\"close_button\":{\"text\":\"关闭\",\"action\":\"new_popups\",\"target\":\"leave\"},"
                + "\"aut_link\":{\"text\":\"港澳台及外籍用户\",\"url\":\"https://m.api.example/openapiv2/realname-foreign.html"
                + "?uid=%s&token=%s&device=%s\"},"
                + "\"law_content\":{\"content\":\"根据《防沉迷通知》要求，游戏用户需实名登记。\",\"title\":\"防沉迷通知\","
                + "\"url\":\"https://m.api.example/openapiv2/anti-law.html\",\"link_txt\":\"《防沉迷通知》\"}}]";
        return "{\"code\":202,\"message\":\"\",\"result\":{\"time_remaining\":" + remaining + ",\"pop_config\":" + popConfig
                + ",\"countdown\":[" + moment(600, "10分钟") + "," + moment(60, "1分钟") + "],"
                + "\"offline\":{\"id\":\"offline\",\"content\":\"今日游戏时间已用完\",\"tips\":\"请合理安排游戏时间\","
                + "\"buttons\":[{\"text\":\"退出游戏\",\"action\":\"exit\"}]},"
                + "\"other_popups\":{\"leave\":{\"type\":1,\"content\":\"未实名的账号每日只能游戏" + DAILY_SECONDS / 60 + "分钟\","
                + "\"buttons\":[{\"text\":\"去实名\",\"action\":\"new_popups\",\"target\":\"realname\"},"
                + "{\"text\":\"继续游戏\",\"action\":\"close\"}]}}}}";
    }

    private static String moment(int seconds, String text) {
        return "{\"moment\":" + seconds + ",\"id\":\"countdown" + seconds + "\",\"content\":\"今日游戏时间还剩" + text
                + "\",\"final\":{\"text\":\"知道了\",\"time\":10}}";
    }
}
