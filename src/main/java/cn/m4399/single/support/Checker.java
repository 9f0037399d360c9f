/*
 * Answers yes-or-no questions about the running environment through the application context held
 * by Sdk. It reports whether a package is installed (App.getAppInfo returns non-null), whether an
 * intent or action resolves, whether the active network is available, whether an activity is still
 * alive, and whether runtime permissions are granted. No method keeps state, so the only ordering
 * need is that Sdk is initialised first.
 */
package cn.m4399.single.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

@SuppressWarnings("WeakerAccess, unused")
public class Checker {

    private static boolean isPackageInstalled(String packageName) {
        return App.getAppInfo(packageName) != null;
    }

    public static boolean isGameCenterInstalled() {
        return isPackageInstalled("com.m4399.gamecenter");
    }

    public static boolean isNetworkAvailable() {
        boolean available = false;
        ConnectivityManager manager =
                (ConnectivityManager) Sdk.getAppContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (null != manager) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (null != info && info.isAvailable()) {
                available = true;
            }
        }
        return available;
    }

    public static boolean isWeChatInstalled() {
        return isPackageInstalled("com.tencent.mm");
    }

    public static boolean canResolveIntent(Intent intent) {
        return intent.resolveActivity(Sdk.getAppContext().getPackageManager()) != null;
    }

    public static boolean canResolveAction(String action, String packageName) {
        // A null or empty action is rejected without building an Intent. The package name limits
        // resolution to that one app.
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.setPackage(packageName);
            return canResolveIntent(intent);
        }
        return false;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Unlike isActivityAlive, any non-Activity context, including the application context, counts
     * as not alive.
     */
    public static boolean isContextAlive(Context ctx) {
        return ctx instanceof Activity && !((Activity) ctx).isFinishing();
    }

    static boolean hasPermissions(String... permissions) {
        // Below Android M the loop is skipped and the answer is true. An empty argument list also
        // gives true, and any single denied permission gives false.
        if (isRuntimePermissionSupported()) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(Sdk.getAppContext(), permission)
                        == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
