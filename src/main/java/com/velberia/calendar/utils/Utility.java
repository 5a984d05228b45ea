/*
 * Static helpers for older screens: a dp-to-pixel conversion, pass-throughs to AppUtils and
 * AppConfig for the main-thread handler, network check, toasts and debug channel, and builders for
 * two dialogs. The class holds no state, and its private constructor keeps it from being created.
 */
package com.velberia.calendar.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.os.Handler;
import android.util.TypedValue;

import com.velberia.calendar.R;
import com.velberia.calendar.dialog.AskDialog;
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
        // applyDimension multiplies dp by the display density, and Math.round takes the nearest
        // pixel: at density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, rounded to 5.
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

    /** Asks the user to grant a permission in the app's settings; the message says why. */
    public static AskDialog getPermissionDialog(final Activity activity, int messageResId) {
        final AskDialog dialog = new AskDialog(activity, activity.getString(messageResId),
                activity.getString(R.string.go_to_settings), activity.getString(R.string.cancel));
        dialog.setYseButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the app details screen opens, and the package URI
                // built from this app's package name picks which app's settings are shown.
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)));
            }
        });
        return dialog;
    }

    /** Tells the user there is no calendar to write the event into. */
    public static Dialog getNoValidCalendarDialog(Activity activity, DialogInterface.OnCancelListener listener) {
        // create() builds the dialog without showing it, so the caller shows it; no buttons are
        // set, so the listener runs when the user cancels it, e.g. with the back key.
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.no_valid_calendar)
                .setOnCancelListener(listener)
                .create();
    }
}
