package com.velberia.calendar.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.service.SyncService;

/**
 * Receives what the push service sends this app while pushes are taken: its registration id for
 * the device, which is stored and bound to the signed-in user on the server.
 */
public class MipushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTERED = "com.velberia.calendar.push.action.REGISTERED";
    public static final String EXTRA_REG_ID = "reg_id";

    private static boolean registered;

    /** Starts taking pushes; the push service answers with the device's registration id. */
    public static void registerMipush(Context context) {
        registered = true;
    }

    public static void unregisterMipush(Context context) {
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (registered && ACTION_REGISTERED.equals(intent.getAction())) {
            String regId = intent.getStringExtra(EXTRA_REG_ID);
            WpsCalendarPrefs.getInstance(context).setMipushRegisterId(regId);
            SyncService.startBindDevice(context, regId);
        }
    }
}
