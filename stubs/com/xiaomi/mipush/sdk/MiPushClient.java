// Stand-in for the Xiaomi push SDK's client (no registry serves the SDK). Registering only marks
// the app as taking pushes; the push service's answers (registration id, messages) reach the
// app's PushMessageReceiver as broadcasts, which tests send.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    private static String registeredAppId;

    /**
     * Only records appId and ignores context and appKey, unlike the real SDK, which sends the
     * registration to Xiaomi's push service.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        registeredAppId = appId;
    }

    public static void unregisterPush(Context context) {
        registeredAppId = null;
    }

    static boolean isRegistered() {
        return registeredAppId != null;
    }
}
