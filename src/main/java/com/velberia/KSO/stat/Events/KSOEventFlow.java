/*
 * Holds an event id and a list of timestamps and turns them into JSON, with the id and the times
 * in list order.
 */
package com.velberia.KSO.stat.Events;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event id of a flow group with the times it happened: {"id": ..., "time": [...]}.
 */
public class KSOEventFlow {
    private final String mEventID;
    private List<Long> mEventHappenedTimeStampList = new ArrayList<Long>();

    public KSOEventFlow(String eventID) {
        mEventID = eventID;
    }

    public void setEventHappenedTimeStampList(List<Long> timeStampList) {
        // Keeps the caller's list by reference, so later changes to it show in the JSON; a null
        // list gives an empty time array.
        mEventHappenedTimeStampList = timeStampList;
    }

    public JSONObject getEventFlowJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // With org.json, putting a null id removes the "id" key instead of writing a null value.
        jsonObject.put("id", mEventID);
        JSONArray times = new JSONArray();
        if (mEventHappenedTimeStampList != null) {
            for (Long time : mEventHappenedTimeStampList) {
                times.put(time);
            }
        }
        jsonObject.put("time", times);
        return jsonObject;
    }
}
