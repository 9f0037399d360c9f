/*
 * Remembers one channel id in a private preferences file of the app context. save writes it in the
 * background through apply, and lastChannelId reads it back, giving null before any save.
 */
package cn.m4399.single;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.single.support.Sdk;

/**
 * The channel that the last payment went through.
 */
public class ChannelMemo {
    private static final String KEY_LAST_CHANNEL = "last_channel";

    public static String lastChannelId() {
        return prefs().getString(KEY_LAST_CHANNEL, null);
    }

    static void save(String channelId) {
        prefs().edit().putString(KEY_LAST_CHANNEL, channelId).apply();
    }

    private static SharedPreferences prefs() {
        return Sdk.getAppContext().getSharedPreferences("m4399single_pay_memo", Context.MODE_PRIVATE);
    }
}
