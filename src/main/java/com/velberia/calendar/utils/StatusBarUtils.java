package com.velberia.calendar.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /**
     * Dark status-bar icons on a light status bar (Android 6 and later); false where the system
     * cannot.
     */
    public static boolean StatusBarLightMode(Activity activity) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from Android 6 (API 23) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        // ORed in so flags already set on the window stay.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }
}
