/*
 * Logs throwables under one tag; String.valueOf turns a null message into the text "null".
 */
package cn.m4399.activation;

import android.util.Log;

public class Logger {
    private static final String TAG = "activation";

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
