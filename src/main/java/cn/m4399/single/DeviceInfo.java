/*
 * Plain mutable record of device identifiers and two numbers, with one getter and setter per field
 * and no checks. uploadStaticData sends every field as a request parameter.
 */
package cn.m4399.single;

/**
 * <pre>
 *     设备信息记录，由 {@link DeviceInfoHolder} 创建
 * </pre>
 */
public class DeviceInfo {
    private String imei;
    private String deviceId;
    private String imsi;
    private String mac;
    /**
     * This and checksum are longs, sent as decimal strings in the static data upload.
     */
    private long timestamp;
    private long checksum;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getChecksum() {
        return checksum;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }
}
