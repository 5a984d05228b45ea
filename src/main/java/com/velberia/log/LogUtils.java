/*
 * Thin layer over android.util.Log: each level method hands the tag and message to logcat, and the
 * format overloads build the text with String.format before passing it to the plain ones.
 */
package com.velberia.log;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under the caller's tag.
 */
public final class LogUtils {

    /**
     * The app's name, for callers that have no tag of their own.
     */
    public static final String defaultTag = AppName.getAppName();

    private LogUtils() {
    }

    public static void verbose(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** Debug line built with String.format. */
    public static void debug(String tag, String format, Object... args) {
        // The format string always goes through String.format, even with no arguments, so a
        // literal percent sign in it must be written as %%.
        debug(tag, String.format(format, args));
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void warnWithThrowable(String tag, Throwable tr, String msg) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Error line built with String.format. */
    public static void error(String tag, String format, Object... args) {
        error(tag, String.format(format, args));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
