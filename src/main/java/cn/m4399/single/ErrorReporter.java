/*
 * Logs an exception's full stack trace as an error through Logger.
 */
package cn.m4399.single;

import android.util.Log;

import cn.m4399.single.support.Logger;

final class ErrorReporter {

    static void report(Exception e) {
        Logger.error("%s", Log.getStackTraceString(e));
    }
}
