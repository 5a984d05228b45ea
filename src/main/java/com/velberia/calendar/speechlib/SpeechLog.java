/*
 * Static helpers over android.util.Log that drop a message when logging is disabled or the message
 * is null or empty, and that use the tag "undefined" when no tag is given.
 */
package com.velberia.calendar.speechlib;

import android.util.Log;

class SpeechLog {
    /**
     * Starts false, so no messages are written until it becomes true.
     */
    private static boolean enabled = false;

    public static boolean isEmpty(String s) {
        return (s == null || "".equals(s));
    }

    private static boolean isSuppressed(String msg) {
        return !enabled || (isEmpty(msg));
    }

    public static void warn(String tag, String msg) {
        if (!isSuppressed(msg))
            Log.w(tagOrDefault(tag), msg);
    }

    public static void error(String tag, String msg) {
        if (!isSuppressed(msg))
            Log.e(tagOrDefault(tag), msg);
    }

    public static void debug(String tag, String msg) {
        if (!isSuppressed(msg))
            Log.d(tagOrDefault(tag), msg);
    }

    public static String tagOrDefault(String tag) {
        return isEmpty(tag) ? "undefined" : tag;
    }
}
