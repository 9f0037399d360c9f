/*
 * Checks on a background thread whether the offer service has a newer build of the running app. It
 * finds the installed APK, hashes it, picks a download directory, and posts the device, version
 * code and hash to the upgrade endpoint. doInBackground runs getSourceDir, chooseWorkDir and
 * checkUpgrade in that order. On success, the parsed UpgradeModel gets the source path and digest,
 * and prepare gets the work directory so it can inspect files already there. onPreExecute and
 * onPostExecute wrap the work in the caller's UpgradeProgress callbacks, with onFinished receiving
 * the result's code, message and model on the UI thread.
 */
package cn.m4399.single.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.single.DigestUtils;
import cn.m4399.single.FileUtil;
import cn.m4399.single.api.UpgradeInfo;
import cn.m4399.single.api.UpgradeProgress;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.App;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.Sdk;
import cn.m4399.single.support.network.HttpClient;

import java.io.File;
import java.util.HashMap;

class CheckUpgradeTask extends AsyncTask<Void, Void, AlResult<UpgradeModel>> {
    private final UpgradeProgress<UpgradeInfo> progress;

    CheckUpgradeTask(UpgradeProgress<UpgradeInfo> progress) {
        this.progress = progress;
    }

    @Override
    protected AlResult<UpgradeModel> doInBackground(Void... params) {
        String sourcePath = getSourceDir();
        // Without the installed APK path there is nothing to hash, so the check stops with code 3
        // before any network request.
        if (sourcePath == null) {
            return new AlResult<>(3, false, ResourceUtils.stringId("m4399single_upd_check_source_error"));
        }

        String workPath = chooseWorkDir();
        // This file digest is sent as md5File and stored on the model as sourceMd5.
        String md5 = DigestUtils.computeFileMd5(new File(sourcePath));
        return checkUpgrade(sourcePath, md5, workPath);
    }

    private String getSourceDir() {
        ApplicationInfo app = App.getCurrentAppInfo();
        return app != null ? app.sourceDir : null;
    }

    /**
     * Prefers a folder under the app's external files directory when storage is mounted and has
     * roughly more than 100 MB free. Otherwise it falls back to the cache directory.
     */
    private String chooseWorkDir() {
        Context context = Sdk.getAppContext();
        //Check external storage
        String workDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //获取外置存储
            File file = context.getExternalFilesDir(null);
            if (file != null && file.exists()) {
                StatFs statFs = new StatFs(file.getPath());
                //获取可用空间
                int size = statFs.getAvailableBlocks() >> 10;
                //获取每块的大小
                int blockSize = statFs.getBlockSize() >> 10;
                // Both values were shifted right by 10, so the product is about free bytes divided
                // by 2^20, i.e. megabytes. For example, 30,000 free blocks of 4,096 bytes give 29
                // * 4 = 116, which passes the > 100 test.
                if (size * blockSize > 100) {
                    //获取外置存储目录
                    workDir = file.getAbsolutePath() + File.separator + "m4399SDK";
                }
            }
        }

        //Check internal storage
        if (workDir == null) {
            // Only this internal fallback is created and made accessible here; the external path
            // is returned as built.
            workDir = context.getCacheDir().getAbsolutePath() + File.separator + "m4399SDK";
            FileUtil.createDir(workDir);
            FileUtil.makeAccessible(workDir);
        }
        return workDir;
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }

    @Override
    protected void onPostExecute(AlResult<UpgradeModel> checkResult) {
        // On success the model handed on is the fully prepared one. On a failed request it is a
        // bare model holding only the code and message.
        progress.onFinished(checkResult.getCode(), checkResult.getMessage(), checkResult.getData());
    }

    private AlResult<UpgradeModel> checkUpgrade(String sourcePath, String sourceMd5,
                                                String workPath) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", DeviceInfo.getInstance().getDevice());
        params.put("versioncode", String.valueOf(App.getVersionCode()));
        params.put("md5File", sourceMd5);
        AlResult<?> result = HttpClient.create()
                .url("https://m.4399api.com/openapiv2/check-upgrade.html")
                .params(params)
                .model(UpgradeModel.class)
                .build()
                .execute();

        if (!result.isSuccess()) {
            // On failure a fresh model carries the result's code and message. prepare is not run,
            // so no local file state is set on it.
            return new AlResult<UpgradeModel>(result, new UpgradeModel().setCode(result
                    .getCode()).setMessage(result.getMessage()));
        } else {
            // The client was told to build an UpgradeModel, which is why this cast holds on
            // success.
            UpgradeModel parsedResult = (UpgradeModel) result.getData();
            parsedResult.setCode(result.getCode())
                    .setMessage(result.getMessage())
                    .setSourceDir(sourcePath)  //本次Check的文件在App安装时的路径
                    .setSourceMd5(sourceMd5)  //本次Check的文件MD5
                    .prepare(workPath);
            return new AlResult<>(result, parsedResult);
        }
    }
}
