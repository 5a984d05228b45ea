package com.android.calendar.attachment;

/**
 * A checklist item carried inside an event's description as JSON: its text and 1 when ticked.
 */
public class InlineAttachment {
    private String title;
    private int status;
    private long createTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }
}
