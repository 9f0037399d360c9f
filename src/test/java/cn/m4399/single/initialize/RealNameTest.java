/*
 * Follows a newly signed-in user through the real-name prompt. After login, BehaviorMonitor.start
 * brings up the dialog with name and ID fields. An ID with a wrong check digit is refused with a
 * toast while the dialog stays up. A valid one closes the dialog and marks the user idCheckedReal,
 * and no new dialog may follow in the next moments. PopupController is reset first because that
 * singleton keeps dialogs and flags between tests.
 */
package cn.m4399.single.initialize;

import static cn.m4399.single.CoreTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import cn.m4399.single.CoreTests;
import cn.m4399.single.PopupController;
import cn.m4399.single.account.LoginEntry;
import cn.m4399.single.basic.DeviceInfo;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    @Test
    public void anUnverifiedUserIsAskedUntilAValidIdNumberIsSubmitted() throws Exception {
        PopupController.getInstance().getDialogs().clear();
        PopupController.getInstance().setShowing(false);
        PopupController.getInstance().update(false, false);
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreTests.startCore(activity, "anti-game");
        LoginEntry.login(activity);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The nanoTime suffix gives each run a new account name.
        CoreTests.signIn(shadowOf(app).getNextStartedActivity(), "anti" + System.nanoTime());
        await(() -> DeviceInfo.getInstance().getUser().isLogin());
        // Dialogs from the monitor are shown on the activity kept in DeviceInfo.
        DeviceInfo.getInstance().setActivity(activity);

        new BehaviorMonitor().start(1, 1);
        // The wait is for the dialog with the ID field, not just any dialog.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.m4399single_anti_guest_edt_id) != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.m4399single_anti_guest_edt_name)).setText("张三");
        EditText id = (EditText) dialog.findViewById(R.id.m4399single_anti_guest_edt_id);
        // The digits weighted 7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2 sum to 242. Since 242 mod 11 =
        // 0, which maps to check digit 1, a final 8 fails.
        id.setText("110101199003077578");
        dialog.findViewById(R.id.m4399single_anti_guest_tv_commit).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("身份证号码不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Only the check digit changes, now the 1 that the checksum gives.
        id.setText("110101199003077571");
        dialog.findViewById(R.id.m4399single_anti_guest_tv_commit).performClick();
        await(() -> !dialog.isShowing());
        assertTrue(DeviceInfo.getInstance().getUser().idCheckedReal);

        // Advances the looper a second and waits 1.5 s of real time, so any follow-up dialog has
        // time to appear. The latest dialog must still be the closed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }
}
