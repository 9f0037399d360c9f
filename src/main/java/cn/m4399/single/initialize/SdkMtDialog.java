/*
 * Shows a maintenance notice inside the dialog layout. fillContent adds the text as a new TextView
 * to the container and binds the close button to dismiss.
 */
package cn.m4399.single.initialize;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.support.ResourceUtils;

/**
 * The maintenance notice; its close button shows only when the notice may be dismissed.
 */
class SdkMtDialog extends AbsDialog {
    private final String content;

    SdkMtDialog(Activity activity, DialogParams params, String content) {
        super(activity, params);
        this.content = content;
    }

    @Override
    protected void fillContent() {
        TextView text = new TextView(getContext());
        text.setText(content);
        ((ViewGroup) findViewById(ResourceUtils.id("m4399single_initialize_mt_ll_container"))).addView(text);

        View close = findViewById(ResourceUtils.id("m4399single_initialize_mt_rl_close"));
        // options comes from the base dialog. On a notice that cannot be cancelled the button is
        // gone, but its listener is still set.
        close.setVisibility(options.cancelable ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
