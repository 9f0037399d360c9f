/*
 * Collects device and network identifiers from system services reached through Sdk's application
 * context. The telephony readers check READ_PHONE_STATE with Checker.hasPermissions, swallow any
 * Throwable and return an empty string rather than null. getDeviceId chains through
 * getWifiMacAddress and then the Android ID when the telephony id is missing or a placeholder.
 * getNetworkType classifies the active connection as Wi-Fi, a mobile generation or no network.
 */
package cn.m4399.single.support;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

@SuppressWarnings("All")
public class DeviceInfo {

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        return Settings.Secure.getString(Sdk.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Get subscriber id.
     * <p>
     * various types of network have been in use, such as LTE, UMTS, GSM, ECM, etc.
     * <p>
     * In these types of networks, SubscriberId is used to represent different user.
     *
     * @return SubscriberId Id.
     */
    @SuppressLint("HardwareIds, MissingPermission")
    public static String getSubscriberId() {
        String subscriberId = "";
        TelephonyManager tm = (TelephonyManager) Sdk.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Without the permission the telephony call is not attempted and the default empty
            // string is kept.
            if (Checker.hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
                if (tm != null) {
                    subscriberId = tm.getSubscriberId();
                }
            }
        } catch (Throwable ignore) {
        }
        // A null from the system is normalised to an empty string, so callers never receive null
        // from this method.
        return subscriberId == null ? "" : subscriberId;
    }

    public static String getNetworkType() {
        String strNetworkType = "NO NETWORK";
        ConnectivityManager connectivityManager = (ConnectivityManager)
                Sdk.getAppContext().getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            strNetworkType = "NO NETWORK";
            return strNetworkType;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Wi-Fi is tested before mobile, so a device with both connected reports "WIFI". For both
        // types a CONNECTING state counts the same as CONNECTED.
        if (networkInfo != null && networkInfo.isAvailable()) {
            NetworkInfo typeInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (typeInfo != null) {
                final NetworkInfo.State state = typeInfo.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED
                            || state == NetworkInfo.State.CONNECTING) {
                        strNetworkType = "WIFI";
                        return strNetworkType;
                    }
                }
            }
            typeInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (typeInfo != null && typeInfo.getState() != null) {
                if (typeInfo.getState() == NetworkInfo.State.CONNECTED ||
                        typeInfo.getState() == NetworkInfo.State.CONNECTING) {
                    // Subtypes are grouped by generation: for example NETWORK_TYPE_HSDPA falls in
                    // the 3G block and NETWORK_TYPE_LTE gives "4G". Any subtype not listed here
                    // goes to the default branch.
                    switch (typeInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            strNetworkType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            strNetworkType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            strNetworkType = "4G";
                            break;
                        default:
                            // Unlisted subtypes are matched by their reported name, ignoring case,
                            // against three 3G standard names. Anything else is reported only as
                            // "MOBILE".
                            String subTypeName = typeInfo.getSubtypeName();

                            if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                    || subTypeName.equalsIgnoreCase("WCDMA")
                                    || subTypeName.equalsIgnoreCase("CDMA2000")) {
                                strNetworkType = "3G";
                            } else {
                                strNetworkType = "MOBILE";
                            }
                            break;
                    }
                } else {
                    // The active network is available but the mobile network is neither connected
                    // nor connecting, and Wi-Fi was not either, so the result is "NO NETWORK".
                    strNetworkType = "NO NETWORK";
                    return strNetworkType;
                }
            } else {
                strNetworkType = "NO NETWORK";
            }
        } else {
            strNetworkType = "NO NETWORK";
        }
        return strNetworkType;
    }

    @SuppressLint("HardwareIds, MissingPermission")
    public static String getPhoneNumber() {
        String phoneNumber = "";
        TelephonyManager tm = (TelephonyManager) Sdk.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (Checker.hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
                if (tm != null) {
                    phoneNumber = tm.getLine1Number();
                }
            }
        } catch (Throwable ignore) {
        }

        return phoneNumber == null ? "" : phoneNumber;
    }

    /**
     * The result is in pixels as width then height, as currently reported, for example
     * "1080*1920".
     */
    public static String getScreenSize() {
        DisplayMetrics dm = Sdk.getAppContext().getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    @SuppressWarnings("all")
    @SuppressLint("HardwareIds, MissingPermission")
    public static String getDeviceId() {
        String deviceId = "";
        TelephonyManager tm = (TelephonyManager) Sdk.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (Checker.hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
            }
        } catch (Throwable ignore) {
        }

        // The telephony id counts as missing when it is empty, all zero digits (for example
        // "000000000000000" parses to 0), or contains "unknown". Only then are the fallbacks
        // tried.
        if (TextUtils.isEmpty(deviceId) || (deviceId.matches("[0-9]+") && Long.parseLong(deviceId) == 0)
                || deviceId.contains("unknown")) {
            // Fall back to the wifi mac address, then to the android id
            deviceId = getWifiMacAddress();
            // The Android ID is read here but used only if the MAC address also proves unusable.
            // String concatenation turns a null result into the text "null".
            String androidId = "" + Settings.Secure.getString(Sdk.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A MAC is unusable when it is null or empty, equals this fixed value, or is all zeros
            // once the colons are stripped. For example, "00:00:00:00:00:00" becomes
            // "000000000000", which parses to 0.
            if (TextUtils.isEmpty(deviceId)
                    || "02:00:00:00:00:00".equals(deviceId)
                    || (deviceId.replace(":", "").matches("[0-9]+")
                    && Long.parseLong(deviceId.replace(":", "")) == 0)) {
                deviceId = androidId;
            }
        }

        return deviceId;
    }

    @SuppressLint("HardwareIds")
    public static String getWifiMacAddress() {
        WifiManager wifi = (WifiManager) Sdk.getAppContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns null when the Wi-Fi service or its connection info is unavailable; getDeviceId
        // treats that null as empty.
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null)
                return info.getMacAddress();
        }
        return null;
    }

}
