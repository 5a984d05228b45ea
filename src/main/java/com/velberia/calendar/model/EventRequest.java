/*
 * Request holder carrying an arbitrary body object, a string of event ids and a last sync time.
 * The sync time stays 0 until it is set, and all three fields are plain get/set pairs.
 */
package com.velberia.calendar.model;

public class EventRequest extends Request {
    private Object body;
    private String eventIds;
    private long lastSyncTime;

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String getEventIds() {
        return eventIds;
    }

    public void setEventIds(String eventIds) {
        this.eventIds = eventIds;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
