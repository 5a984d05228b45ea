/*
 * Small helpers shared across the app: a lazily made handler on the main looper, toasts that may
 * be requested from any thread, a connectivity test, and a free file name in a folder. Every
 * showToast overload ends in the four-argument one, which posts through getMainHandler when called
 * off the main thread.
 */
package com.velberia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

public final class AppUtils {

    private static Handler mainHandler;

    private AppUtils() {
    }

    /**
     * Synchronized so that concurrent first calls create only one handler.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the toast on the main thread, whichever thread calls.
     */
    public static void showToast(Context context, final String text, final int duration) {
        // Using the application context, when there is one, keeps a posted toast from holding on
        // to a screen.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, duration).show();
        } else {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, duration).show();
                }
            });
        }
    }

    public static void showToastText(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Both a missing service and no active network count as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A file of that name in dir that does not exist yet: "a.jpg", else "a(1).jpg", "a(2).jpg" ...
     */
    public static File createUniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return file;
        }
        // The test dot > 0 leaves a name starting with a dot whole, so ".nomedia" becomes
        // ".nomedia(1)"; "a.tar.gz" splits at the last dot into "a.tar(1).gz".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        // Counts up from 1 and returns the first name not on disk; the file itself is not created
        // here.
        for (int i = 1; ; i++) {
            file = new File(dir, base + "(" + i + ")" + extension);
            if (!file.exists()) {
                return file;
            }
        }
    }
}
