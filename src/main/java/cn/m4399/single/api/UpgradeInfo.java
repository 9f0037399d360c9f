/*
 * Carries the result of an upgrade check: a status code and message, whether the upgrade is
 * forced, and download details for both a full APK and a patch. The fields are protected and have
 * no setters here, so they are assigned by subclasses or same-package code, and this class only
 * exposes them through plain accessors. upgradeType selects which of the two download sets
 * applies, and the ready flags tell whether a file for either one is already prepared.
 */
package cn.m4399.single.api;

public class UpgradeInfo {
    public static final int UPGRADE_TYPE_APK = 0;
    public static final int UPGRADE_TYPE_PATCH = 1;
    public static final int STATUS_NEED_UPGRADE = 200;
    public static final int STATUS_UP_TO_DATE = 10501;
    public static final int STATUS_AUTO_CHECK_ONLY = 199;
    protected int code;
    protected String message;
    protected String upgradeMsgText;
    protected boolean compel;
    protected String apkVersionName;
    protected String apkVersionNameLabel;
    protected int apkVersionCode;
    protected String apkMd5;
    protected String apkSize;
    protected long apkSizeByte;
    protected String patchMd5;
    protected String patchSize;
    protected long patchSizeByte;
    protected String apkUrl;
    protected String patchUrl;
    protected String title;
    protected long dateline;
    protected int upgradeType;
    protected String patchFileName;
    protected String apkFileName;
    protected String apkFilePath;
    protected String tempFilePath;
    protected boolean apkFileReady;
    protected boolean patchFileReady;

    public String apkMd5() {
        return apkMd5;
    }

    public String apkSize() {
        return apkSize;
    }

    public long apkSizeByte() {
        return apkSizeByte;
    }

    /**
     * Picks the patch size only when upgradeType is UPGRADE_TYPE_PATCH; any other value, including
     * UPGRADE_TYPE_APK, falls back to the full APK size, widened from long to float.
     */
    public float upgradeSize() {
        return upgradeType == UPGRADE_TYPE_PATCH ? patchSizeByte : apkSizeByte;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public int apkVersionCode() {
        return apkVersionCode;
    }

    public String apkVersionName() {
        return apkVersionName;
    }

    public int code() {
        return code;
    }

    public long dateline() {
        return dateline;
    }

    /**
     * True when either the APK or the patch file is ready, whichever upgradeType is in use.
     */
    public boolean havePreparedFile() {
        return apkFileReady || patchFileReady;
    }

    public boolean isCompel() {
        return compel;
    }

    public String message() {
        return message;
    }

    public String patchMd5() {
        return patchMd5;
    }

    public String patchSize() {
        return patchSize;
    }

    public long patchSizeByte() {
        return patchSizeByte;
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String tempFilePath() {
        return tempFilePath;
    }

    public String upgradeMsg() {
        return upgradeMsgText;
    }

    public int upgradeType() {
        return upgradeType;
    }

}
