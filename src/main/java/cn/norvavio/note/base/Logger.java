/*
 * Sends debug and info messages to Android's Log under the caller's tag.
 */
package cn.norvavio.note.base;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
