/*
 * Robolectric tests of the recharge flow, from RechargeManager.recharge to delivery. Before each
 * test the core starts with game key "recharge" and a fixed ANDROID_ID. The listener records each
 * finish as "success:message" and each successful delivery. Tests sign in through the login
 * redirect, then pay: they open the HostActivity that recharge starts, pick the first channel and
 * confirm. run then drives the main looper until the expected dialog, page or result appears. GETs
 * to BILLING switch whether orders come back paid, and the @After method switches back to unpaid.
 */
package cn.m4399.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.single.api.RechargeListener;
import cn.m4399.single.api.RechargeOrder;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.HostActivity;
import cn.m4399.single.recharge.RechargeManager;
import cn.m4399.single.recharge.aga.PayAgaDialog;
import cn.m4399.single.recharge.order.InquiryOrderFragment;
import cn.m4399.single.recharge.order.OrderCaptchaDialog;
import cn.m4399.single.recharge.order.OrderModel;
import cn.m4399.single.recharge.order.OrderPayRequest;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.network.HttpResponse;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Appending 1 makes later inquiries find orders paid, and 0 makes them find orders unpaid; the
     * tests rely only on that effect.
     */
    private static final String BILLING = "https://pay.example/standin/billing?paid=";
    private Activity activity;
    /**
     * Filled by the listener in call order, so the newest entry is at the end.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Holds only orders whose delivery succeeded, though the listener answers true either way.
     */
    private final List<RechargeOrder> delivered = new ArrayList<>();
    /**
     * Kept from pay so a test can take the host through pause, stop and destroy.
     */
    private ActivityController<HostActivity> hostController;

    @BeforeClass
    public static void server() {
        // Started once for the whole class; the native library load is also attempted here.
        StandIn.start();
        try {
            System.loadLibrary("4399Single");
        } catch (UnsatisfiedLinkError loadedElsewhere) {
            // SdkInitializer loads it as well.
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same ANDROID_ID for every test, set before the core starts.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d3a9c27b04e68");
        // Every test needs a successful start, so a failure stops here rather than at a later
        // step.
        assertTrue(CoreTests.startCore(activity, "recharge").isSuccess());
        RechargeManager.instance.setListener(new RechargeListener() {
            @Override
            public void onRechargeFinished(boolean success, String message) {
                results.add(success + ":" + message);
            }

            @Override
            public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                if (success) {
                    delivered.add(order);
                }
                return true;
            }
        });
        // Set up after the listener, so any delivery it makes reaches that listener.
        RechargeManager.instance.setupDeliverer();
    }

    @After
    public void unpaid() throws Exception {
        // Resets billing to unpaid after each test, so a paid test cannot leave the next test's
        // order paid.
        CoreTests.get(BILLING + "0");
    }

    @Test
    public void rechargeNeedsSignInAndValidAmount() throws Exception {
        // No looper run comes between recharge and the check, so this refusal, like the
        // zero-amount one after signing in, reaches the listener before recharge returns.
        RechargeManager.instance.recharge(activity, new RechargeOrder(6, "金币", "", true));
        assertEquals("false:" + text(R.string.m4399single_pay_error_not_login), results.get(0));
        signIn("erin");
        RechargeManager.instance.recharge(activity, new RechargeOrder(0, "金币", "", true));
        assertEquals("false:" + text(R.string.m4399single_pay_error_money_error), results.get(1));
    }

    @Test
    public void unpaidOrderEndsNotPaidWhenInquiryIsAbandoned() throws Exception {
        signIn("alice");
        HostActivity host = pay(new RechargeOrder(6, "金币", "room-1", true));
        // Waits until the inquiry page is showing and its give-up button is enabled, which it is
        // not at first.
        run(() -> page(host) instanceof InquiryOrderFragment
                && page(host).getView().findViewById(R.id.m4399single_pay_inquiry_order_tv_give_up).isEnabled());
        page(host).getView().findViewById(R.id.m4399single_pay_inquiry_order_tv_give_up).performClick();
        // The give-up click opens a confirmation dialog, and its positive button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399single_id_tv_positive).performClick();
        assertEquals("false:" + text(R.string.m4399single_pay_desc_order_cancelled), results.get(results.size() - 1));
        assertTrue(host.isFinishing());
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void paidOrderSucceedsAndIsDeliveredOnce() throws Exception {
        signIn("bob");
        // Paid mode is on before the order exists, so the first inquiry finds it paid.
        CoreTests.get(BILLING + "1");
        HostActivity host = pay(new RechargeOrder(6, "金币", "room-2", true));
        run(() -> !delivered.isEmpty());
        String paid = text(R.string.m4399single_pay_desc_order_success);
        assertEquals("true:" + paid, results.get(results.size() - 1));
        // Lets the page's own update run before its state text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView desc = page(host).getView().findViewById(R.id.m4399single_id_tv_order_state_desc);
        assertEquals(paid, desc.getText().toString());
        // A second setupDeliverer and a full 300-round run give any repeat delivery time to
        // happen; the count must stay at 1.
        RechargeManager.instance.setupDeliverer();
        run(() -> false);
        assertEquals(1, delivered.size());
        assertEquals("room-2", delivered.get(0).passthrough());
    }

    @Test
    public void unusualRequestLeadsThroughCaptcha() throws Exception {
        signIn("carol");
        // This order is expected to lead to an OrderCaptchaDialog instead of a plain payment.
        pay(new RechargeOrder(1000, "钻石", "", false));
        run(() -> ShadowDialog.getLatestDialog() instanceof OrderCaptchaDialog);
        Dialog captcha = ShadowDialog.getLatestDialog();
        ImageView image = captcha.findViewById(R.id.m4399single_pay_iv_captcha_order);
        // The test waits for the captcha image to get a drawable before typing an answer.
        run(() -> image.getDrawable() != null);
        // '0' is never in a code
        ((TextView) captcha.findViewById(R.id.m4399single_pay_edt_captcha_order)).setText("0000");
        captcha.findViewById(R.id.m4399single_id_tv_positive).performClick();
        TextView error = captcha.findViewById(R.id.m4399single_pay_tv_captcha_order_error);
        // The error line becomes visible only once the answer has been checked.
        run(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", error.getText().toString());
        // The negative button abandons the captcha, and the order ends cancelled.
        captcha.findViewById(R.id.m4399single_id_tv_negative).performClick();
        run(() -> !results.isEmpty());
        assertEquals("false:" + text(R.string.m4399single_pay_desc_order_cancelled), results.get(0));
    }

    @Test
    public void minorIsStoppedByAgeDialog() throws Exception {
        signIn("dave");
        // Submits a real name with an ID card whose birth date is 17 years before today, for the
        // signed-in user's uid and token, so the next payment meets the age check.
        CoreTests.get("https://m.api.example/openapiv2/realname-submit.html?uid=" + DeviceInfo.getInstance().getUser().uid
                + "&token=" + DeviceInfo.getInstance().getUser().accessToken + "&realname=" + URLEncoder.encode("张三", "UTF-8") + "&idcard=" + idCard(LocalDate.now().minusYears(17)));
        HostActivity host = pay(new RechargeOrder(6, "金币", "", true));
        run(() -> ShadowDialog.getLatestDialog() instanceof PayAgaDialog);
        // The age dialog alone reports nothing; the cancellation arrives only when the page is
        // closed.
        assertTrue(results.isEmpty());
        ((BaseFragment) page(host)).close();
        assertEquals("false:" + text(R.string.m4399single_pay_desc_order_cancelled), results.get(0));
    }

    @Test
    public void pendingOrderIsDeliveredOnlyOncePaid() throws Exception {
        signIn("frank");
        // A unique id from System.nanoTime keeps each run's order distinct.
        OrderModel order = new OrderModel(new RechargeOrder(6, "金币", "room-9", true), "m" + System.nanoTime())
                .withChannel("39");
        AtomicReference<AlResult<HttpResponse>> created = new AtomicReference<>();
        // The order is created directly through OrderPayRequest, skipping the pay pages, and its
        // reply is captured.
        new OrderPayRequest().submit(activity, order, created::set);
        run(() -> created.get() != null);
        Deliverer store = RechargeManager.instance.getDeliverer();
        // The pay id from the reply's "order" field is saved in the deliverer as a pending order.
        store.save(order.withPayId(created.get().getData().json().optString("order")));

        RechargeManager.instance.setupDeliverer();
        // With billing unpaid, a full run must deliver nothing and leave the order pending.
        run(() -> false);
        assertTrue(delivered.isEmpty());
        assertEquals(1, RechargeManager.instance.getDeliverer().pending().size());

        CoreTests.get(BILLING + "1");
        RechargeManager.instance.setupDeliverer();
        // Once billing is paid, a fresh setupDeliverer delivers the order and clears the pending
        // list.
        run(() -> !delivered.isEmpty());
        assertEquals("room-9", delivered.get(0).passthrough());
        assertTrue(RechargeManager.instance.getDeliverer().pending().isEmpty());
    }

    @Test
    public void inquiryStopsWhenItsPageIsDestroyed() throws Exception {
        signIn("grace");
        HostActivity host = pay(new RechargeOrder(6, "金币", "room-3", true));
        run(() -> page(host) instanceof InquiryOrderFragment);
        // The host is paused, stopped and destroyed while the inquiry page is up; only then is the
        // order marked paid.
        hostController.pause().stop().destroy();
        CoreTests.get(BILLING + "1");
        int before = results.size();
        // Runs all 300 rounds unless a result arrives; none should, because the inquiry must stop
        // with its page.
        run(() -> results.size() > before);
        assertEquals(results.toString(), before, results.size());
    }

    /**
     * The login URL answers with a redirect whose uid and state query parameters complete the
     * sign-in; the wait ends once the user has an access token.
     */
    private void signIn(String name) throws Exception {
        String location = CoreTests.get("https://m.api.example/openapiv2/oauth-login.html?name=" + name);
        Uri back = Uri.parse(location);
        DeviceInfo.getInstance().onSignedIn(back.getQueryParameter("uid"), back.getQueryParameter("state"));
        CoreTests.await(() -> DeviceInfo.getInstance().getUser().accessToken != null);
    }

    /** Recharges, picks the first channel of the entry page and confirms on the channel page. */
    private HostActivity pay(RechargeOrder order) throws Exception {
        RechargeManager.instance.recharge(activity, order);
        // recharge starts the host activity by intent; the test waits for that intent and builds
        // the host from it.
        CoreTests.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        hostController = Robolectric.buildActivity(HostActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        HostActivity host = hostController.get();
        GridView grid = page(host).getView().findViewById(R.id.m4399single_pay_grid_channel);
        // Clicks the first cell of the channel grid, using the adapter's view as a user click
        // would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Lets the page react to the choice before confirm is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        page(host).getView().findViewById(R.id.m4399single_id_btn_pay_confirm).performClick();
        return host;
    }

    private static Fragment page(HostActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.m4399single_component_fl_container);
    }

    /** Runs the main looper, its clock going faster than real time, until done (or about 6 s). */
    private static void run(BooleanSupplier done) throws InterruptedException {
        // Each of the 300 rounds advances the looper 100 ms and sleeps 20 ms, giving 30 s of
        // looper time in about 6 s of real time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds an 18-character ID: area "110101", the birth date as yyyyMMdd and "123", then a check
     * character.
     */
    private static String idCard(LocalDate birth) {
        String body = "110101" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + "123";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // Each of the first 17 digits is weighted, and the sum mod 11 indexes the check table; a
        // sum of 24, for example, leaves 2, which picks 'X'.
        return body + "10X98765432".charAt(sum % 11);
    }
}
