/*
 * Reads the channel id once from the application's manifest meta-data and keeps it; get() returns
 * "" until load() has run or when no value is found.
 */
package cn.m4399.single.basic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.m4399.single.support.Sdk;

/**
 * The channel id from the manifest meta-data CANAL_IDENTIFIER, or "".
 */
class ChannelStore {
    private String channel = "";

    /**
     * Must run before get() gives the manifest value; it needs the application context from Sdk.
     */
    void load() {
        Context context = Sdk.getAppContext();
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = meta == null ? null : meta.get("CANAL_IDENTIFIER");
            // toString() also covers meta-data that Android stored as a number, so a value of 123
            // reads as "123".
            channel = value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            channel = "";
        }
    }

    String get() {
        return channel;
    }
}
