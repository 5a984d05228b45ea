package cn.com.xy.sms.sdk.action;

import android.content.Context;

import java.util.Map;

/**
 * What the host app does for the SMS SDK: send, open and manage messages and look up contacts.
 * The SDK reports its own events (0 = initialised) through onEventCallback.
 */
public abstract class AbsSdkDoAction {

    public abstract void sendSms(Context context, String phone, String content, int simIndex,
                                 Map<String, String> extend);

    public abstract void openSms(Context context, String phone, Map<String, String> extend);

    public abstract String getContactName(Context context, String phone);

    public abstract void markAsReadForDatabase(Context context, String msgId);

    public abstract void deleteMsgForDatabase(Context context, String msgId);

    /**
     * Does nothing by default, so a host overrides it only when it wants the SDK's events.
     */
    public void onEventCallback(int eventType, Map<String, Object> extend) {
    }
}
