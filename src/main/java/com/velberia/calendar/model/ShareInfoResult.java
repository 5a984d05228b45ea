/*
 * Holds one value, event_set_id, that Gson maps from JSON; the other members only read, write or
 * print it.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

public class ShareInfoResult {

    @SerializedName("event_set_id")
    private long eventSetId;

    @Override
    public String toString() {
        return "ShareInfoResult{" +
                "eventSetId='" + eventSetId + '\'' +
                '}';
    }

    public long getEventSetId() {
        return eventSetId;
    }

    public void setEventSetId(long eventSetId) {
        this.eventSetId = eventSetId;
    }
}
