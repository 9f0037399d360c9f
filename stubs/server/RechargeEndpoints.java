/*
 * Stand-in for the billing service of the recharge (part of the stand-in server, see StandInServer.java). It is no
 * payment provider: orders are created and kept, but none is ever paid (order_stat never "1") unless test code
 * switches the billing to paid through the test-only path /standin/billing?paid=1 (the app never calls it).
 *   https://m.payapi.example/openapiv2/pay-index.html   pre-order check (code 200 / 400 / 606)
 *   https://{pay,pay.gateway,pay.sdk}.example/sdk_pay_notify.php, by "ac":
 *     api        order creation (sign checked; amounts from RISK_AMOUNT need a passed captcha: request_unusual;
 *                the age gate from the id card of the user's real-name record (CoreEndpoints.USERS): idcard_less_*)
 *     captcha    PNG of a random code, its id in the cookie; checkcap checks the answer
 *     display    order status; page  the payment page of an order
 *     passthrough, report   the calls the app names no url for, kept on this same script
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class RechargeEndpoints {
    static final int RISK_AMOUNT = 1000;
    private static final long CAPTCHA_PASS_MILLIS = 10 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(HttpsServer server) {
        System.setProperty("java.awt.headless", "true");
        server.createContext("/openapiv2/pay-index.html", RechargeEndpoints::preOrder);
        server.createContext("/sdk_pay_notify.php", RechargeEndpoints::notify);
        server.createContext("/standin/billing", ex -> {
            Map<String, String> p = StandInServer.params(ex);
            if (p.containsKey("paid")) {
                StandInServer.STATE.put("billing.paid", "1".equals(p.get("paid")));
            }
            StandInServer.json(ex, "{\"stat\":\"success\",\"paid\":" + paid() + "}");
        });
    }

    private static boolean paid() {
        return Boolean.TRUE.equals(StandInServer.STATE.get("billing.paid"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> orders() {
        return (Map<String, Map<String, String>>) StandInServer.STATE.computeIfAbsent("orders", k -> new ConcurrentHashMap<>());
    }

    private static void preOrder(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.params(ex);
        int money = toInt(p.get("pay_money"));
        if (CoreEndpoints.userWhere("access_token", p.get("token")) == null) {
            StandInServer.json(ex, "{\"code\":606,\"message\":\"请先登录\"}");
        } else if (empty(p.get("mark")) || empty(p.get("sdk_sign")) || money < 1 || money > 50000) {
            StandInServer.json(ex, "{\"code\":400,\"message\":\"订单信息有误\"}");
        } else {
            StandInServer.json(ex, "{\"code\":200,\"message\":\"ok\"}");
        }
    }

    private static void notify(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.params(ex);
        String ac = String.valueOf(p.get("ac"));
        switch (ac) {
            case "api":
                create(ex, p);
                break;
            case "captcha":
                captcha(ex);
                break;
            case "checkcap":
                checkCaptcha(ex, p);
                break;
            case "display":
                display(ex, p);
                break;
            case "page":
                StandInServer.reply(ex, 200, "text/html; charset=utf-8", ("<html><body>stand-in billing: order "
                        + escape(p.get("porder")) + " is not paid here.</body></html>").getBytes(StandardCharsets.UTF_8));
                break;
            case "passthrough":
                if (empty(p.get("mark"))) {
                    stat(ex, "error", "缺少订单标识");
                } else {
                    StandInServer.STATE.put("passthrough:" + p.get("mark"), String.valueOf(p.get("passthrough")));
                    stat(ex, "success", "");
                }
                break;
            case "report":
                Map<String, String> order = orders().get(String.valueOf(p.get("porder")));
                if (order == null) {
                    stat(ex, "error", "订单不存在");
                } else {
                    order.put("reported", String.valueOf(p.get("result")));
                    stat(ex, "success", "");
                }
                break;
            default:
                stat(ex, "error", "unknown ac");
        }
    }

    private static void create(HttpExchange ex, Map<String, String> p) throws IOException {
        String uid = p.get("uid");
        String expected = StandInServer.md5(StandInServer.md5(p.get("game_union") + p.get("pay_type")
                + p.get("pay_money") + p.get("mark") + uid + URLEncoder.encode(String.valueOf(p.get("uname")), StandardCharsets.UTF_8) + p.get("token")));
        if (empty(uid) || empty(p.get("mark")) || !expected.substring(8, 24).equals(p.get("sdk_sign"))) {
            stat(ex, "sign_error", "签名错误");
            return;
        }
        Map<String, Object> user = CoreEndpoints.userWhere("access_token", p.get("token"));
        if (user == null) {
            stat(ex, "token_error", "请先登录");
            return;
        }
        for (Map<String, String> order : orders().values()) {
            if (order.get("mark").equals(p.get("mark"))) {
                stat(ex, "mark_repeat", "订单重复");
                return;
            }
        }
        String gate = ageGate((String) user.get("idcard"));
        if (gate != null) {
            stat(ex, gate, "根据防沉迷规定，未成年人不能充值");
            return;
        }
        Long passed = (Long) StandInServer.STATE.get("captcha_ok:" + uid);
        if (toInt(p.get("pay_money")) >= RISK_AMOUNT
                && (passed == null || System.currentTimeMillis() - passed > CAPTCHA_PASS_MILLIS)) {
            stat(ex, "request_unusual", "请输入验证码");
            return;
        }
        String porder = "SI" + System.currentTimeMillis() + RANDOM.nextInt(1000);
        Map<String, String> order = new ConcurrentHashMap<>(p);
        orders().put(porder, order);
        String host = ex.getRequestHeaders().getFirst("Host");
        StandInServer.json(ex, "{\"stat\":\"success\",\"order\":\"" + porder + "\",\"url\":\"https://"
                + (host == null ? "pay.example" : host.replaceAll(":.*", "")) + "/sdk_pay_notify.php?ac=page&porder="
                + porder + "\"}");
    }

    /** The age gate from an id card number; null for adults or no id card. */
    static String ageGate(String idCard) {
        LocalDate birth = idCard == null ? null : AntiEndpoints.birth(idCard);
        if (birth == null) {
            return null;
        }
        int age = Period.between(birth, LocalDate.now()).getYears();
        return age < 8 ? "idcard_less_8" : age < 16 ? "idcard_less_16" : age < 18 ? "idcard_less_18" : null;
    }

    private static void captcha(HttpExchange ex) throws IOException {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        String id = UUID.randomUUID().toString();
        StandInServer.STATE.put("captcha:" + id, code.toString());

        BufferedImage image = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 36);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(RANDOM.nextInt(0xffffff)));
            g.drawLine(RANDOM.nextInt(96), RANDOM.nextInt(36), RANDOM.nextInt(96), RANDOM.nextInt(36));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.setColor(Color.DARK_GRAY);
        g.drawString(code.toString(), 12, 27);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().add("Set-Cookie", "capid=" + id);
        StandInServer.reply(ex, 200, "image/png", png.toByteArray());
    }

    private static void checkCaptcha(HttpExchange ex, Map<String, String> p) throws IOException {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        int at = cookie.indexOf("capid=");
        String id = at < 0 ? "" : cookie.substring(at + 6).split(";")[0].trim();
        String code = (String) StandInServer.STATE.remove("captcha:" + id);
        if (code == null) {
            stat(ex, "captcha_expired", "验证码已失效，请刷新");
        } else if (!code.equalsIgnoreCase(String.valueOf(p.get("captcha")).trim()) || empty(p.get("uid"))) {
            stat(ex, "captcha_error", "验证码错误");
        } else {
            StandInServer.STATE.put("captcha_ok:" + p.get("uid"), System.currentTimeMillis());
            stat(ex, "success", "");
        }
    }

    private static void display(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!orders().containsKey(String.valueOf(p.get("porder")))) {
            stat(ex, "error", "订单不存在");
            return;
        }
        boolean paid = paid();
        StandInServer.json(ex, "{\"stat\":\"success\",\"upstat\":" + (paid ? 1 : 0) + ",\"order_stat\":\""
                + (paid ? 1 : 0) + "\",\"msg\":\"\"}");
    }

    private static void stat(HttpExchange ex, String stat, String msg) throws IOException {
        StandInServer.json(ex, "{\"stat\":\"" + stat + "\",\"msg\":\"" + msg + "\"}");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String escape(String s) {
        return String.valueOf(s).replaceAll("[^A-Za-z0-9]", "");
    }
}
