package com.velberia.upgradelibrary.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velberia.crypto.AppConfig;
import com.velberia.device.AppInfo;
import com.velberia.upgradelibrary.UpgradeInfo;
import com.velberia.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upgrade check against the app's server (POST /upgrade/check with the installed package and
 * version; the answer is the latest published version, {} when there is none), and the wait for
 * a network when a check finds none.
 */
public class Utils {
    private static Context receiverContext;
    private static BroadcastReceiver connectReceiver;

    /**
     * Blocks on the network, so it must run off the main thread, as it does in CheckTask. Throws
     * IOException for a non-2xx answer and JSONException for a body that is not a JSON object.
     */
    public static UpgradeInfo requestLatestVersion(Context context) throws IOException, JSONException {
        AppInfo appInfo = AppInfo.getInstance(context);
        Request request = new Request.Builder()
                .url(AppConfig.getServerUrl(context) + "/upgrade/check")
                .post(new FormEncodingBuilder()
                        .add("package", appInfo.getPackageName())
                        .add("version_code", String.valueOf(appInfo.getVersionCode()))
                        .add("version_name", String.valueOf(appInfo.getVersionName()))
                        .build())
                .build();
        Response response = new OkHttpClient().newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new IOException("upgrade check failed: " + response.code());
        }
        // string() reads the whole body and closes it.
        return UpgradeInfo.fromJson(new JSONObject(response.body().string()));
    }

    /**
     * Runs the task once, as soon as a network is connected. Only one task waits at a time.
     */
    public static synchronized void registConnectManager(Context context, final Runnable task) {
        // Drops any earlier waiter, so only one receiver is ever registered.
        unregistConnectManager();
        // Uses the application context, so the registration is not tied to a screen.
        // unregistConnectManager uses the same context.
        receiverContext = context.getApplicationContext();
        connectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast also comes when a connection is lost, so the state is checked
                // again.
                if (AppUtils.isNetworkAvailable(context)) {
                    // Unregistered before the task runs, because the task may register a new
                    // waiter that a later unregister here would remove.
                    unregistConnectManager();
                    task.run();
                }
            }
        };
        receiverContext.registerReceiver(connectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregistConnectManager() {
        // The null check makes a second call harmless; unregisterReceiver throws for a receiver
        // that is not registered.
        if (connectReceiver != null) {
            receiverContext.unregisterReceiver(connectReceiver);
            connectReceiver = null;
            receiverContext = null;
        }
    }
}
