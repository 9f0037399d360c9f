/*
 * Handles the result of validating the main login URL. On success it closes the progress dialog
 * and opens web login at the main URL. Otherwise it validates the backup URL and hands that
 * outcome to BackupRetryCallback.
 */
package cn.m4399.single.account;

import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;

class BackupValidateCallback implements ResultCallback<Void> {
    final MainValidateCallback mainCallback;
    final AlResult<OauthUrlProvider.OauthUrlModel> mainResult;

    BackupValidateCallback(MainValidateCallback callback, AlResult<OauthUrlProvider.OauthUrlModel> result) {
        mainCallback = callback;
        mainResult = result;
    }

    @Override
    public void onFinished(AlResult<Void> secondResult) {
        if (secondResult.isSuccess()) {
            mainCallback.dialog.dismiss();
            mainCallback.oauthLogin.startWebLogin(
                    mainCallback.activity, mainResult.getData().main);
        } else {
            // The progress dialog stays open on this path. BackupRetryCallback receives this
            // object, and through it the main callback and its dialog.
            mainCallback.provider.validate(
                    "login.web.validate_backup",
                    mainResult.getData().backup,
                    new BackupRetryCallback(this));
        }
    }
}
