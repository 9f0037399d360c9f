/*
 * Validates the host app's setup before SDK initialization and throws ExceptionInInitializerError
 * at the first requirement that fails. check runs the steps in a fixed order: a debug warning, the
 * SingleFileProvider registration, the REQUEST_INSTALL_PACKAGES permission, then the other
 * required permissions. Both permission checks read the manifest's requested permissions through
 * requestedPermissions, so a failed lookup there makes them throw.
 */
package cn.m4399.single.initialize;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Process;
import android.widget.Toast;

import cn.m4399.single.api.SingleFileProvider;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Check the env for init SDK, and check the debuggable.
 */
class EnvChecker {
    /**
     * Fully qualified class name, compared against the name of each registered provider.
     */
    private static final String fileProviderName = SingleFileProvider.class.getName();
    /**
     * Every entry must appear among the manifest's requested permissions, or checkPermissions
     * throws.
     */
    private static final String[] requiredPermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"};

    /**
     * Only warns, by logging a fatal-level message and showing a long toast; it never stops
     * initialization.
     */
    private void warnIfDebug(final Activity activity, boolean debuggable) {
        if (!debuggable) {
            return;
        }

        final String message = DeviceInfo.SDK_NAME +
                ": WARNING, please disable debug flag when App released";
        Logger.fatal(message);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void checkPermissions(Context context) {
        List<String> required = Arrays.asList(requiredPermissions);

        // containsAll ignores order and extra entries, so the manifest may request more
        // permissions than these.
        if (requestedPermissions(context).containsAll(required)) {
            return;
        }
        throw new ExceptionInInitializerError(DeviceInfo.SDK_NAME +
                ": All these permissions must be registered in AndroidManifest \n" +
                Arrays.toString(requiredPermissions));
    }

    /**
     * Returns the manifest's requested permissions, or an empty list if the package lookup fails;
     * an empty list makes both callers throw.
     */
    private List<String> requestedPermissions(Context context) {
        List<String> requested = new ArrayList<>();
        try {
            requested = Arrays.asList(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return requested;
    }

    /**
     * Each later step throws on failure, which skips the steps after it; the debug warning runs
     * before any step that can throw.
     */
    void check(final Activity activity, boolean debuggable) {
        warnIfDebug(activity, debuggable);

        checkFileProvider(activity);

        checkInstallPermission(activity);

        checkPermissions(activity);
    }

    private void checkInstallPermission(Context context) {
        boolean registered = requestedPermissions(context)
                .contains(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        if (!registered) {
            String error = "Permission '" + Manifest.permission.REQUEST_INSTALL_PACKAGES +
                    "' not registered in AndroidManifest.xml may cause compatibility issue on " +
                    "Android 8.0+";
            throw new ExceptionInInitializerError(error);
        }
    }

    /**
     * Passes only when one provider has both the SingleFileProvider class name and the authority
     * packageName + ".single.FileProvider". For package "a.b" that authority is
     * "a.b.single.FileProvider". A provider with the matching class but another authority does not
     * count.
     */
    private void checkFileProvider(Context context) {
        String packageName = context.getPackageName();
        String authority = packageName + ".single.FileProvider";
        PackageManager pm = context.getPackageManager();
        // Lists the providers declared by this package for the current process's uid.
        List<ProviderInfo> infos = pm.queryContentProviders(packageName, Process.myUid(), 0);
        for (ProviderInfo info : infos) {
            if (fileProviderName.equals(info.name)) {
                if (authority.equals(info.authority)) {
                    return;
                }
            }
        }

        throw new ExceptionInInitializerError(DeviceInfo.SDK_NAME + ": Unexpected "
                + fileProviderName
                + ", check its existence and its authority matched with '"
                + packageName + ".single.FileProvider'"
        );
    }
}
