/*
 * Runs a CheckUpgradeTask and acts only when it finishes. If the code is STATUS_NEED_UPGRADE, info
 * is non-null and the activity held by DeviceInfo is still alive, it shows an UpgradeDialog for
 * that info. Every other outcome, including a dead or missing activity, is only written to the
 * debug log with its code and message. onStart does nothing.
 */
package cn.m4399.single.upgrade;

import android.app.Activity;

import cn.m4399.single.api.UpgradeInfo;
import cn.m4399.single.api.UpgradeProgress;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.Checker;
import cn.m4399.single.support.Logger;

/**
 * Checks for an upgrade in the background and shows the upgrade dialog when one exists.
 */
public class UpgradeChecker {

    public static void check() {
        new CheckUpgradeTask(new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(int code, String message, UpgradeInfo info) {
                Activity activity = DeviceInfo.getInstance().getActivity();
                if (code == UpgradeInfo.STATUS_NEED_UPGRADE && info != null
                        && Checker.isActivityAlive(activity)) {
                    // The cast requires the task to report its info as an UpgradeModel; any other
                    // UpgradeInfo subtype would throw ClassCastException here.
                    new UpgradeDialog(activity, (UpgradeModel) info).show();
                } else {
                    Logger.debug("Upgrade check finished: %s, %s", code, message);
                }
            }
        }).execute();
    }
}
