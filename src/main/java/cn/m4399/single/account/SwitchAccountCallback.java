/*
 * Handles the fetched login URLs in the switch-account flow. A failed fetch closes the dialog and
 * ends the login through DeviceInfo.finishLogin, with the failure carried over as an
 * AlResult<Void>. A successful fetch validates the main URL and continues in
 * SwitchAccountValidateCallback.
 */
package cn.m4399.single.account;

import android.app.Activity;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.dialog.ProgressDialog;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;

class SwitchAccountCallback implements ResultCallback<OauthUrlProvider.OauthUrlModel> {
    final SwitchAccountLogin switchAccountLogin;
    final ProgressDialog dialog;
    final OauthUrlProvider provider;
    final Activity activity;

    SwitchAccountCallback(
            SwitchAccountLogin login, ProgressDialog dialog, OauthUrlProvider provider,
            Activity activity) {
        this.switchAccountLogin = login;
        this.dialog = dialog;
        this.provider = provider;
        this.activity = activity;
    }

    @Override
    public void onFinished(AlResult<OauthUrlProvider.OauthUrlModel> result) {
        DeviceInfo core = DeviceInfo.getInstance();

        if (!result.isSuccess()) {
            dialog.dismiss();
            core.finishLogin(new AlResult<Void>(result), null);
        } else {
            // Unlike the manual flow, there is no code-200 shortcut here and no backup-URL step.
            // The DeviceInfo instance is passed along to the next callback.
            provider.validate(
                    "login.web.validate_main",
                    result.getData().main,
                    new SwitchAccountValidateCallback(this, result, core));
        }
    }
}
