/*
 * Shows a spinner with a message; the layout and message are fixed when it is built.
 */
package cn.m4399.single.component.dialog;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.single.support.ResourceUtils;

/**
 * A modal spinner with a message.
 */
public class ProgressDialog extends AbsDialog {
    private final CharSequence message;

    public ProgressDialog(Activity activity, int messageRes) {
        // Resolves the resource text through the activity and then uses the text constructor.
        this(activity, activity.getText(messageRes));
    }

    public ProgressDialog(Activity activity, CharSequence message) {
        // Not cancelable, so neither the back key nor an outside tap dismisses it; the caller must
        // dismiss it.
        super(activity, new DialogParams().cancelable(false)
                .layout(ResourceUtils.layoutId("m4399single_component_progress")));
        this.message = message;
    }

    @Override
    protected void fillContent() {
        ((TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_progress_message"))).setText(message);
    }
}
