/*
 * Builds a confirm dialog that cannot be cancelled, titled with the
 * m4399single_pay_desc_trigger_aga string. Its body is the reply's msg, and its single button only
 * dismisses the dialog.
 */
package cn.m4399.single.recharge.aga;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.dialog.ConfirmDialog;
import cn.m4399.single.support.ResourceUtils;

import org.json.JSONObject;

/**
 * Tells the player why the age or real-name rules stop this payment (the server's message).
 */
public class PayAgaDialog extends ConfirmDialog {

    public PayAgaDialog(Activity activity, JSONObject reply) {
        super(activity,
                new AbsDialog.DialogParams()
                        .cancelable(false)
                        .title(ResourceUtils.stringId("m4399single_pay_desc_trigger_aga"))
                        .positive(ResourceUtils.stringId("m4399single_action_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }),
                reply.optString("msg", ResourceUtils.string("m4399single_pay_desc_trigger_aga")));
    }
}
