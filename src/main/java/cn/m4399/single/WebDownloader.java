/*
 * Starts file downloads for a WebView or a direct call, preferring the system DownloadManager and
 * falling back to opening the URL in a browser. download checks for a usable public Downloads
 * directory; when there is one, downloadWithManager enqueues a request and shows a toast, and
 * otherwise, or on a failure inside its try, the URL goes to an ACTION_VIEW intent. The Context is
 * fetched from ContextHolder on each use. The return value is the DownloadManager id, or -1 when
 * the browser was used.
 */
package cn.m4399.single;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import cn.m4399.single.support.ContextHolder;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.Toaster;

import java.io.File;

/**
 * Web Downloader.
 */
public class WebDownloader implements DownloadListener {

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // WebView downloads are never treated as apk packages.
        download(url, false);
    }

    /**
     * Download the url. If there is no download directory, intent the browser to open it.
     *
     * @param url The download url.
     * @param apk Whether the file is saved as an apk package.
     */
    public long download(String url, boolean apk) {
        if (getDownloadDirectory() == null)
            return openInBrowser(url);
        else
            return downloadWithManager(url, apk);
    }

    private long downloadWithManager(String url, boolean apk) {
        long downloadRef = -1;
        DownloadManager downloadManager =
                (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // Encapsulate a DownloadManager request object.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The name keeps the leading slash from lastIndexOf; for an apk it is replaced by the MD5
        // of that string plus ".apk", so "/game.apk" becomes its hash followed by .apk.
        String fileName = url.substring(url.lastIndexOf('/'));
        if (apk) {
            fileName = DigestUtils.md5(fileName) + ".apk";

            // Only apk downloads get a title; the others use DownloadManager's default.
            request.setTitle(ResourceUtils.text("m4399single_box_msg_downloading_app"));
        }
        // Files land in the public Downloads directory, the same one getDownloadDirectory checks.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        request.setDescription(ResourceUtils.text("m4399single_box_toast_download_dir"));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // May throw exception.
        try {
            // May be `null`.
            if (null != downloadManager) {
                downloadRef = downloadManager.enqueue(request);
                if (apk) {
                    Toaster.show(ResourceUtils.string("m4399single_box_msg_downloading_app"));
                } else {
                    Toaster.show(ResourceUtils.string("m4399single_box_notification_msg_downloading"));
                }
            } else {
                // If the DownloadManager is unavailable, just open it in browser.
                downloadRef = openInBrowser(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debugObject("Downloading by DownloadManager failed, use system intent instead");
            // A failed enqueue falls back to the browser and returns -1, so no download id is
            // available in that case.
            downloadRef = openInBrowser(url);
        }

        return downloadRef;
    }

    /**
     * Get the download directory.
     *
     * @return null if failed, else the directory.
     */
    private File getDownloadDirectory() {
        // Requires mounted external storage; a missing Downloads folder is created, and null is
        // returned if that fails.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            if (!downloadDirectory.exists() && !downloadDirectory.mkdirs()) {
                return null;
            }
            return downloadDirectory;
        }
        return null;
    }

    private long openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getContext().startActivity(intent);
        // -1 marks that no DownloadManager id exists for this download.
        return -1;
    }

    private Context getContext() {
        return ContextHolder.get();
    }
}
