/*
 * Request body that Gson serializes for a batch sync of event sets, under the keys insert, update
 * and delete. Inserts and updates carry full EventSetResultItem entries, while deletes carry only
 * ids.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventSetBatchRequest {
    @SerializedName("insert")
    List<EventSetResultItem> insertedEventSets;
    @SerializedName("update")
    List<EventSetResultItem> updatedEventSets;
    /**
     * With default Gson settings, a list left null is omitted from the JSON rather than sent as an
     * empty array.
     */
    @SerializedName("delete")
    List<Long> deletedEventSetIds;

    public void setDeletedEventSetIds(List<Long> deletedEventSetIds) {
        this.deletedEventSetIds = deletedEventSetIds;
    }

    public void setInsertedEventSets(List<EventSetResultItem> insertedEventSets) {
        this.insertedEventSets = insertedEventSets;
    }

    public void setUpdatedEventSets(List<EventSetResultItem> updatedEventSets) {
        this.updatedEventSets = updatedEventSets;
    }

    public List<EventSetResultItem> getInsertedEventSets() {
        return insertedEventSets;
    }

    public List<EventSetResultItem> getUpdatedEventSets() {
        return updatedEventSets;
    }

    public List<Long> getDeletedEventSetIds() {
        return deletedEventSetIds;
    }
}
