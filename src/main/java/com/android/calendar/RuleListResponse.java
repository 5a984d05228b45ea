package com.android.calendar;

import java.util.List;

/**
 * One page of a calendar's rule changes since a sync token.
 */
public class RuleListResponse {
    private List<RuleResponse> items;
    /**
     * Used to ask for later changes after the last page; pageToken, when set, fetches the next
     * page of this batch.
     */
    private String nextSyncToken;
    private String pageToken;

    public List<RuleResponse> getItems() {
        return items;
    }

    public String getNextSyncToken() {
        return nextSyncToken;
    }

    public String getPageToken() {
        return pageToken;
    }
}
