package com.velberia.calendar.utils;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;

import com.velberia.crypto.AppConfig;
import com.velberia.util.AppUtils;

/**
 * The older screens' name for the app helpers of com.velberia.util.AppUtils.
 */
public final class Utility {

    private Utility() {
    }

    /** True on debug channels, where nothing is reported. */
    public static boolean isDebug(Context context) {
        return AppConfig.isDebugChannel(context);
    }

    public static int dip2Px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static Handler getMainThreadHandler() {
        return AppUtils.getMainHandler();
    }

    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }

    public static void showToast(Context context, int resId) {
        AppUtils.showToast(context, resId);
    }

    public static void showToast(Context context, String text) {
        AppUtils.showToast(context, text);
    }
}
