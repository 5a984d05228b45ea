package com.velberia.crypto;

import android.content.Context;
import android.content.res.Configuration;

import com.velberia.calendar.R;
import com.velberia.device.AppInfo;
import com.velberia.device.DeviceId;

/**
 * Where the app's server is and how this client names itself to it.
 */
public final class AppConfig {

    /** Preferences file and key of the server base URL; the string resource server_url is the default. */
    public static final String PREFS_NAME = "app_config";
    public static final String KEY_SERVER_URL = "server_url";

    /** Channels whose builds report as debug builds (Bugtags beta key, no analytics, full HTTP logs). */
    private static final String DEBUG_CHANNEL_PREFIX = "debug";

    private AppConfig() {
    }

    /**
     * The server base URL, without a trailing slash, e.g. "http://127.0.0.1:8080".
     */
    public static String getServerUrl(Context context) {
        String url = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_URL, null);
        // A stored blank value counts as unset and falls back to the resource.
        if (url == null || url.trim().length() == 0) {
            url = context.getString(R.string.server_url);
        }
        // Every trailing slash is removed, so callers can append "/path" without getting "//".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static void setServerUrl(Context context, String url) {
        // apply() writes in the background; getServerUrl reads the new value at once from memory.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_SERVER_URL, url).apply();
    }

    public static boolean isDebugChannel(Context context) {
        String channel = AppInfo.getInstance(context).getChannel();
        // The comparison ignores case, so "Debug_x" counts; a null channel is not debug.
        return channel != null && channel.toLowerCase().startsWith(DEBUG_CHANNEL_PREFIX);
    }

    /**
     * The client type sent as "client": "pad" on large screens, else "phone".
     */
    public static String getScreenType(Context context) {
        // Masks the size bits out of screenLayout; LARGE and XLARGE both give "pad".
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    /**
     * The client version sent as "clientVersion": the app's version name.
     */
    public static String getUserId(Context context) {
        return AppInfo.getInstance(context).getVersionName();
    }

    public static String getDeviceId(Context context) {
        return DeviceId.createDeviceInstance(context).getDeviceId();
    }
}
