/*
 * Shows TipsDialog on a Robolectric activity and checks its outcomes. The agree and disagree
 * buttons each deliver their choice to ITipsResultCallback and dismiss the dialog. The last
 * clickable span in the content text starts PrivacyPolicyActivity. show always passes false as the
 * second argument and stores the callback's answer in result.
 */
package permissions.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ty.fishing.sisanjiujiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TipsDialogTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Boxed, so null means the callback has not run and TRUE and FALSE can be told apart.
     */
    private Boolean result;

    private Dialog show() {
        TipsDialog.showDialog(activity, false, new ITipsResultCallback() {
            @Override
            public void onResult(boolean agreed) {
                result = agreed;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void agreeAndDisagreeReachTheCallback() {
        Dialog dialog = show();
        dialog.findViewById(R.id.agreeBtn).performClick();
        assertEquals(Boolean.TRUE, result);
        assertFalse(dialog.isShowing());

        // A second dialog is shown in the same test; getLatestDialog now returns the new one.
        dialog = show();
        dialog.findViewById(R.id.disagreeBtn).performClick();
        assertEquals(Boolean.FALSE, result);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void policyLinkOpensThePolicyScreen() {
        TextView content = show().findViewById(R.id.contentTextView);
        assertTrue(content.getText().toString().contains(activity.getString(R.string.tips_content_2)));
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The last span is taken as the policy link; calling onClick directly stands for a tap.
        links[links.length - 1].onClick(content);
        // The intent is read from the activity that owned the dialog.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());
    }
}
