/*
 * Runs SdkInitializer.initialize on Robolectric's application and a freshly set-up Activity, with
 * StandIn.start() called first so the requests made during start-up get answers. A successful
 * start-up shows up as the next activity the application launches. A stopped start-up shows up
 * either as an ExceptionInInitializerError thrown by initialize or as a dialog that stays up while
 * no activity is launched. Every test passes the same RechargeListener, which does nothing.
 */
package cn.m4399.single.initialize;

import static cn.m4399.single.CoreTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import cn.m4399.single.CoreTests;
import cn.m4399.single.WebLoginFragment;
import cn.m4399.single.api.OperateConfig;
import cn.m4399.single.api.RechargeListener;
import cn.m4399.single.api.RechargeOrder;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.HostActivity;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoreTests.Providers.class)
public class SdkInitializerTest {
    /**
     * Each initialize call needs a listener, but no test checks it; notifyDeliverGoods always
     * answers false.
     */
    private static final RechargeListener LISTENER = new RechargeListener() {
        @Override
        public void onRechargeFinished(boolean success, String message) {
        }

        @Override
        public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
            return false;
        }
    };
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the Activity through create, start and resume, so initialize gets a
        // running host.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startUpLoadsConfigAndStartsTheSingleLogin() throws Exception {
        new SdkInitializer().initialize(activity, new OperateConfig("startup-game", false), LISTENER);
        // Start-up finishes asynchronously, so await polls until an activity is queued; peek
        // leaves the intent in place for getNextStartedActivity below.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        // singleLogin comes from the game config that start-up loaded for "startup-game".
        assertTrue(DeviceInfo.getInstance().getGameConfig().singleLogin);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), login.getComponent().getClassName());
        // The extra "HostActivity.KEY_FRAGMENT" names the fragment the host shows, so the login
        // screen is HostActivity hosting WebLoginFragment.
        assertEquals(WebLoginFragment.class.getName(), login.getStringExtra("HostActivity.KEY_FRAGMENT"));
    }

    @Test
    public void aManifestWithoutTheRequiredPermissionsStopsTheStartUp() {
        // Narrowing the package's requested permissions to INTERNET alone must make initialize
        // fail synchronously, surfacing as ExceptionInInitializerError.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.INTERNET};
        assertThrows(ExceptionInInitializerError.class, () -> new SdkInitializer()
                .initialize(activity, new OperateConfig("startup-game", false), LISTENER));
    }

    @Test
    public void aMaintenanceThatCannotBeDismissedStopsTheStartUp() throws Exception {
        // This request sets the server's game-config answer for "mt-game": maintenance state 1,
        // not cancelable, and a URL-encoded message.
        CoreTests.get("https://m.api.example/standin/game-config?game_key=mt-game&game_mt_state=1"
                + "&game_mt_cancelable=0&game_mt_content=back%20soon");
        new SdkInitializer().initialize(activity, new OperateConfig("mt-game", false), LISTENER);
        await(() -> ShadowDialog.getLatestDialog() instanceof SdkMtDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The close control is GONE because this maintenance cannot be dismissed.
        assertEquals(View.GONE, dialog.findViewById(R.id.m4399single_initialize_mt_rl_close).getVisibility());
        // Back is ignored too: the dialog is still showing afterwards.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Waits one second of wall time so an asynchronous step would have had time to launch an
        // activity; none may appear.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
