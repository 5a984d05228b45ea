/*
 * Gson model for the events part of a sync result: the ids of deleted events and the events to
 * insert or update.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CalendarEventQueryResult {

    /**
     * JSON "delete" holds plain event ids; Gson leaves the field null when the key is missing.
     */
    @SerializedName("delete")
    private List<Long> deletedEventIds;

    /**
     * JSON "upsert" holds full events, each one either new or replacing an existing one.
     */
    @SerializedName("upsert")
    private List<Event> upsertEvents;

    public List<Long> getDeletedEventIds() {
        return deletedEventIds;
    }

    public void setDeletedEventIds(List<Long> deletedEventIds) {
        this.deletedEventIds = deletedEventIds;
    }

    public List<Event> getUpsertEvents() {
        return upsertEvents;
    }

    public void setUpsertEvents(List<Event> upsertEvents) {
        this.upsertEvents = upsertEvents;
    }

    @Override
    public String toString() {
        return "EventSetResult{" +
            "upsertEvents=" + upsertEvents +
            ",deletedEventIds=" + deletedEventIds +
            "}";
    }

}
