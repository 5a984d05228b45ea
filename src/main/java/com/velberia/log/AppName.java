package com.velberia.log;

/**
 * The name the app writes its log lines under.
 */
public final class AppName {

    /**
     * LogUtils.defaultTag copies this value when that class loads.
     */
    private static final String APP_NAME = "Calendar";

    private AppName() {
    }

    public static String getAppName() {
        return APP_NAME;
    }
}
