/*
 * Starts the switch-account flow. login stores the caller's callback on the shared DeviceInfo and
 * uses the activity stored there. When GameBoxUtils.isGameBox() holds, it opens LoginFragment
 * directly; otherwise it shows a progress dialog and fetches the login URLs for
 * SwitchAccountCallback. startSwitchAccount opens the web login page for a given URL.
 */
package cn.m4399.single.account;

import android.app.Activity;

import cn.m4399.single.LoginFragment;
import cn.m4399.single.WebLoginFragment;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.HostActivity;
import cn.m4399.single.component.dialog.ProgressDialog;
import cn.m4399.single.gamebox.GameBoxUtils;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.ResourceUtils;

/**
 * <pre>
 *     切换账号
 * </pre>
 */
class SwitchAccountLogin {
    void login(ResultCallback<Void> callback) {
        DeviceInfo core = DeviceInfo.getInstance();
        // Stored before either branch runs, so both the fragment path and the URL path proceed
        // with this callback already registered on DeviceInfo.
        core.setLoginCallback(callback);
        final Activity activity = core.getActivity();

        if (GameBoxUtils.isGameBox()) {
            // Login source 3 here, where OauthLogin sends 1.
            startLoginFragment(activity, 3);
        } else {
            ProgressDialog dialog = new ProgressDialog(activity,
                    ResourceUtils.stringId("m4399single_component_loading"));
            dialog.show();

            OauthUrlProvider provider = new OauthUrlProvider();
            // Passes false where OauthLogin.startLogin passes true.
            provider.fetch(new SwitchAccountCallback(this, dialog, provider, activity), false);
        }
    }

    private void startLoginFragment(Activity activity, int source) {
        HostActivity.with(activity).fragment(LoginFragment.class).extra("KEY_LOGIN_SOURCE", source)
                .start();
    }

    /**
     * The source is chosen by the caller and sent along with the URL and the switch-account title.
     */
    final void startSwitchAccount(Activity activity, String url, int source) {
        HostActivity.with(activity).fragment(WebLoginFragment.class)
                .extra("HtmlFragment.KEY_ENTRY_URL", url)
                .extra("HtmlFragment.KEY_FRAGMENT_TITLE",
                        ResourceUtils.stringId("m4399single_account_title_switch_account"))
                .extra("KEY_LOGIN_SOURCE", source)
                .start();
    }
}
