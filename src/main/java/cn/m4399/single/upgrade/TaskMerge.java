/*
 * Rebuilds a full APK from the installed one and a downloaded patch on a background thread, using
 * the native applyPatch, then launches the installer. It reports step 4 before the merge and step
 * 5 after a successful one to the ProgressListener, which the dialog uses to relabel its button.
 * Failures go to onFinished and remove the partial output.
 */
package cn.m4399.single.upgrade;

import android.os.AsyncTask;

import cn.m4399.single.FileUtil;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.App;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ProgressListener;
import cn.m4399.single.support.ResourceUtils;

class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {
    ProgressListener<Void> listener;
    private String outputPath;

    public TaskMerge(ProgressListener<Void> listener) {
        this.listener = listener;
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        // Callers pass the old APK path first and the patch path second; both must exist or the
        // task fails with code 1.
        String oldFile = params[0];
        String patchFile = params[1];
        if (!FileUtil.exists(oldFile) || !FileUtil.exists(patchFile)) {
            return new AlResult<>(1, false, ResourceUtils.stringId("m4399single_upd_error_file_access"));
        }
        // The output path is the patch path with every ".patch" removed, so dir/pkg.apk.patch
        // becomes dir/pkg.apk. Any older file there is deleted and a fresh empty one is created.
        outputPath = patchFile.replace(".patch", "");
        FileUtil.delete(outputPath);
        if (!FileUtil.createFile(outputPath)) {
            return new AlResult<>(1, false, ResourceUtils.stringId("m4399single_upd_error_merge_io"));
        }
        FileUtil.makeAccessible(outputPath);

        Logger.debug("%s, %s, %s", oldFile, patchFile, outputPath);
        if (applyPatch(oldFile, patchFile, outputPath) == 0) {
            return AlResult.OK;
        }
        return new AlResult<>(2, false, ResourceUtils.stringId("m4399single_upd_error_merge_xdelta3"));
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onProgress(4L);
        }
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (listener != null) {
            if (result.isSuccess()) {
                listener.onProgress(5L);
                // After a successful launch no onFinished is sent; it is called here only if the
                // installer could not be started.
                if (!App.installApk(outputPath)) {
                    listener.onFinished(3, ResourceUtils.string(
                            "m4399single_upd_error_launch_apk_installer"), null);
                }
            } else {
                listener.onFinished(result.getCode(), result.getMessage(), null);
                FileUtil.delete(outputPath);
            }
        } else {
            Logger.debugObject("Patch merge finished, bug progress listener is null");
        }
    }

    /**
     * Implemented natively. A return of 0 is treated as success, and anything else as a merge
     * failure with code 2.
     */
    public native static int applyPatch(String oldFile, String patchFile, String outputFile);
}
