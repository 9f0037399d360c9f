/*
 * Handles the check of the account-switch sign-in URLs. A failed check of the main URL starts a
 * check of the backup URL, with a new callback marked as backup. The first URL that passes is
 * opened; if the backup also fails, the dialog closes and the login finishes with the backup's
 * failed result.
 */
package cn.m4399.single.account;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;

/**
 * 切换账号登录页的检查结果: 主地址不可用时试备用地址, 都不可用时切换失败
 */
class SwitchAccountValidateCallback implements ResultCallback<Void> {
    private final SwitchAccountCallback switchCallback;
    private final AlResult<OauthUrlProvider.OauthUrlModel> urls;
    private final DeviceInfo core;
    /**
     * false while the main URL is being checked, true for the second attempt, which decides the
     * URL to open and ends the chain.
     */
    private final boolean backup;

    SwitchAccountValidateCallback(SwitchAccountCallback callback,
            AlResult<OauthUrlProvider.OauthUrlModel> urls, DeviceInfo core) {
        this(callback, urls, core, false);
    }

    private SwitchAccountValidateCallback(SwitchAccountCallback callback,
            AlResult<OauthUrlProvider.OauthUrlModel> urls, DeviceInfo core, boolean backup) {
        this.switchCallback = callback;
        this.urls = urls;
        this.core = core;
        this.backup = backup;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        OauthUrlProvider.OauthUrlModel model = urls.getData();
        if (result.isSuccess()) {
            switchCallback.dialog.dismiss();
            switchCallback.switchAccountLogin.startSwitchAccount(
                    switchCallback.activity, backup ? model.backup : model.main, 2);
        } else if (!backup) {
            switchCallback.provider.validate("login.web.validate_backup", model.backup,
                    new SwitchAccountValidateCallback(switchCallback, urls, core, true));
        } else {
            switchCallback.dialog.dismiss();
            // The failed result is passed on to finishLogin without user data.
            core.finishLogin(new AlResult<Void>(result), null);
        }
    }
}
