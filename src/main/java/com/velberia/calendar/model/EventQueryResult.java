/*
 * Holds a sync response parsed by Gson: events to store, ids of deleted events, and a sync time,
 * each read from the JSON key in its @SerializedName; toString prints all three.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventQueryResult {

    @SerializedName("events")
    private List<Event> events;         // 事件列表

    /**
     * Stays null when the JSON has no deleted key, as events does when its key is absent.
     */
    @SerializedName("deleted")
    private List<Long> deletedEventIds; // 删除事件的ID列表

    @SerializedName("sync_time")
    private long syncTime;              // 同步时间

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public List<Long> getDeletedEventIds() {
        return deletedEventIds;
    }

    public void setDeletedEventIds(List<Long> deletedEventIds) {
        this.deletedEventIds = deletedEventIds;
    }

    @Override
    public String toString() {
        return "EventResult{" +
                "events=" + events +
                ",deletedEventIds=" + deletedEventIds +
                ",syncTime=" + syncTime +
                "}";
    }
}
