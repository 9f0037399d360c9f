/*
 * Stores and reads encrypted string values by name. writeSecret and readSecret keep one encrypted
 * entry per name in SecurePrefs. writeJsonValue and readJsonValue keep encrypted values inside a
 * JSON object read through FileStorage; a write also copies the whole JSON into a system property
 * named after the file and into a file under a hidden folder on external storage. The JSON pair is
 * synchronized on the class, so the read-modify-write of one file does not interleave with
 * another. Failures are swallowed: writes stop silently and reads return null.
 */
package cn.m4399.single;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SystemConfig {

    public static void writeSecret(Context context, String file, String name, String input) {
        // Returns without storing when file or name is empty or context is null; the key from
        // CryptoUtils.getKey must be the same one readSecret decrypts with.
        if (TextUtils.isEmpty(file) || TextUtils.isEmpty(name) || context == null) return;
        try {
            // Encrypt data.
            input = CryptoUtils.encrypt(CryptoUtils.getKey(), input);
            Map<String, String> data = new HashMap<String, String>();
            data.put(name, input);
            SecurePrefs.putAll(context, file, data);
        } catch (Throwable ex) {
        }
    }

    public static String readSecret(Context context, String file, String name) {
        // Returns null if an argument is missing or nothing is stored.
        if (context == null || TextUtils.isEmpty(file) || TextUtils.isEmpty(name)) return null;
        String result = null;
        try {
            // The empty default means a missing entry skips decryption and leaves the result null.
            String encrypted = SecurePrefs.getString(context, file, name, "");
            if (!TextUtils.isEmpty(encrypted))
                result = CryptoUtils.decrypt(CryptoUtils.getKey(), encrypted);
        } catch (Throwable ex) {
        }
        return result;
    }

    public static void writeJsonValue(String file, String key, String value) {
        synchronized (SystemConfig.class) {
            if (TextUtils.isEmpty(file) || TextUtils.isEmpty(key)) return;
            try {
                // Existing entries are kept: the current JSON is read, one key is replaced and the
                // whole object is written back. Unreadable JSON starts a new empty object, which
                // drops the earlier keys.
                String json = FileStorage.read(file);
                JSONObject parent = new JSONObject();
                if (!TextUtils.isEmpty(json)) {
                    try {
                        parent = new JSONObject(json);
                    } catch (Exception e) {
                        parent = new JSONObject();
                    }
                }
                String encrypted = CryptoUtils.encrypt(CryptoUtils.getKey(), value);
                parent.put(key, encrypted);

                json = parent.toString();

                try {
                    // The property holds the same JSON text that goes to external storage below.
                    System.setProperty(file, json);
                } catch (Throwable ignore) {
                }
                // Write the file of the same name to external storage.
                if (StorageChecker.isAvailable()) {
                    String fullPath = ".SystemConfig" + File.separator + file;
                    try {
                        if (StorageChecker.isAvailable()) {
                            File outFile = new File(Environment.getExternalStorageDirectory(), fullPath);
                            FileUtil.writeString(outFile.getPath(), json);
                        }
                    } catch (Exception ignore) {
                    }

                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 获取系统信息文件中的信息。
     */
    public static String readJsonValue(String file, String key) {
        synchronized (SystemConfig.class) {
            if (TextUtils.isEmpty(file) || TextUtils.isEmpty(key)) return null;
            String result = null;
            try {
                String json = FileStorage.read(file);
                if (!TextUtils.isEmpty(json)) {
                    JSONObject parent = new JSONObject(json);
                    // getString throws when the key is absent, and the catch turns that into a
                    // null result.
                    String value = parent.getString(key);
                    if (!TextUtils.isEmpty(value)) result = CryptoUtils.decrypt(CryptoUtils.getKey(), value);
                }
            } catch (Throwable ex) {
            }
            return result;
        }
    }
}
