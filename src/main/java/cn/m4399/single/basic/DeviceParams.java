/*
 * Builds the JSON description of the device, game and current user that accompanies requests.
 * newJsonBody assembles the shared fields and leaves the object open, so toJson can close it
 * directly and toJsonWith can add one more pair first. Hardware and network values come from the
 * support DeviceInfo, while the same-package DeviceInfo supplies the operate config and user; the
 * channel and UDID come from two stores that init loads.
 */
package cn.m4399.single.basic;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.single.support.App;

import org.json.JSONException;
import org.json.JSONStringer;

public class DeviceParams {
    private ChannelStore channel = new ChannelStore();
    private UdidStore udid = new UdidStore();

    DeviceParams() {
    }

    /**
     * Returns an unclosed object; callers must call endObject before toString.
     */
    private JSONStringer newJsonBody() throws JSONException {
        DeviceInfo sdkContext = DeviceInfo.getInstance();
        JSONStringer body = new JSONStringer();
        body.object()
                .key("DEVICE_IDENTIFIER").value(cn.m4399.single.support.DeviceInfo.getDeviceId())
                .key("SCREEN_RESOLUTION").value(cn.m4399.single.support.DeviceInfo.getScreenSize())
                .key("DEVICE_MODEL").value(Build.MODEL).key("DEVICE_MODEL_VERSION").value("")
                .key("SYSTEM_VERSION").value(Build.VERSION.RELEASE)
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value("2.1.0")
                .key("GAME_KEY").value(sdkContext.getOperateConfig().gameKey())
                .key("GAME_VERSION").value(App.getVersionName())
                .key("BID").value(cn.m4399.single.support.Sdk.getAppContext().getPackageName())
                .key("IMSI").value(cn.m4399.single.support.DeviceInfo.getSubscriberId())
                .key("PHONE").value(cn.m4399.single.support.DeviceInfo.getPhoneNumber())
                .key("CANAL_IDENTIFIER").value(channel.get())
                .key("UDID").value(udid.get())
                .key("DEBUG").value(String.valueOf(sdkContext.getOperateConfig().debuggable()))
                .key("NETWORK_TYPE").value(cn.m4399.single.support.DeviceInfo.getNetworkType())
                .key("UID").value(sdkContext.getUser().uid);
        // SERVER_SERIAL is sent only for a non-empty server id, so otherwise the key is absent
        // rather than empty.
        String serverId = sdkContext.getUser().serverId;
        if (!TextUtils.isEmpty(serverId)) {
            body.key("SERVER_SERIAL").value(serverId);
        }
        return body;
    }

    String channelId() {
        return channel.get();
    }

    void init() {
        channel.load();
        udid.load();
    }

    public String toJson() {
        String json = "{}";
        try {
            // On JSONException the literal "{}" is returned, so a serialization failure yields an
            // empty object instead of an exception.
            json = newJsonBody().endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson();
    }

    String toJsonWith(String key, String value) {
        String json = "{}";
        try {
            // The extra pair goes after all standard fields and before the object is closed.
            json = newJsonBody().key(key).value(value).endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
