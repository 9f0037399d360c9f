/*
 * Finds and starts the game box app by its package name: getLaunchIntent asks the package manager
 * for that package's entry intent, and launch starts a given intent from an Activity, turning any
 * failure to start into a toast.
 */
package cn.m4399.single.gamebox;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.Sdk;
import cn.m4399.single.support.Toaster;

public class GameBoxLauncher {
    static final String PACKAGE = "com.m4399.gamecenter";

    /**
     * The game box's launch intent, or null when it is not installed.
     */
    public static Intent getLaunchIntent() {
        return Sdk.getAppContext().getPackageManager().getLaunchIntentForPackage(PACKAGE);
    }

    public static void launch(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toaster.show(ResourceUtils.getString("m4399single_box_main_failure_start"));
        }
    }
}
