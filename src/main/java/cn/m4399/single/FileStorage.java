package cn.m4399.single;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * <pre>
 *     系统信息文件：先读同名 System 属性，再读外部存储 .SystemConfig/ 下的同名文件
 * </pre>
 */
final class FileStorage {

    /**
     * Returns the JSON text, or "" when neither holds one.
     */
    static String read(String name) {
        String json = System.getProperty(name);
        if (TextUtils.isEmpty(json) && StorageChecker.isAvailable()) {
            json = PathUtils.read(new File(Environment.getExternalStorageDirectory(), ".SystemConfig").getPath(), name);
        }
        return json == null ? "" : json;
    }
}
