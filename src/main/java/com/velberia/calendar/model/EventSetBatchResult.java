/*
 * Response that Gson fills from a batch event-set sync. Successful inserts and updates come back
 * as full EventSetResultItem entries, while successful deletes and every kind of failure come back
 * as id lists. A key missing from the response leaves its list null, so callers must check each
 * getter's result before iterating.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventSetBatchResult {
    @SerializedName("inserted")
    private ArrayList<EventSetResultItem> insertedEventSets;
    @SerializedName("updated")
    private ArrayList<EventSetResultItem> updatedEventSets;
    @SerializedName("deleted")
    private ArrayList<Long> deletedEventSets;
    @SerializedName("insert_failed")
    private ArrayList<Long> insertFailedEventSetIds;
    @SerializedName("update_failed")
    private ArrayList<Long> updateFailedEventSetIds;
    @SerializedName("delete_failed")
    private ArrayList<Long> deleteFailedEventSetIds;

    /**
     * Getters return the stored lists themselves, so a caller's changes to a returned list show up
     * in this object.
     */
    public ArrayList<Long> getDeleteFailedEventSetIds() {
        return deleteFailedEventSetIds;
    }

    public void setDeleteFailedEventSetIds(ArrayList<Long> deleteFailedEventSetIds) {
        this.deleteFailedEventSetIds = deleteFailedEventSetIds;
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

    public ArrayList<Long> getDeletedEventSets() {
        return deletedEventSets;
    }

    public void setDeletedEventSets(ArrayList<Long> deletedEventSets) {
        this.deletedEventSets = deletedEventSets;
    }

    public ArrayList<Long> getInsertFailedEventSetIds() {
        return insertFailedEventSetIds;
    }

    public void setInsertFailedEventSetIds(ArrayList<Long> insertFailedEventSetIds) {
        this.insertFailedEventSetIds = insertFailedEventSetIds;
    }

    public ArrayList<Long> getUpdateFailedEventSetIds() {
        return updateFailedEventSetIds;
    }

    public void setUpdateFailedEventSetIds(ArrayList<Long> updateFailedEventSetIds) {
        this.updateFailedEventSetIds = updateFailedEventSetIds;
    }

    /**
     * Includes every list, printing null ones as "null", under the label EventSetResult.
     */
    @Override
    public String toString() {
        return "EventSetResult{" +
                "insertedEventSets=" + insertedEventSets +
                ",updatedEventSets=" + updatedEventSets +
                ",deletedEventSets=" + deletedEventSets +
                ",insertFailedEventSetIds=" + insertFailedEventSetIds +
                ",updateFailedEventSetIds=" + updateFailedEventSetIds +
                ",deleteFailedEventSetIds=" + deleteFailedEventSetIds +
                "}";
    }
}
