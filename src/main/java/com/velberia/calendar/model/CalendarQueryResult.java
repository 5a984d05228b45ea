/*
 * Gson model for the top-level sync response. It holds the sync code, time and type, plus the
 * nested event and event-set results. Gson leaves objects null when their keys are missing.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

public class CalendarQueryResult {

    @SerializedName("sync_code")
    private String syncCode;

    /**
     * Holds deleted event ids and upserted events, or null when the response has no "events" key.
     */
    @SerializedName("events")
    private CalendarEventQueryResult events;

    /**
     * Holds inserted, updated and deleted event sets, or null when the response has no
     * "event_sets" key.
     */
    @SerializedName("event_sets")
    private CalendarEventSetQueryResult eventSets;

    /**
     * A primitive long, so a missing sync_time reads as 0 instead of null.
     */
    @SerializedName("sync_time")
    private long syncTime;
    @SerializedName("sync_type")
    private String syncType;

    public String getSyncCode() {
        return syncCode;
    }

    public void setSyncCode(String syncCode) {
        this.syncCode = syncCode;
    }

    public CalendarEventQueryResult getEvents() {
        return events;
    }

    public void setEvents(CalendarEventQueryResult events) {
        this.events = events;
    }

    public CalendarEventSetQueryResult getEventSets() {
        return eventSets;
    }

    public void setEventSets(CalendarEventSetQueryResult eventSets) {
        this.eventSets = eventSets;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    @Override
    public String toString() {
        return "EventResult{" +
            "events=" + events +
            ",eventSets=" + eventSets +
            ",syncTime=" + syncTime +
            ",syncType=" + syncType +
            ",syncCode=" + syncCode +
            "}";
    }

}
