/*
 * Builds the key-entry dialog from a Builder whose public fields the caller fills in. The layout
 * is inflated, and the hint and get-code texts replace the layout's defaults only when they are
 * non-empty. The two buttons forward to the builder's listeners, which are left to decide when to
 * close the dialog. Each new dialog also registers itself as the active dialog.
 */
package cn.m4399.activation.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import cn.m4399.activation.ActivationChecker.SdkUtils;

/**
 * The activation gate: asks for the CD-key and cannot be closed by the player; only an accepted key closes it.
 */
public class CheckActivationDialog extends Dialog {
    public final EditText cdKeyInput;

    public static Builder builder() {
        return new Builder();
    }

    private CheckActivationDialog(final Builder builder) {
        super(builder.activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(SdkUtils.getLayoutResource("m4399single_activation_dialog_check"));
        cdKeyInput = (EditText) findViewById(SdkUtils.getIdResource("m4399single_id_edt_input_code"));
        // A null or empty hint keeps the title text set in the layout.
        if (!TextUtils.isEmpty(builder.hint)) {
            ((TextView) findViewById(SdkUtils.getIdResource("m4399single_id_tv_title"))).setText(builder.hint);
        }
        TextView getCode = (TextView) findViewById(SdkUtils.getIdResource("m4399single_id_tv_get_code"));
        if (!TextUtils.isEmpty(builder.gbtHint)) {
            getCode.setText(builder.gbtHint);
        }
        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // builder.listener is read at click time, so it must be set before the player taps
                // get-code.
                builder.listener.onClick(CheckActivationDialog.this, DialogInterface.BUTTON_NEUTRAL);
            }
        });
        findViewById(SdkUtils.getIdResource("m4399single_id_tv_commit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commit passes the dialog, not the entered text; the listener reads cdKeyInput
                // itself.
                builder.checkListener.onClick(CheckActivationDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
        // A weak reference lets the SDK reach the latest dialog without keeping it alive once it
        // is dismissed and collected. Each new dialog replaces the previous one here.
        SdkUtils.activeDialog = new WeakReference<Dialog>(this);
    }

    public static class Builder {
        public Activity activity;
        public int actionType;
        public String gbtHint;
        public String gbtImage;
        public String hint;
        public String errImage;
        public DialogInterface.OnClickListener listener;
        public DialogInterface.OnClickListener checkListener;

        public CheckActivationDialog build() {
            return new CheckActivationDialog(this);
        }
    }
}
