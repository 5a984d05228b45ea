/*
 * Plain bean for a memo's text and its creation and last-update times, set through setters and
 * read back through getters; it checks nothing, so null text and zero times pass through
 * unchanged.
 */
package com.android.calendar.memo;

/**
 * A memo as the app sends it to the server.
 */
public class MemoRequest {
    private String description;
    private long createTime;
    private long lastUpdatedTime;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }
}
