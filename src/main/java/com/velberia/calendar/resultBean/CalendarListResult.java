/*
 * Holds one page of the user's calendar list: a result code, an etag, the entries, and tokens for
 * the next page and the next sync, each read through plain accessors.
 */
package com.velberia.calendar.resultBean;

import com.velberia.calendar.resultBean.model.CalendarListEntry;

import java.util.List;

/**
 * One page of the user's calendar list.
 */
public class CalendarListResult {
    private int code;
    private String etag;
    private List<CalendarListEntry> items;
    private String nextPageToken;
    private String nextSyncToken;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /** The page itself, as the callers that read a data part expect. */
    public List<CalendarListEntry> getData() {
        // Returns the same items field that getItems returns, so a change made through one list
        // shows through the other.
        return items;
    }

    public String getEtag() {
        return etag;
    }

    public List<CalendarListEntry> getItems() {
        return items;
    }

    public void setItems(List<CalendarListEntry> items) {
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
