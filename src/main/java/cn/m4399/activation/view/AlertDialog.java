/*
 * A one-button dialog. Its message, button text and click handler are set through public fields
 * before show, and show binds them into the inflated layout each time it runs.
 */
package cn.m4399.activation.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.activation.ActivationChecker.SdkUtils;

/**
 * A dialog with one message and one button; it stays until the button is pressed.
 */
public class AlertDialog extends Dialog {
    public int messageResId;
    public int buttonResId;
    public DialogInterface.OnClickListener buttonListener;

    public AlertDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(SdkUtils.getLayoutResource("m4399single_activation_dialog_alert"));
    }

    @Override
    public void show() {
        ((TextView) findViewById(SdkUtils.getIdResource("m4399single_id_tv_message"))).setText(messageResId);
        TextView button = (TextView) findViewById(SdkUtils.getIdResource("m4399single_id_tv_commit"));
        button.setText(buttonResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does not dismiss the dialog by itself. buttonListener must do it, as
                // the retry listeners do.
                buttonListener.onClick(AlertDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
        super.show();
    }
}
