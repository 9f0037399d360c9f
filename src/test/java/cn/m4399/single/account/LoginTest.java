/*
 * Drives the login flow against the StandIn server. startCore is expected to return 2 when no
 * usable session is stored and 1 when a stored one was renewed. LoginEntry opens the sign-in page,
 * and CoreTests.signIn completes it with an account name. Users handed to the game arrive through
 * the listener set on ActivityResultRouter.router in setUp. Results of a switch arrive through the
 * switched reference. Tests then read the shared DeviceInfo singleton and LocalStore to see what
 * was kept.
 */
package cn.m4399.single.account;

import static cn.m4399.single.CoreTests.await;
import static cn.m4399.single.CoreTests.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.m4399.single.ActivityResultRouter;
import cn.m4399.single.BaseFragment;
import cn.m4399.single.CoreTests;
import cn.m4399.single.LocalStore;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;
import cn.m4399.single.support.AlResult;

import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Each UserModel given to the router's login listener, in arrival order.
     */
    private final List<UserModel> handed = new ArrayList<>();
    private final AtomicReference<AlResult<Void>> switched = new AtomicReference<>();
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The router is static and shared, so each test sets a fresh listener that writes into its
        // own list.
        ActivityResultRouter.router.setLoginListener(result -> handed.add(result.getData()));
    }

    /**
     * The sign-in activity is started asynchronously. Peeking waits without consuming it, then the
     * intent is taken.
     */
    private Intent signInPage() throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loginHandsTheUserToTheGameAndARestartRenewsItsSession() throws Exception {
        assertEquals(2, startCore(activity, "login-game").getCode());
        LoginEntry.login(activity);
        CoreTests.signIn(signInPage(), "alice");
        await(() -> !handed.isEmpty());

        UserModel user = handed.get(0);
        assertTrue(user.isLogin());
        assertEquals("alice", user.accountName);
        // The signed-in user must also be saved in LocalStore under the same uid.
        assertEquals(user.uid, ((UserModel) LocalStore.load(UserModel.class)).uid);

        // With a session now stored, a restart returns 1 and keeps the uid but issues a new access
        // token.
        assertEquals(1, startCore(activity, "login-game").getCode());
        UserModel renewed = DeviceInfo.getInstance().getUser();
        assertEquals(user.uid, renewed.uid);
        assertNotEquals(user.accessToken, renewed.accessToken);
    }

    @Test
    public void aStoredSessionTheServerNoLongerKnowsIsCleared() throws Exception {
        // The first start sets up the core so that LocalStore can be written.
        startCore(activity, "login-game");
        UserModel stale = new UserModel();
        stale.uid = "1";
        // The server does not recognise this state, so the next start must drop the session: code
        // 2 and not logged in.
        stale.state = "unknown-state";
        LocalStore.save(stale);

        assertEquals(2, startCore(activity, "login-game").getCode());
        assertFalse(DeviceInfo.getInstance().getUser().isLogin());
    }

    @Test
    public void switchAccountReportsThroughItsCallback() throws Exception {
        startCore(activity, "login-game");
        LoginEntry.loginWithCallback(switched::set);
        CoreTests.signIn(signInPage(), "bob");
        await(() -> switched.get() != null);

        assertTrue(switched.get().isSuccess());
        assertEquals("bob", DeviceInfo.getInstance().getUser().accountName);
        // A switch reported through the callback still hands the new user to the game listener as
        // well.
        assertEquals("bob", handed.get(0).accountName);
    }

    @Test
    public void leavingTheSignInPageFailsTheSwitch() throws Exception {
        startCore(activity, "login-game");
        LoginEntry.loginWithCallback(switched::set);
        ((BaseFragment) CoreTests.openPage(signInPage())).close();

        // There is no await here: the failure must already have been reported when close()
        // returns.
        assertFalse(switched.get().isSuccess());
        assertTrue(handed.isEmpty());
    }
}
