/*
 * Wrappers around android.util.Log at the debug, info, warning and error levels; each checks one
 * static flag first and writes nothing while it is false.
 */
package com.velberia.KSO.stat.Utils;

import android.util.Log;

import com.velberia.KSO.stat.KSOStat;

/**
 * Logcat output of the statistics library; silent until KSOStat.setLoggable(true).
 */
public class LogUtil {
    /**
     * A static, unsynchronised flag shared by every caller in the process; its default of false
     * keeps all output off.
     */
    private static boolean sLoggable = false;

    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
    }

    /**
     * Returns KSOStat's tag so callers can log under the library's common tag.
     */
    public static String getLogTag() {
        return KSOStat.TAG;
    }

    public static void d(String tag, String msg) {
        if (sLoggable) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sLoggable) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sLoggable) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sLoggable) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (sLoggable) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sLoggable) {
            Log.e(tag, msg, tr);
        }
    }
}
