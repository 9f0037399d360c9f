package cn.m4399.single.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * App utils.
 *
 */
@SuppressWarnings("unused")
public class App {

    /**
     * Get app info from system.
     *
     * @param packageName The app's package name.
     * @return The app's info in system, or {@code null} if not found.
     */
    public static ApplicationInfo getAppInfo(String packageName) {
        // A package that isn't installed is logged and yields null instead of an exception;
        // Checker.isPackageInstalled relies on that null.
        ApplicationInfo info = null;
        try {
            info = Sdk.getAppContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package '%s' not found, %s", packageName, e.getMessage());
        }
        return info;
    }

    /**
     * Get package info from system.
     * <p>
     * The {@link PackageInfo} offers info to package like package-name, version-name..
     *
     * @param packageName The app's package name.
     * @return The app's package in system, or {@code null} if not found.
     */
    public static PackageInfo getPackageInfo(String packageName) {
        // Same contract as getAppInfo: a missing package is logged and returns null.
        PackageInfo pckInfo = null;
        try {
            pckInfo = Sdk.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package '%s' not found, %s", packageName, e.getMessage());
        }
        return pckInfo;
    }

    /**
     * Get the package info of current app.
     *
     * @return {@link PackageInfo} of current app.
     */
    public static PackageInfo getCurrentPackageInfo() {
        return getPackageInfo(Sdk.getAppContext().getPackageName());
    }

    /**
     * Get the version name of current app.
     *
     * @return The version name.
     */
    public static String getVersionName() {
        // Returns an empty string when the package info is missing or the lookup throws, so
        // callers never see the exception.
        try {
            PackageInfo packageInfo = getCurrentPackageInfo();
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        } catch (Exception e) {
            Logger.error("Get app version failed: %s", e.getMessage());
        }
        return "";
    }

    /**
     * Get the version code of current app.
     *
     * @return The version code.
     */
    public static long getVersionCode() {
        try {
            PackageInfo packageInfo = getCurrentPackageInfo();
            if (packageInfo != null) {
                // getLongVersionCode exists only from API 28 (P); older systems expose just the
                // int versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return packageInfo.getLongVersionCode();
                } else {
                    return packageInfo.versionCode;
                }
            }
        } catch (Exception e) {
            Logger.error("Get app version failed: %s", e.getMessage());
        }
        // -1 means the version code could not be read.
        return -1;
    }

    /**
     * Install an apk.
     *
     * @param apkFile The file path of apk file.
     * @return true if success, and false otherwise.
     */
    public static boolean installApk(String apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(apkFile);
        Context ctx = Sdk.getAppContext();
        Logger.logError("Target apk path: %s, file exists? %s, host name: %s", apkFile,
                file.exists(), ctx.getApplicationInfo().packageName);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match the provider the host declares: the host package name
                // plus ".single.FileProvider".
                Uri uri = FileProvider.getUriForFile(ctx,
                        ctx.getApplicationInfo().packageName + ".single.FileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
            }
            // Any failure here, including a missing provider or no activity to handle the intent,
            // is logged and reported as false.
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Install apk failed: %s, app package: %s, app targetSdkVersion: %s," +
                            " system version: %s", e.getMessage(), apkFile,
                    ctx.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT);
        }
        return false;
    }

    /**
     * Get current app info.
     *
     * @return The info of app.
     */
    public static ApplicationInfo getCurrentAppInfo() {
        return Sdk.getAppContext().getApplicationInfo();
    }

    /**
     * Exit the app. This will terminate the host process totally.
     *
     * @param ctx Current {@link Activity}.
     */
    public static void exitApp(Activity ctx) {
        // A null or already finishing activity is not finished again; the process is killed either
        // way.
        if (Checker.isActivityAlive(ctx)) {
            ctx.finish();
        }

        try {
            // The whole process ends here, so the caller's code after exitApp does not run.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum APP_STATE {
        ACTIVE,
        SLEEP
    }


    /**
     * ACTIVE only when this app's process is foreground, visible or perceptible; a null manager or
     * no matching process gives SLEEP.
     */
    public static APP_STATE getAppState() {
        APP_STATE state = APP_STATE.SLEEP;
        ActivityManager manager =
                (ActivityManager) Sdk.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // 0 matches none of the checked importance levels, so a process that isn't found stays
        // SLEEP.
        int procState = 0;
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : manager.getRunningAppProcesses()) {
                // Only the process named after the package is considered, which is the app's
                // default main process.
                if (appProcess.processName.equals(Sdk.getAppContext().getPackageName())) {
                    procState = appProcess.importance;
                    break;
                }
            }
        }
        // Foreground, visible or perceptible processes count as active
        if (procState == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || procState == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                || procState == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
            state = APP_STATE.ACTIVE;
        }
        return state;
    }
}
