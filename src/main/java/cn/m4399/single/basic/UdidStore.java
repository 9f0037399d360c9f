/*
 * Gives the install a random UUID. load() reads it from a private SharedPreferences file, or
 * creates it and saves it there when it is absent.
 */
package cn.m4399.single.basic;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.single.support.Sdk;

import java.util.UUID;

/**
 * An id made once per install and kept.
 */
class UdidStore {
    /**
     * Empty until load() has run.
     */
    private String udid = "";

    void load() {
        SharedPreferences store = Sdk.getAppContext()
                .getSharedPreferences("m4399single_udid", Context.MODE_PRIVATE);
        udid = store.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // apply() writes in the background; the value is usable at once from memory.
            store.edit().putString("udid", udid).apply();
        }
    }

    String get() {
        return udid;
    }
}
