/*
 * Writes a map of string values into a private SharedPreferences file in one edit and reads single
 * values back, with a default when a key is missing.
 */
package cn.m4399.single;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * <pre>
 *     以 SharedPreferences 保存已加密的值
 * </pre>
 */
final class SecurePrefs {

    static void putAll(Context context, String file, Map<String, String> data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit() writes synchronously, so the values are stored before putAll returns.
        editor.commit();
    }

    static String getString(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
