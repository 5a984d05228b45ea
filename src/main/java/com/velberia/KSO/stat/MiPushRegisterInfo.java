/*
 * A custom event that carries a register id and a topic array. It is serialized as JSON into the
 * EventValue column, next to the event name and the overall custom-event version from the
 * superclass.
 */
package com.velberia.KSO.stat;

import android.content.ContentValues;

import com.velberia.KSO.stat.CustomEvent.MailCustomEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiPushRegisterInfo extends MailCustomEvent {
    private final int mMiPushRegisterInfoEventVersion = 1;
    private final String mEventName = "MiPushRegisterInfo";
    private final String REGISTER_ID = "registerId";
    private final String ALL_TOPIC = "allTopic";
    private String mRegisterId;
    private JSONArray mAllTopic;

    @Override
    public String getEventValueInJsonStringFormat() {
        // The result looks like {"customEventSubVersion":1,"registerId":"...","allTopic":[...]}.
        // With org.json, putting a null value removes the key, so a field that was never set is
        // left out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customEventSubVersion", getEventVersion());
            jsonObject.put(REGISTER_ID, mRegisterId);
            jsonObject.put(ALL_TOPIC, mAllTopic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String getEventName() {
        return mEventName;
    }

    @Override
    public int getEventVersion() {
        return mMiPushRegisterInfoEventVersion;
    }

    @Override
    public ContentValues getContentValues() {
        // Holds only the overall version, the name and the JSON value; the sub-version is stored
        // inside the JSON.
        ContentValues contentValues = new ContentValues();
        contentValues.put("CustomEventOverallVersion", getCustomEventOverallVersion());
        contentValues.put("EventName", getEventName());
        contentValues.put("EventValue", getEventValueInJsonStringFormat());
        return contentValues;
    }

    public void setRegisterId(String registerId) {
        mRegisterId = registerId;
    }

    public void setAllTopic(JSONArray allTopic) {
        mAllTopic = allTopic;
    }
}
