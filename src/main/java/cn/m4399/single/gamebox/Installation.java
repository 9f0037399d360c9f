/*
 * Tracks getting a game box APK onto the device. startDownload starts a download of the configured
 * URL and records its id with a running status. DownloadReceiver, on each completion broadcast,
 * queries DownloadManager for that id and stores the status it reports. getState combines that
 * status, the presence of the APK file and whether the game center is installed into a State, and
 * installApk hands the file to the package installer. The status and id are static and live only
 * as long as the process.
 */
package cn.m4399.single.gamebox;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import cn.m4399.single.DigestUtils;
import cn.m4399.single.WebDownloader;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.App;
import cn.m4399.single.support.Checker;
import cn.m4399.single.support.Sdk;

import java.io.File;

public class Installation {
    /**
     * UI-level states derived by getState; the enum order mirrors the flow from not started to
     * installed.
     */
    public enum State {
        ToTriggered,
        Downloading,
        Ready,
        Installed
    }

    /**
     * Holds a DownloadManager STATUS_* value; 0 until a download starts, which getState maps to
     * ToTriggered.
     */
    private static int state;
    /**
     * Id returned by the download call, used by DownloadReceiver to query that one download.
     */
    private static long downloadId;

    public static void startDownload() {
        DeviceInfo deviceInfo = getAccountManager();
        String downloadUrl = deviceInfo.getGameBox().apkDownloadUrl;
        state = DownloadManager.STATUS_RUNNING;
        downloadId = new WebDownloader().download(downloadUrl, true);
    }

    private static File getApkFile() {
        DeviceInfo deviceInfo = getAccountManager();
        String downloadUrl = deviceInfo.getGameBox().apkDownloadUrl;
        String apkName = downloadUrl.substring(downloadUrl.lastIndexOf('/'));
        apkName = DigestUtils.md5(apkName) + ".apk";
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + apkName);
    }

    /**
     * Checks run in priority order, so an installed game center wins even during a download. A
     * successful status whose file was deleted, or a failed status, falls through to ToTriggered.
     */
    public static State getState() {
        if (Checker.isGameCenterInstalled()) {
            return State.Installed;
        } else if (state == DownloadManager.STATUS_SUCCESSFUL && getApkFile().exists()) {
            return State.Ready;
        } else if (state == DownloadManager.STATUS_RUNNING) {
            return State.Downloading;
        }
        return State.ToTriggered;
    }

    static void installApk() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Needed because the installer is started from the application context rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = getApkFile();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(
                    Sdk.getAppContext(), App.getCurrentPackageInfo().packageName + ".single.FileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        Sdk.getAppContext().startActivity(intent);
    }

    private static DeviceInfo getAccountManager() {
        return DeviceInfo.getInstance();
    }

    public static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                DownloadManager.Query query = new DownloadManager.Query();
                // Every completion broadcast triggers a query, but only for the download id stored
                // by startDownload.
                query.setFilterById(downloadId);
                if (downloadManager != null) {
                    Cursor c = downloadManager.query(query);
                    // If the row no longer exists, the previous state is kept.
                    if (c.moveToFirst()) {
                        state = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    }
                    c.close();
                }
            }
        }
    }
}
