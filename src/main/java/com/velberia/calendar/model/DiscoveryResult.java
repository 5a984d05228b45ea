package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the public event sets the discovery list offers; the list stays null when the JSON
 * key is absent.
 */
public class DiscoveryResult {

    /**
     * The JSON key is event_sets, not the field's name.
     */
    @SerializedName("event_sets")
    private List<EventSet> eventSet;

    public List<EventSet> getEventSet() {
        return eventSet;
    }
}
