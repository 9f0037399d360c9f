/*
 * Handles the check of the backup sign-in URL: it closes the main flow's dialog, then opens the
 * backup page on success or reports a failed login otherwise.
 */
package cn.m4399.single.account;

import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;

/**
 * 备用登录页的检查结果: 可用时打开它, 否则登录失败
 */
class BackupRetryCallback implements ResultCallback<Void> {
    private final BackupValidateCallback backupCallback;

    BackupRetryCallback(BackupValidateCallback callback) {
        backupCallback = callback;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        // All the state it needs (dialog, activity, login helper) comes from the main callback
        // that the backup callback wraps.
        MainValidateCallback main = backupCallback.mainCallback;
        main.dialog.dismiss();
        if (result.isSuccess()) {
            // The backup URL comes from the model that the main URL request returned.
            main.oauthLogin.startWebLogin(main.activity, backupCallback.mainResult.getData().backup);
        } else {
            main.oauthLogin.getSdkContext().onLoginResult(false, null);
        }
    }
}
