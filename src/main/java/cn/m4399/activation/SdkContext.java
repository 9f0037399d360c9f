/*
 * Shared activation state in a single instance from Holder, plus a builder for the device-info
 * JSON string that the requests send as their device param.
 */
package cn.m4399.activation;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;

public class SdkContext {
    public Context context;
    public Activity activity;
    public String gameKey;
    public boolean debug;
    /**
     * Set from the config response and used as the game id when the game-center detail screen is
     * opened.
     */
    public String gameBoxId;
    public boolean configLoaded = false;

    /**
     * Store URL from the config response, passed to the download dialog when the game-center
     * package is missing.
     */
    public String gameStoreUrl;

    /**
     * Builds a flat JSON object by string concatenation, with screen size, model, OS release, game
     * key, package name, IMSI, phone, device id, debug flag and network type. context must be set
     * first, since most fields are read through it.
     */
    public String buildDeviceInfoJson() {
        StringBuilder infoBuilder = new StringBuilder();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Pair<Integer, Integer> solution = new Pair<>(metrics.widthPixels, metrics.heightPixels);
        DeviceInfo.DeviceIdGenerator idGenerator = new DeviceInfo.DeviceIdGenerator(context);
        infoBuilder.append("{")
                .append("\"DEVICE_IDENTIFIER\":\"" + "" + "\",")
                .append("\"SCREEN_RESOLUTION\":\"" + solution.first + "*" + solution.second + "\",")
                .append("\"DEVICE_MODEL\":\"" + Build.MODEL + "\",")
                .append("\"DEVICE_MODEL_VERSION\":\"" + "" + "\",")
                .append("\"SYSTEM_VERSION\":\"" + Build.VERSION.RELEASE + "\",")
                .append("\"PLATFORM_TYPE\":\"" + "Android" + "\",")
                .append("\"SDK_VERSION\":\"" + "1.2.0" + "\",")
                .append("\"GAME_KEY\":\"" + gameKey + "\",")
                .append("\"CANAL_IDENTIFIER\":\"" + "" + "\",")
                .append("\"SERVER_SERIAL\":\"" + "" + "\",")
                .append("\"GAME_VERSION\":\"" + "" + "\",")
                .append("\"BID\":\"" + context.getPackageName() + "\",")
                .append("\"IMSI\":\"" + ActivationChecker.SdkUtils.getSubscriberId(context) + "\",")
                .append("\"PHONE\":\"" + ActivationChecker.SdkUtils.getPhoneNumber(context) + "\",")
                .append("\"UDID\":\"" + idGenerator.getDeviceId() + "\",")
                .append("\"DEBUG\":\"" + debug + "\"");
        // NETWORK_TYPE is appended last, after the comma-free DEBUG entry, so the leading comma
        // here keeps the object valid.
        infoBuilder.append("," + "\"NETWORK_TYPE\":\"" + ActivationChecker.SdkUtils.getNetworkType(context) + "\"");
        infoBuilder.append("}");
        return infoBuilder.toString();
    }

    /**
     * The instance is created once when Holder is first used, and every part of the flow reads and
     * writes this same object.
     */
    public static class Holder {
        public static final SdkContext instance = new SdkContext();
    }
}
