/*
 * Retry button handler for the game-config error dialog. It dismisses the dialog passed to the
 * click, then requests the game config again with the same callback, so each press starts one new
 * request.
 */
package cn.m4399.activation;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The retry button of the game-config error dialog.
 */
public class RetryClickListener implements DialogInterface.OnClickListener {
    private final ActivationChecker.GameConfigRetryable retryCallback;

    public RetryClickListener(Activity activity, ActivationChecker.GameConfigRetryable retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivationChecker.requestGameConfig(retryCallback);
    }
}
