package com.velberia.mail.utils;

import android.util.Log;

/**
 * Short-named log of the file manager and attachment screens; lines go to logcat.
 */
public final class LogUtils {

    public static final String TAG = com.velberia.log.AppName.getAppName();

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as "null".
        Log.d(tag, String.valueOf(msg));
    }

    /** The message formatted with the arguments, as String.format does. */
    public static void d(String tag, String format, Object... args) {
        // With no arguments the text is not formatted, so a '%' in a plain message is logged as it
        // is.
        Log.d(tag, args.length == 0 ? String.valueOf(format) : String.format(format, args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    /**
     * Same as w(tag, msg, tr), with the arguments in the other order.
     */
    public static void w(String tag, Throwable tr, String msg) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
