package com.android.calendar;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Permission checks of the older screens.
 */
public class CalendarUtils {

    /** True when the app may read the accounts the account manager holds. */
    public static boolean hasManageAMAccountPermission(Context context) {
        return isGranted(context, Manifest.permission.GET_ACCOUNTS);
    }

    /** True when the app may read and write the system calendar. */
    public static boolean hasSysCalendarPermission(Context context) {
        // Both permissions are required; either one missing gives false.
        return isGranted(context, Manifest.permission.READ_CALENDAR)
                && isGranted(context, Manifest.permission.WRITE_CALENDAR);
    }

    private static boolean isGranted(Context context, String permission) {
        // Runtime permissions exist only from API 23 (M). Below that, permissions are granted at
        // install, so every check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
