/*
 * Runs the two steps of an upgrade against an UpgradeModel. download fetches either the patch or
 * the full APK, chosen by isPatchUpgrade, into the model's temp file path. install either launches
 * the installer on a local APK or first merges a downloaded patch with the source dir into that
 * same path. Both report through a ProgressListener that wraps the caller's, so they can update
 * the model (markDownloaded, verifyDownloaded, useLocalApk) before passing each event on.
 */
package cn.m4399.single.upgrade;

import cn.m4399.single.FileDownloadTask;
import cn.m4399.single.support.App;
import cn.m4399.single.support.ProgressListener;
import cn.m4399.single.support.ResourceUtils;

/**
 * Downloads the file an upgrade offers (full APK or patch) and installs it, merging a patch first.
 */
class Upgrader {
    /**
     * Static and shared by every model, so only one download runs at a time; it is set before the
     * task starts and cleared in onFinished whatever the state.
     */
    private static boolean downloading;

    static void download(final UpgradeModel model, final ProgressListener<Void> listener) {
        // A second call while a download is running returns at once and never calls its listener,
        // so a caller must not wait on it.
        if (downloading) {
            return;
        }
        downloading = true;
        // Read once, so the URL and the digest passed to the task always belong to the same file.
        boolean patch = model.isPatchUpgrade();
        new FileDownloadTask(new ProgressListener<Void>() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onProgress(long... values) {
                listener.onProgress(values);
            }

            @Override
            public void onFinished(int state, String message, Void data) {
                downloading = false;
                // A finished transfer was checked against the digest by the task; a file that was
                // already complete was not.
                if (state == 0) {
                    model.markDownloaded();
                } else if (state == -1) {
                    model.verifyDownloaded();
                }
                listener.onFinished(state, message, null);
            }
        }).execute(patch ? model.patchUrl() : model.apkUrl(), model.tempFilePath(),
                patch ? model.patchMd5() : model.apkMd5());
    }

    /**
     * onStart is always reported first. The outcome is then one of: a progress value of 5 when
     * installApk returns true, onFinished with state 3 when it returns false, or onFinished with
     * state 1 when neither an APK nor a patch is on disk.
     */
    static void install(final UpgradeModel model, final ProgressListener<Void> listener) {
        listener.onStart();
        // A local APK wins over a patch, so once a merge has called useLocalApk a later install
        // goes straight to the installer.
        if (model.haveLocalApk()) {
            if (App.installApk(model.tempFilePath())) {
                listener.onProgress(5L);
            } else {
                listener.onFinished(3, ResourceUtils.string("m4399single_upd_error_launch_apk_installer"), null);
            }
        } else if (model.isPatchUpgrade() && model.haveLocalPatch()) {
            // The merge writes to tempFilePath, the same path the APK branch installs from.
            new TaskMerge(new ProgressListener<Void>() {
                @Override
                public void onStart() {
                    listener.onStart();
                }

                @Override
                public void onProgress(long... values) {
                    // Only a first progress value of 5 switches the model to the local APK; every
                    // value is still passed on unchanged.
                    if (values[0] == 5L) {
                        model.useLocalApk();
                    }
                    listener.onProgress(values);
                }

                @Override
                public void onFinished(int state, String message, Void data) {
                    listener.onFinished(state, message, null);
                }
            }).execute(model.getSourceDir(), model.tempFilePath());
        } else {
            listener.onFinished(1, ResourceUtils.string("m4399single_upd_error_no_file"), null);
        }
    }
}
