/*
 * Writes tagged Android log lines, prefixing each message with the thread id and a caller name.
 * init must run first, since it sets the tag and the debug flag; applyDebugLevel then sets the
 * threshold that logAtLevel checks. debug and debugObject write only while the debug flag is on.
 * Every method except warning and fatal logs at error priority.
 */
package cn.m4399.single.support;

import android.util.Log;

import java.util.Locale;

/**
 * The logger implements of this sdk.
 *
 */
@SuppressWarnings("unused")
public class Logger {

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static volatile boolean debugEnabled;
    private static volatile String tag;
    private static int logLevel;

    synchronized static void init(String logTag, String logLevel) {
        // The tag starts with an upper-case letter.
        char[] chars = logTag.toCharArray();
        // Only a lower-case ASCII first letter is shifted, so "sdk" becomes "Sdk". Any other first
        // character leaves the tag unchanged.
        if (chars[0] >= 'a' && chars[0] <= 'z') {
            chars[0] -= 'a' - 'A';
            tag = String.valueOf(chars);
        } else {
            tag = logTag;
        }
        // Debug is on if the tag is loggable at VERBOSE or the level is "debug".
        debugEnabled = Log.isLoggable(tag, Log.VERBOSE)
                || "debug".equalsIgnoreCase(logLevel);
    }

    private static void updateLevel(boolean debug) {
        if (debug) {
            Logger.logLevel = Log.DEBUG;
        } else {
            // An explicit debug request gives DEBUG. Otherwise the level is VERBOSE when init
            // enabled debugging, else INFO, so this must run after init to see the flag.
            Logger.logLevel = debugEnabled ? Log.VERBOSE : Log.INFO;
        }
    }

    public static void error(String msg, Object... args) {
        Log.e(tag, formatMessage(msg, args));
    }

    public static void warning(String msg, Object... args) {
        Log.w(tag, formatMessage(msg, args));
    }

    public static void logError(String msg, Object... args) {
        Log.e(tag, formatMessage(msg, args));
    }

    public static void debug(String msg, Object... args) {
        if (debugEnabled) {
            Log.e(tag, formatMessage(msg, args));
        }
    }

    public static void fatal(String msg, Object... args) {
        Log.wtf(tag, formatMessage(msg, args));
    }

    public static void debugObject(Object object) {
        if (debugEnabled) {
            String msg = object == null ? "null" : object.toString();
            Log.e(tag, formatMessage("%s", msg));
        }
    }

    public static void logAtLevel(String msg, Object... args) {
        // Output happens when the threshold is at most DEBUG: DEBUG or VERBOSE passes and INFO
        // suppresses it. Before any update the field is 0, which also passes.
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, formatMessage(msg, args));
        }
    }

    static void applyDebugLevel(boolean debug) {
        Logger.updateLevel(debug);
    }

    public static void errorObject(Object object) {
        String msg = object == null ? "null" : object.toString();
        Log.e(tag, formatMessage("%s", msg));
    }

    /**
     * Formats a log message with the current thread ID and method name.
     **/
    private static String formatMessage(String message, Object... args) {
        String log = message;
        if (args != null) {
            // A call with no format arguments passes an empty array, not null, so the message
            // still goes through String.format. A literal percent sign must therefore be written
            // as "%%".
            log = String.format(Locale.US, message, args);
        }

        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";
        // Walk up the stack looking for the first caller outside of Logger.
        // It will be at least two frames up, so start there.
        for (int i = 2; i < trace.length; i++) {
            Class<?> clazz = trace[i].getClass();
            if (!clazz.equals(Logger.class)) {
                String callingClass = trace[i].getClassName();
                // The class name is cut after the last dot and then after the last '$', so
                // "a.b.Outer$Inner" becomes "Inner".
                callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
                callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);

                caller = callingClass + "." + trace[i].getMethodName();
                break;
            }
        }
        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, log);
    }
}
