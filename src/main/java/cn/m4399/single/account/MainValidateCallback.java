/*
 * First step of the OAuth login flow, handling the fetched login URLs. A failed fetch reports a
 * failed login, and a code of 200 reports success with the fetched data; both close the dialog.
 * Otherwise, when GameBoxUtils.isGameBox() holds, it opens the native login page. If not, it
 * validates the main URL and continues in BackupValidateCallback.
 */
package cn.m4399.single.account;

import android.app.Activity;

import cn.m4399.single.component.dialog.ProgressDialog;
import cn.m4399.single.gamebox.GameBoxUtils;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;

class MainValidateCallback implements ResultCallback<OauthUrlProvider.OauthUrlModel> {
    final OauthLogin oauthLogin;
    final ProgressDialog dialog;
    final Activity activity;
    final OauthUrlProvider provider;

    MainValidateCallback(
            OauthLogin login, ProgressDialog dialog, Activity activity, OauthUrlProvider provider) {
        this.oauthLogin = login;
        this.dialog = dialog;
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public void onFinished(AlResult<OauthUrlProvider.OauthUrlModel> firstResult) {
        int code = firstResult.getCode();

        if (!firstResult.isSuccess()) {
            dialog.dismiss();
            oauthLogin.getSdkContext().onLoginResult(false, null);
        } else if (code == 200) {
            dialog.dismiss();
            oauthLogin.getSdkContext().onLoginResult(true, firstResult.getData());
        } else if (GameBoxUtils.isGameBox()) {
            // 在游戏盒子中直接打开登录页
            oauthLogin.startLoginFragment(activity);
            // The dialog is closed only after the fragment has been started.
            dialog.dismiss();
        } else {
            // The progress dialog is not closed here; BackupValidateCallback keeps this object and
            // closes the dialog through it on success.
            provider.validate("login.web.validate_main", firstResult.getData().main,
                    new BackupValidateCallback(this, firstResult));
        }
    }
}
