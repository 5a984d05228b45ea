package com.android.calendar.memo;

import java.util.List;

/**
 * One page of the memo changes since a sync token; a page token of "0" marks the last page.
 */
public class MemosResponse {
    /**
     * Fields are only read here. Nothing in this class checks code or whether data is null.
     */
    private int code;
    private List<MemoResponse> data;
    private String syncToken;
    private String pageToken;

    public int getCode() {
        return code;
    }

    public List<MemoResponse> getData() {
        return data;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public String getPageToken() {
        return pageToken;
    }
}
