/*
 * Opens PrivacyPolicyActivity, checks that its content text contains the policy title, and checks
 * that its back button finishes the activity.
 */
package permissions.tools;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ty.fishing.sisanjiujiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    @Test
    public void showsThePolicyAndBackFinishes() {
        PrivacyPolicyActivity activity = Robolectric.setupActivity(PrivacyPolicyActivity.class);
        TextView content = activity.findViewById(R.id.privacy_policy_contentTextView);
        assertTrue(content.getText().toString().contains("隐私政策"));
        activity.findViewById(R.id.pfu_backBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
