/*
 * Click handler for the retry button: it dismisses the stored error dialog first, then asks for
 * the CD-key window again with the same retry callback, so each press starts one new request.
 */
package cn.m4399.activation;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.activation.view.AlertDialog;

/**
 * The retry button of the label-index error dialog.
 */
public class CdKeyRetryListener implements DialogInterface.OnClickListener {
    private final AlertDialog alertDialog;
    private final ActivationChecker.CdKeyRetryable retryCallback;

    public CdKeyRetryListener(AlertDialog alertDialog, Activity activity, ActivationChecker.CdKeyRetryable retryCallback) {
        this.alertDialog = alertDialog;
        this.retryCallback = retryCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        alertDialog.dismiss();
        ActivationChecker.requestCdKeyWindow(retryCallback);
    }
}
