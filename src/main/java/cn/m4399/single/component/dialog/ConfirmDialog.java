/*
 * Shows a title, a message and up to two buttons. It fills in a default layout, inflates the
 * message stub and inflates a stub for each button that has a listener. Binding the buttons is
 * left to AbsDialog, which runs after these hooks.
 */
package cn.m4399.single.component.dialog;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.single.support.ResourceUtils;

/**
 * A title, a message and the buttons that the params name.
 */
public class ConfirmDialog extends ActionDialog {
    private final CharSequence message;
    private final int messageRes;

    public ConfirmDialog(Activity activity, DialogParams params, int messageRes) {
        super(activity, withLayout(params));
        // Exactly one of message and messageRes is used; messageRes 0 means the text message
        // applies.
        this.message = null;
        this.messageRes = messageRes;
    }

    public ConfirmDialog(Activity activity, DialogParams params, CharSequence message) {
        super(activity, withLayout(params));
        this.message = message;
        this.messageRes = 0;
    }

    private static DialogParams withLayout(DialogParams params) {
        // A layout already set by the caller is kept; otherwise the default confirm layout is
        // written into the caller's params object itself.
        return params.layout != 0 ? params
                : params.layout(ResourceUtils.layoutId("m4399single_component_confirm_dialog"));
    }

    @Override
    protected void setupContent() {
        inflateStub(ResourceUtils.id("m4399single_component_stub_msg_view"));
        TextView view = (TextView) findViewById(ResourceUtils.id("m4399single_component_tv_message"));
        // A non-zero resource id wins over the text.
        if (messageRes != 0) {
            view.setText(messageRes);
        } else {
            view.setText(message);
        }
    }

    /**
     * Inflates a button for each listener in the params; AbsDialog binds them.
     */
    @Override
    protected void setupActions() {
        if (options.hasNegative()) {
            inflateStub(ResourceUtils.id("m4399single_id_stub_negative_container"));
        }
        if (options.hasPositive()) {
            inflateStub(ResourceUtils.id("m4399single_id_stub_positive_container"));
            if (!options.hasNegative()) {
                // A lone positive button gets the single-button background instead of its paired
                // one.
                findViewById(ResourceUtils.id("m4399single_id_tv_positive")).setBackgroundResource(
                        ResourceUtils.drawableId("m4399single_ripple_dialog_single_btn"));
            }
        }
        if (options.hasNegative() && options.hasPositive()) {
            // The divider appears only between two buttons.
            inflateStub(ResourceUtils.id("m4399single_id_stub_vertical_divider"));
        }
    }
}
