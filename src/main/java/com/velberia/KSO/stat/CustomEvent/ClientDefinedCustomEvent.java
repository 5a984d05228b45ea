package com.velberia.KSO.stat.CustomEvent;

import org.json.JSONObject;

/**
 * Custom events the app keeps itself (registered with KSOStat.setCustomEventCallback): read at
 * each upload and dropped by the app once the upload succeeded.
 */
public interface ClientDefinedCustomEvent {

    JSONObject getCustomEventJsonObject();

    String getAccount();

    /**
     * Until this is called, the event is read again at each upload.
     */
    void deleteCustomEvent();
}
