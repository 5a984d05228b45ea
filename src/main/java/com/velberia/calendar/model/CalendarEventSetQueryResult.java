/*
 * Gson model for the event-set part of a sync result. Inserted and updated sets arrive as full
 * items, while deleted sets arrive only as ids. Any list whose JSON key is missing stays null, so
 * callers must check each one before iterating.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CalendarEventSetQueryResult {

    /**
     * JSON "insert" holds newly created sets as EventSetResultItem entries.
     */
    @SerializedName("insert")
    private ArrayList<EventSetResultItem> insertedEventSets;

    @SerializedName("update")
    private ArrayList<EventSetResultItem> updatedEventSets;

    /**
     * JSON "delete" holds only the ids of removed sets.
     */
    @SerializedName("delete")
    private ArrayList<Long> deletedEventSets;

    public ArrayList<Long> getDeletedEventSets() {
        return deletedEventSets;
    }

    public void setDeletedEventSets(ArrayList<Long> deletedEventSets) {
        this.deletedEventSets = deletedEventSets;
    }

    public ArrayList<EventSetResultItem> getInsertedEventSets() {
        return insertedEventSets;
    }

    public void setInsertedEventSets(ArrayList<EventSetResultItem> insertedEventSets) {
        this.insertedEventSets = insertedEventSets;
    }

    public ArrayList<EventSetResultItem> getUpdatedEventSets() {
        return updatedEventSets;
    }

    public void setUpdatedEventSets(ArrayList<EventSetResultItem> updatedEventSets) {
        this.updatedEventSets = updatedEventSets;
    }

    @Override
    public String toString() {
        return "EventSetResult{" +
            "insertedEventSets=" + insertedEventSets +
            ",updatedEventSets=" + updatedEventSets +
            ",deletedEventSets=" + deletedEventSets +
            "}";
    }

}
