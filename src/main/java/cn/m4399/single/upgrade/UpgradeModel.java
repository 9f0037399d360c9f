/*
 * Holds one upgrade offer parsed from the check response, plus the local file state for
 * downloading it. parse fills the offer fields, isSuccess accepts only a JSON code of 200 with a
 * non-empty result, and the chained setters add code, message and source details. prepare must run
 * next: it records the download directory, chooses between a full APK and a patch, and sets the
 * ready flags and tempFilePath that later download, verify and install calls read. A .meta file in
 * that directory remembers the expected digest, so stale files are discarded when the offer
 * changes.
 */
package cn.m4399.single.upgrade;

import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.single.DigestUtils;
import cn.m4399.single.FileUtil;
import cn.m4399.single.api.UpgradeInfo;
import cn.m4399.single.support.JsonValidator;
import cn.m4399.single.support.Sdk;
import cn.m4399.single.support.network.ApiResult;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends UpgradeInfo implements ApiResult {
    private String id;
    private String packageName;
    private String sourceDir;
    private String sourceMd5;
    private String downloadDir;

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    /**
     * A local APK counts as valid only if it exists, parses as an archive, has the offered version
     * code and matches apkMd5.
     */
    boolean isValidApk(String path) {
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            return false;
        }
        PackageInfo pinfo = Sdk.getAppContext().getPackageManager().getPackageArchiveInfo(path, 0);
        return pinfo != null && pinfo.versionCode == apkVersionCode
                && DigestUtils.verifyFileMd5(apkFile.getAbsolutePath(), apkMd5);
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    String getSourceDir() {
        return sourceDir;
    }

    public boolean isPatchUpgrade() {
        return upgradeType == UPGRADE_TYPE_PATCH;
    }

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // The code argument is not used; success is judged from the JSON body alone.
        return new JsonValidator().requireValue(200, "code").requireNonEmpty("result")
                .validate(result);
    }

    @Override
    public void parse(JSONObject result) {
        // --------------------公共部分--------------------
        id = result.optString("id");
        apkVersionName = result.optString("version");
        apkVersionCode = result.optInt("versioncode");
        // dateline arrives in seconds and is stored in milliseconds, as Date expects.
        dateline = result.optLong("dateline") * 1000L;
        // A missing is_compel defaults to "1", so an absent flag means compulsory.
        compel = "1".equals(result.optString("is_compel", "1"));
        upgradeMsgText = result.optString("applog");

        // ------------------完整升级独有-------------------
        packageName = result.optString("packag");
        apkMd5 = result.optString("md5_file");
        apkSize = result.optString("size");
        apkSizeByte = result.optLong("size_byte");
        apkUrl = result.optString("downurl");

        // ------------------增量升级独有-------------------
        patchUrl = result.optString("patch");
        patchSize = result.optString("patchSize");
        patchSizeByte = result.optLong("patchSizeByte");
        patchMd5 = result.optString("patchMd5");
    }

    @NonNull
    @Override
    public String toString() {
        return "UpgradeModel{"
                + "code=" + code
                + ", message='" + message + '\''
                + ", id='" + id + '\''
                + ", dateline=" + dateline
                + ", upgradeMsg='" + upgradeMsgText + '\''
                + ", isCompel=" + compel
                + ", apkPackage='" + packageName + '\''
                + ", versionName='" + apkVersionName + '\''
                + ", versionCode=" + apkVersionCode
                + ", apkMd5='" + apkMd5 + '\''
                + ", apkSize=" + apkSize
                + ", apkSizeByte=" + apkSizeByte
                + ", apkUrl='" + apkUrl + '\''
                + ", patchMd5='" + patchMd5 + '\''
                + ", patchUrl='" + patchUrl + '\''
                + ", patchSize=" + patchSize
                + ", sourceDir='" + sourceDir + '\''
                + ", sourceMd5='" + sourceMd5 + '\''
                + ", downloadDir='" + downloadDir + '\''
                + ", haveLocalApk=" + apkFileReady
                + ", haveLocalPatch=" + patchFileReady
                + ", tempFilePath='" + tempFilePath + '\''
                + ", upgradeType=" + upgradeType
                + '}';
    }

    void prepare(String targetDir) {
        downloadDir = targetDir;
        // For target dir D and package P the files are D/P.apk and D/P.apk.patch. The patch path
        // minus ".patch" is the APK path TaskMerge writes.
        String expectApkPath = targetDir + File.separator + packageName + ".apk";
        String expectPatchPath = targetDir + File.separator + packageName + ".apk" + ".patch";

        // A verified APK already on disk is used even when a patch is offered.
        apkFileReady = isValidApk(expectApkPath);
        if (apkFileReady) { //本地已下载的Apk存在且有效
            upgradeType = UPGRADE_TYPE_APK;
            tempFilePath = expectApkPath;
        } else { //没有同版本的Apk文件，检查Patch文件
            String metaInfo = FileUtil.readString(getMetaPath());
            // A patch is chosen whenever the offer has a patch URL. Any APK at the expected path
            // was already found invalid here, so it is removed.
            if (!TextUtils.isEmpty(patchUrl)) {
                upgradeType = UPGRADE_TYPE_PATCH;
                patchFileReady = DigestUtils.verifyFileMd5(expectPatchPath, patchMd5);
                FileUtil.delete(expectApkPath);
                tempFilePath = expectPatchPath;
                // The meta file holds the digest of the last expected download. If it differs, the
                // file on disk belongs to another offer, so it is deleted and the new digest is
                // recorded.
                if (!patchMd5.equals(metaInfo)) {
                    FileUtil.delete(expectPatchPath);
                    patchFileReady = false;
                    FileUtil.writeString(getMetaPath(), patchMd5);
                }
            } else {
                upgradeType = UPGRADE_TYPE_APK;
                FileUtil.delete(expectPatchPath);
                tempFilePath = expectApkPath;
                // Same rule for a full download, keyed on apkMd5.
                if (!apkMd5.equals(metaInfo)) {
                    FileUtil.delete(expectApkPath);
                    FileUtil.writeString(getMetaPath(), apkMd5);
                }
            }
        }
    }

    /**
     * Built from downloadDir, so it is meaningful only after prepare has set it.
     */
    String getMetaPath() {
        return downloadDir + File.separator + packageName + ".meta";
    }

    /**
     * Marks the file of the current upgrade type as present and verified.
     */
    void markDownloaded() {
        if (upgradeType == UPGRADE_TYPE_PATCH) {
            patchFileReady = true;
        } else {
            apkFileReady = true;
        }
    }

    /**
     * Checks the digest of the downloaded file for the current upgrade type.
     */
    void verifyDownloaded() {
        if (upgradeType == UPGRADE_TYPE_PATCH) {
            patchFileReady = DigestUtils.verifyFileMd5(tempFilePath, patchMd5);
        } else {
            apkFileReady = DigestUtils.verifyFileMd5(tempFilePath, apkMd5);
        }
    }

    /**
     * Points at the expected APK and marks it ready without checking its digest.
     */
    void useLocalApk() {
        apkFileReady = true;
        tempFilePath = downloadDir + File.separator + packageName + ".apk";
    }

    boolean haveLocalPatch() {
        return patchFileReady;
    }

    boolean haveLocalApk() {
        return apkFileReady;
    }
}
