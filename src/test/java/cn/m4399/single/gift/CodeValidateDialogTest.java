/*
 * Checks the gift-code dialog against the StandIn server. A code whose last character is not the
 * first character of the MD5 of the rest is refused with the code-error text. A well-formed code
 * the server never issued shows the server's own message. A code fetched from the server's issue
 * endpoint succeeds and reaches the dialog's listener together with its mark. Each case reads the
 * title and message of the result dialog that follows.
 */
package cn.m4399.single.gift;

import static cn.m4399.single.CoreTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.single.CoreTests;
import cn.m4399.single.DigestUtils;

import com.ty.fishing.sisanjiujiu.R;
import com.ty.fishing.sisanjiujiu.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeValidateDialogTest {
    /**
     * Each listener call, recorded as "code/mark".
     */
    private final List<String> validated = new ArrayList<>();
    private Activity activity;
    private CodeValidateDialog dialog;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreTests.startCore(activity, "gift-game");
        dialog = new CodeValidateDialog(activity, (code, mark) -> validated.add(code + "/" + mark));
        dialog.show();
    }

    /** Enters the code, confirms it and gives the result dialog's title and message. */
    private String[] submit(String code) throws Exception {
        ((EditText) dialog.findViewById(R.id.m4399single_gift_check_edt_input)).setText(code);
        // The answer comes back asynchronously, and the input dialog stays the latest one until
        // then. So the wait is for a dialog that has the response title view.
        dialog.findViewById(R.id.m4399single_id_btn_pay_confirm).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.m4399single_gift_response_tv_title) != null);
        Dialog response = ShadowDialog.getLatestDialog();
        return new String[]{
                ((TextView) response.findViewById(R.id.m4399single_gift_response_tv_title)).getText().toString(),
                ((TextView) response.findViewById(R.id.m4399single_gift_response_tv_message)).getText().toString()};
    }

    /**
     * Appends the check character. For a bad code it picks 'b' if the right one is 'a', else 'a',
     * so the result always differs.
     */
    private static String withCheckChar(String body, boolean good) {
        char check = DigestUtils.md5(body).charAt(0);
        return body + (good ? check : check == 'a' ? 'b' : 'a');
    }

    @Test
    public void aCodeFailingTheChecksumIsRefusedWithoutTheServer() throws Exception {
        // An 11-character body with a wrong check character: the error text must show and the
        // listener must stay silent.
        String[] shown = submit(withCheckChar("abcdefghjkm", false));
        assertEquals(activity.getString(R.string.m4399single_gift_code_error), shown[1]);
        assertTrue(validated.isEmpty());
    }

    @Test
    public void aCodeTheServerNeverIssuedShowsItsMessage() throws Exception {
        String[] shown = submit(withCheckChar("abcdefghjkm", true));
        assertEquals(activity.getString(R.string.m4399single_gift_fail), shown[0]);
        // The message text comes from the server's answer.
        assertEquals("礼包码不存在", shown[1]);
        assertTrue(validated.isEmpty());
    }

    @Test
    public void anIssuedCodeIsValidatedWithItsMark() throws Exception {
        // The issue endpoint hands back a code linked to mark-7, which must reach the listener as
        // "code/mark-7".
        String code = CoreTests.get("https://api.gameportal.example/standin/gift-issue?mark=mark-7");
        String[] shown = submit(code);
        assertEquals(activity.getString(R.string.m4399single_gift_success), shown[0]);
        assertEquals(code + "/mark-7", validated.get(0));
    }
}
