package com.velberia.KSO.stat.Events;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's use on one day: the day (timestamp of its midnight) and the length in seconds of
 * each finished session that started that day.
 */
public class KSOHistory {
    private final long mUsageDate;
    private final List<Long> mUsageDurationList = new ArrayList<Long>();

    public KSOHistory(long usageDate) {
        mUsageDate = usageDate;
    }

    public long getUsageDate() {
        return mUsageDate;
    }

    public List<Long> getUsageDurationList() {
        // The live list, not a copy. Adding to it adds to this day's JSON.
        return mUsageDurationList;
    }

    /**
     * {"date": day, "duration": [seconds, ...]}; null for a day without a finished session.
     */
    public JSONObject getJsonObject() {
        // Callers get null rather than a group with an empty "duration" array.
        if (mUsageDurationList.isEmpty()) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("date", mUsageDate);
            JSONArray durations = new JSONArray();
            for (Long duration : mUsageDurationList) {
                durations.put(duration);
            }
            jsonObject.put("duration", durations);
        } catch (JSONException e) {
            // A JSON failure also gives null, the same as a day without sessions.
            return null;
        }
        return jsonObject;
    }
}
