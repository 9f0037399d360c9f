/*
 * Screen that shows the privacy policy, opened from TipsDialog when the online policy page is not
 * used. It fills a TextView with an HTML string resource and lets that text scroll, and a back
 * button closes the screen. The layout, view ids and string are found by resource name at runtime,
 * so they must exist in the app's resources under exactly these names.
 */
package permissions.tools;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {

    private static final String TAG = "Android__PrivacyPolicyActivity__";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getIdentifier looks up the layout by name in this package; a missing name yields 0
        // instead of a compile error.
        setContentView(getResources().getIdentifier("privacy_policy_activity", "layout", getPackageName()));

        TextView contentTextView = (TextView) findViewById(CPResourceUtil.getId(this, "privacy_policy_contentTextView"));
        String content = getString(CPResourceUtil.getStringId(this, "privacy_policy_content"));
        // API 24 and later need the flags overload of Html.fromHtml; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentTextView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));

        } else {
            contentTextView.setText(Html.fromHtml(content));

        }

        // Lets the TextView scroll its own text when the policy is longer than the view.
        contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        ImageButton backBtn = (ImageButton) findViewById(CPResourceUtil.getId(this, "pfu_backBtn"));
        backBtn.setClickable(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "pfu_backBtn");

                // Closes this screen and returns to the one that started it.
                finish();
            }
        });
    }
}
