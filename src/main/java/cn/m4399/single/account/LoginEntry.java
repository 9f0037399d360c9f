/*
 * Public entry points for login. login stores the activity on the shared DeviceInfo and starts the
 * OAuth flow. loginWithCallback runs the switch-account flow, which reads that stored activity.
 * checkLoginRequired prompts the user and calls login when they confirm, and onActivityResult
 * forwards results to ActivityResultRouter.handler.
 */
package cn.m4399.single.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cn.m4399.single.ActivityResultRouter;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.component.dialog.AbsDialog;
import cn.m4399.single.component.dialog.ConfirmDialog;
import cn.m4399.single.support.Checker;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.ResourceUtils;

/**
 * <pre>
 *     登录入口
 * </pre>
 */
public class LoginEntry {

    /**
     * 手动登录入口
     */
    public static void login(final Activity activity) {
        DeviceInfo core = DeviceInfo.getInstance();
        // Stored before the flow starts, so checkLoginRequired and SwitchAccountLogin can later
        // reach this activity through DeviceInfo.
        core.setActivity(activity);
        new OauthLogin().startLogin(activity);
    }

    public static void loginWithCallback(ResultCallback<Void> callback) {
        // SwitchAccountLogin stores the callback on DeviceInfo and uses the activity last stored
        // there by setActivity.
        new SwitchAccountLogin().login(callback);
    }

    public static void onActivityResult(Activity activity, int requestCode, Intent data) {
        ActivityResultRouter.handler.onActivityResult(activity, requestCode, data);
    }

    /**
     * 提示用户需要登录
     */
    public static void checkLoginRequired() {
        final Activity activity = DeviceInfo.getInstance().getActivity();
        // Nothing is shown unless Checker reports the stored activity as alive.
        if (Checker.isActivityAlive(activity)) {
            new ConfirmDialog(activity, new AbsDialog.DialogParams()
                    .title(ResourceUtils.stringId("m4399single_anti_aga_wap_title"))
                    .positive(ResourceUtils.stringId("m4399single_account_action_login_now"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Re-enters the manual login flow with the same activity,
                                    // which also stores it on DeviceInfo again.
                                    login(activity);
                                }
                            }),
                    ResourceUtils.stringId("m4399single_account_message_need_login")
            ).show();
        }
    }
}
