package com.velberia.KSO.stat.Utils;

import android.content.Context;
import android.util.Log;

import com.velberia.KSO.stat.KSOStat;

/**
 * Small helpers of the statistics library.
 */
public class Utility {
    private static final String DEBUG_CHANNEL_PREFIX = "debug";

    /**
     * A build of a debug channel (the channel handed to KSOStatUploaderInit starts with "debug")
     * uploads to the debug collector, without delay and whether or not the user agreed.
     */
    public static boolean isChannelDebug(Context context) {
        String channel = AppDeviceInfo.getInstance(context).getAppChannelName();
        // Case is ignored, so "Debug1" and "DEBUG" both match. A null channel is not debug.
        return channel != null && channel.toLowerCase().startsWith(DEBUG_CHANNEL_PREFIX);
    }

    /**
     * Switched on by hand on a device: adb shell setprop log.tag.KSO_STAT DEBUG.
     */
    public static boolean isManualDebug() {
        // Reads the per-tag log level of the device, not any app setting.
        return Log.isLoggable(KSOStat.TAG, Log.DEBUG);
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
