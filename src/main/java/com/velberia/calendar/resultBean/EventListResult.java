/*
 * Holds one page of a calendar's events: a result code, an etag, the events, and tokens for the
 * next page and the next sync, each read through plain accessors.
 */
package com.velberia.calendar.resultBean;

import com.velberia.calendar.resultBean.model.Event;

import java.util.List;

/**
 * One page of a calendar's events.
 */
public class EventListResult {
    /**
     * Neither code nor etag has a setter here, so only code that writes the fields directly moves
     * them off 0 and null.
     */
    private int code;
    private String etag;
    private List<Event> items;
    private String nextPageToken;
    private String nextSyncToken;

    public int getCode() {
        return code;
    }

    public String getEtag() {
        return etag;
    }

    public List<Event> getItems() {
        return items;
    }

    public void setItems(List<Event> items) {
        this.items = items;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public String getNextSyncToken() {
        return nextSyncToken;
    }

    public void setNextSyncToken(String nextSyncToken) {
        this.nextSyncToken = nextSyncToken;
    }
}
