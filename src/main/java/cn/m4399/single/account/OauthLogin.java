/*
 * Runs manual login. startLogin shows a progress dialog and fetches the login URLs, and
 * MainValidateCallback then chooses between reporting a result, the native LoginFragment and
 * WebLoginFragment. The callbacks call back into the start methods here, and getSdkContext gives
 * them the shared DeviceInfo for reporting.
 */
package cn.m4399.single.account;

import android.app.Activity;

import cn.m4399.single.LoginFragment;
import cn.m4399.single.WebLoginFragment;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.HostActivity;
import cn.m4399.single.component.dialog.ProgressDialog;
import cn.m4399.single.support.Checker;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;

/**
 * <pre>
 *     登录流程
 * </pre>
 */
class OauthLogin {
    /**
     * Both pages opened from this class send login source 1; SwitchAccountLogin sends 3 or a value
     * chosen by its caller.
     */
    final void startLoginFragment(Activity activity) {
        HostActivity.with(activity).fragment(LoginFragment.class)
                .extra("KEY_LOGIN_SOURCE", 1)
                .start();
    }

    void startLogin(Activity activity) {
        // Returns before any dialog is shown, so no login result is reported for an activity that
        // is not alive.
        if (!Checker.isActivityAlive(activity)) {
            Logger.debugObject("Activity used to login maybe null or finishing");
            return;
        }

        ProgressDialog dialog = new ProgressDialog(activity,
                ResourceUtils.stringId("m4399single_component_loading"));
        dialog.show();

        OauthUrlProvider provider = new OauthUrlProvider();
        MainValidateCallback main = new MainValidateCallback(this, dialog, activity, provider);
        // The provider is also handed to the callback, so the later validation steps reuse the
        // same object.
        provider.fetch(main, true);
    }

    final void startWebLogin(Activity activity, String url) {
        HostActivity.with(activity).fragment(WebLoginFragment.class)
                .extra("KEY_LOGIN_SOURCE", 1)
                .extra("HtmlFragment.KEY_ENTRY_URL", url)
                .extra("HtmlFragment.KEY_FRAGMENT_TITLE",
                        ResourceUtils.stringId("m4399single_account_login_title"))
                .start();
    }

    final DeviceInfo getSdkContext() {
        return DeviceInfo.getInstance();
    }
}
