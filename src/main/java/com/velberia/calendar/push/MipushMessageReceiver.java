package com.velberia.calendar.push;

import android.content.Context;

import com.getui.GeTuiIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.service.SyncService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Receives what the push service sends this app: its registration id for the device, which is
 * stored and bound to the signed-in user on the server, and pass-through messages, handled as the
 * other push channel handles its payloads.
 */
public class MipushMessageReceiver extends PushMessageReceiver {
    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    /** Starts taking pushes; the push service answers with the device's registration id. */
    public static void registerMipush(Context context) {
        MiPushClient.registerPush(context, APP_ID, APP_KEY);
    }

    public static void unregisterMipush(Context context) {
        MiPushClient.unregisterPush(context);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // Only a successful result (code 0) with at least one argument is used, and the first
        // argument is the registration id. Any other result does nothing.
        if (message.getResultCode() == 0 && message.getCommandArguments() != null
                && !message.getCommandArguments().isEmpty()) {
            String regId = message.getCommandArguments().get(0);
            WpsCalendarPrefs.getInstance(context).setMipushRegisterId(regId);
            SyncService.startBindDevice(context, regId);
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Messages without content are dropped. getBytes() encodes the content in the platform
        // default charset.
        if (message.getContent() != null) {
            // Each message gets a new handler instance, so nothing held in that instance carries
            // over between messages.
            new GeTuiIntentService().onReceiveMessageData(context,
                    new GTTransmitMessage(message.getContent().getBytes()));
        }
    }
}
