/*
 * Robolectric tests of the activation flow. Each test fills SdkContext and
 * ActivationChecker.SdkUtils as LauncherActivity does and zeroes the static failure counters. It
 * then drives requestGameConfig and polls the main looper for the dialog it should end in.
 * serverDown switches the endpoint's failing mode, which one test turns on to reach the retry
 * dialog; setUp and the @After method turn it off so no test inherits it. A third test writes and
 * reads a file through SdkUtils.
 */
package cn.m4399.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;

import cn.m4399.activation.view.AlertDialog;
import cn.m4399.activation.view.CheckActivationDialog;
import cn.m4399.activation.view.DownloadGBDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivationCheckerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // StandIn.start() comes before the first serverDown call, which needs an answer of 200.
        StandIn.start();
        serverDown(false);
        activity = Robolectric.setupActivity(Activity.class);
        SdkContext sdk = SdkContext.Holder.instance;
        sdk.context = activity;
        sdk.activity = activity;
        sdk.gameKey = "40027";
        sdk.debug = true;
        ActivationChecker.SdkUtils.appContext = activity.getApplicationContext();
        ActivationChecker.SdkUtils.resPackageName = activity.getPackageName();
        // The counters are static, so a count left by an earlier test would shift when the retry
        // dialog appears and break the exact 3 checked below.
        ActivationChecker.configFailCount.set(0);
        ActivationChecker.cdKeyFailCount.set(0);
    }

    /**
     * Runs even when a test fails, so a test that stops midway cannot leave later tests with
     * failing config requests.
     */
    @After
    public void serverUp() throws Exception {
        serverDown(false);
    }

    @Test
    public void theDialogRefusesBadAndUnlicensedKeysAndStays() throws Exception {
        ActivationChecker.requestGameConfig(new GameConfigCallback());
        CheckActivationDialog dialog = await(CheckActivationDialog.class);
        // Back must not dismiss the activation dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        String body = "ABCDEFGHIJ";
        // The valid check character is the first digit of the body's MD5, written as 32
        // zero-padded lowercase hex digits; the test only needs it to be some hex digit.
        char check = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(body.getBytes(StandardCharsets.UTF_8)))).charAt(0);
        // Picking 'b' when the right character is 'a', and 'a' otherwise, guarantees a wrong check
        // character, which is refused locally with the invalid toast.
        dialog.cdKeyInput.setText(body + (check == 'a' ? 'b' : 'a'));
        dialog.findViewById(R.id.m4399single_id_tv_commit).performClick();
        String invalid = activity.getString(R.string.m4399single_activation_invalid);
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());

        // With the right check character the key passes the local check and is sent on.
        dialog.cdKeyInput.setText(body + check);
        dialog.findViewById(R.id.m4399single_id_tv_commit).performClick();
        // Polls up to 200 idle rounds until a toast other than the invalid one shows. The answer
        // must say the key is not valid, and the dialog must stay open.
        for (int i = 0; i < 200 && invalid.equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
        }
        assertNotEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not valid"));
        assertTrue(dialog.isShowing());

        // The get-code button opens a DownloadGBDialog on top while the activation dialog keeps
        // showing.
        dialog.findViewById(R.id.m4399single_id_tv_get_code).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadGBDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void retryDialogShowsAfterThreeFailedTriesAndRetries() throws Exception {
        // With failing mode on, requestGameConfig keeps failing until the retry AlertDialog
        // appears, after exactly three tries.
        serverDown(true);
        ActivationChecker.requestGameConfig(new GameConfigCallback());
        AlertDialog retry = await(AlertDialog.class);
        assertEquals(3, ActivationChecker.configFailCount.get());

        serverDown(false);
        // Failing mode is turned off first, so the new request made by the commit click succeeds;
        // the retry dialog closes and the activation dialog follows.
        retry.findViewById(R.id.m4399single_id_tv_commit).performClick();
        assertFalse(retry.isShowing());
        await(CheckActivationDialog.class);
    }

    @Test
    public void aFileLongerThanTheReadBufferIsReadWhole() throws Exception {
        File file = new File(activity.getFilesDir(), "activation.txt");
        // Thirty copies of a 7-character mix of Chinese characters and digits give 210 characters.
        // A read that stopped early or split a multi-byte character would fail the comparison.
        String text = String.join("", Collections.nCopies(30, "激活码0123"));
        ActivationChecker.SdkUtils.writeFileSafely(file, text);
        assertEquals(text, ActivationChecker.SdkUtils.readFileSafely(file));
    }

    /**
     * Returns the latest dialog once it is of the given type and showing. It tries up to 200
     * rounds, about 10 s of real time and 100 s of looper time, then fails with the type's name.
     */
    private <T extends Dialog> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
            idle();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The real sleep gives background work time to post its results; idleFor then runs the main
     * looper 500 ms ahead, covering delayed messages in that window.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Any answer other than 200 fails the test at once.
     */
    private static void serverDown(boolean down) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://m.4399api.com/standin/activation-down?down=" + down).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
