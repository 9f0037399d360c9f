/*
 * Derives one device id string by trying three sources in order, moving on whenever a source
 * throws or gives an empty or placeholder value.
 */
package cn.m4399.activation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceInfo {

    /**
     * The device id: the IMEI, else the Wi-Fi MAC address, else the Android id.
     */
    public static class DeviceIdGenerator {
        private final Context context;

        public DeviceIdGenerator(Context context) {
            // Keeping the application context means a short-lived activity passed in is not
            // retained.
            this.context = context.getApplicationContext();
        }

        @SuppressLint({"HardwareIds", "MissingPermission"})
        public String getDeviceId() {
            String deviceId = "";
            // Reading the IMEI can throw without the phone permission; any Throwable is swallowed
            // and the next source is tried.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
            } catch (Throwable ignored) {
            }
            if (isEmptyId(deviceId)) {
                try {
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
                    deviceId = info == null ? "" : info.getMacAddress();
                } catch (Throwable ignored) {
                    deviceId = "";
                }
                // Newer systems report this fixed address in place of the real MAC, so it is
                // treated like a missing one. isEmptyId alone would accept it because of its
                // leading 2.
                if (isEmptyId(deviceId) || "02:00:00:00:00:00".equals(deviceId)) {
                    deviceId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
            return deviceId;
        }

        private static boolean isEmptyId(String id) {
            // Empty means null or "", a value made only of zeros once colons are removed (for
            // example "00:00:00:00:00:00" becomes "000000000000"), or a value containing
            // "unknown".
            return TextUtils.isEmpty(id) || id.replace(":", "").matches("0+") || id.contains("unknown");
        }
    }
}
