/*
 * Creates and caches one DeviceInfo for the process, filled from the support DeviceInfo helpers
 * (MAC, device id, subscriber id) plus the creation time. Each object is stamped with an Adler-32
 * checksum of those fields. getInstance builds the object on the first call that has a Context and
 * returns the cached object after that.
 */
package cn.m4399.single;

import android.content.Context;
import android.text.TextUtils;

import java.util.zip.Adler32;

/**
 * <pre>
 *     管理 {@link DeviceInfo}
 * </pre>
 */
public class DeviceInfoHolder {
    static final Object lock = new Object();
    private static DeviceInfo cache;

    /**
     * Concatenates the five fields with no separators and returns their Adler-32 value; a null
     * info returns 0.
     */
    static long computeChecksum(DeviceInfo info) {
        if (info != null) {
            String raw = String.format(
                    "%s%s%s%s%s",
                    info.getImei(),
                    info.getMac(),
                    info.getTimestamp(),
                    info.getImsi(),
                    info.getDeviceId());

            if (!TextUtils.isEmpty(raw)) {
                Adler32 checksum = new Adler32();
                checksum.reset();
                checksum.update(raw.getBytes());
                return checksum.getValue();
            }
        }

        return 0;
    }

    /**
     * A null context returns whatever is cached, possibly null. If creation fails because no MAC
     * is available, cache stays null and the next call tries again.
     */
    public synchronized static DeviceInfo getInstance(Context context) {
        // 缓存一经创建便不再更新
        if (cache == null && context != null) {
            DeviceInfo info = createDeviceInfo(context);
            cache = info;
            return info;
        }

        return cache;
    }

    private static DeviceInfo createDeviceInfo(Context context) {
        if (context != null) synchronized (lock) {
            String mac = cn.m4399.single.support.DeviceInfo.getWifiMacAddress();
            if (!TextUtils.isEmpty(mac)) {
                // Only one trailing newline is removed.
                if (mac.endsWith("\n")) {
                    mac = mac.substring(0, mac.length() - 1);
                }

                DeviceInfo info = new DeviceInfo();
                long time = System.currentTimeMillis();
                String deviceId = cn.m4399.single.support.DeviceInfo.getDeviceId();
                String imsi = cn.m4399.single.support.DeviceInfo.getSubscriberId();
                info.setImei(deviceId);
                // The same device id fills both the IMEI field and the device-id field.
                info.setDeviceId(deviceId);
                info.setTimestamp(time);
                info.setImsi(imsi);
                info.setMac(mac);
                // Set last because the checksum reads every other field. The timestamp is part of
                // that input, so objects created at different times usually get different
                // checksums.
                info.setChecksum(computeChecksum(info));
                return info;
            }
        }

        return null;
    }
}
