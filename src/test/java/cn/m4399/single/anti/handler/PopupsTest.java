/*
 * Exercises PopupController with anti-addiction answers shaped like server JSON. show() feeds one
 * answer through update, idles the main looper so the dialog appears, and returns the latest
 * dialog. The first test follows new_popups links between a real-name dialog and a leave dialog
 * held in other_popups. The second runs a countdown on the looper clock until the offline popup,
 * which then stays in front of later answers. setUp resets the singleton's dialogs and flags and
 * points DeviceInfo at a fresh activity, since that state carries between tests.
 */
package cn.m4399.single.anti.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import cn.m4399.single.PopupController;
import cn.m4399.single.PopupData;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.Sdk;

import com.ty.fishing.sisanjiujiu.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    /**
     * A type 3 popup with id "realname". Its close button opens the popup whose target is "leave".
     */
    private static final String REAL_NAME = "{\"type\":3,\"id\":\"realname\",\"title\":\"实名\",\"buttons\":[{\"text\":\"提交\"}],"
            + "\"close_button\":{\"action\":\"new_popups\",\"target\":\"leave\"}}";
    /**
     * A map keyed by popup id. "leave" is a type 1 popup whose first button links back to
     * "realname" and whose second has no action.
     */
    private static final String LEAVE = "{\"leave\":{\"type\":1,\"content\":\"确定离开？\",\"buttons\":["
            + "{\"text\":\"去实名\",\"action\":\"new_popups\",\"target\":\"realname\"},{\"text\":\"离开\"}]}}";

    @Before
    public void setUp() {
        // The controller is a singleton, so dialogs and flags left by an earlier test are cleared
        // first.
        PopupController.getInstance().getDialogs().clear();
        PopupController.getInstance().setShowing(false);
        PopupController.getInstance().update(false, false);
        PopupController.getInstance().finish(false, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.init(new Sdk.Builder().setContext(RuntimeEnvironment.getApplication())
                .setDataDir(activity.getFilesDir().getPath()));
        DeviceInfo.getInstance().setActivity(activity);
    }

    private static Dialog show(String answer) throws Exception {
        PopupController.getInstance().update(new PopupData(new JSONObject(answer)));
        // Dialogs are posted to the main looper and only exist after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewPopupsButtonOpensItsTarget() throws Exception {
        // Code 200 with one pop_config entry; a type 3 popup is expected to appear as an
        // AntiGuestDialog.
        Dialog realName = show("{\"code\":200,\"result\":{\"pop_config\":[" + REAL_NAME + "],\"other_popups\":" + LEAVE + "}}");
        assertTrue(realName instanceof AntiGuestDialog);

        // The close button follows its new_popups target to "leave", found in other_popups, and
        // hides the real-name dialog.
        realName.findViewById(R.id.m4399single_anti_guest_iv_close).performClick();
        Dialog leave = ShadowDialog.getLatestDialog();
        assertTrue(leave instanceof PopupDialog);
        assertFalse(realName.isShowing());
        assertEquals("确定离开？", ((TextView) leave.findViewById(R.id.m4399single_anti_guest_aga_tv_title)).getText().toString());

        // The negative view carries the first button, 去实名, whose target brings back a real-name
        // dialog.
        leave.findViewById(R.id.m4399single_id_tv_negative).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AntiGuestDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(leave.isShowing());
    }

    @Test
    public void theCountdownEndsInTheOfflinePopupAndStopsTheHeartbeatPopups() throws Exception {
        // Code 202 with 15 seconds left and one countdown moment at 10 seconds remaining.
        show("{\"code\":202,\"result\":{\"time_remaining\":15,\"pop_config\":[],\"countdown\":["
                + "{\"moment\":10,\"content\":\"还剩10秒\"}],\"offline\":{\"content\":\"时间已用完\",\"buttons\":[{\"text\":\"退出\"}]}}}");
        // After 5 seconds, 15 − 5 = 10 remain, so the banner in the activity shows that moment's
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TextView banner = (TextView) DeviceInfo.getInstance().getActivity()
                .findViewById(R.id.m4399single_anti_banner_tv_content);
        assertEquals("还剩10秒", banner.getText().toString());

        // Ten more seconds bring the time to zero, and the offline popup is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals("时间已用完", ((TextView) offline.findViewById(R.id.m4399single_anti_guest_aga_tv_title)).getText().toString());

        // A later heartbeat answer must not put up its popups: the offline dialog stays the latest
        // one.
        assertTrue(show("{\"code\":200,\"result\":{\"pop_config\":[" + REAL_NAME + "]}}") == offline);
    }
}
