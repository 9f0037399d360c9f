/*
 * Reports whether external storage is currently mounted.
 */
package cn.m4399.single;

import android.os.Environment;

final class StorageChecker {

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
