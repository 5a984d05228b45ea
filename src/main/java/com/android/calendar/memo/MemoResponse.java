package com.android.calendar.memo;

/**
 * A memo as the server keeps it; status 1 means deleted on the server.
 */
public class MemoResponse {
    /**
     * memoId is the value Memo.findByMemoId looks up. status uses other codes than Memo's status.
     */
    private String memoId;
    private String description;
    private int status;
    private long createTime;
    private long lastUpdatedTime;

    public String getMemoId() {
        return memoId;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }
}
