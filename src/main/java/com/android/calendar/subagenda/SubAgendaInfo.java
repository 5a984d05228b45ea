/*
 * Mutable holder for one sub-agenda entry: two identifiers, a parent id, a title, start and end
 * values, an all-day flag, a time zone and two boolean flags. It does no validation, so every
 * field keeps its Java default (null, 0 or false) until it is set.
 */
package com.android.calendar.subagenda;

public class SubAgendaInfo {
    /**
     * syncId is a String and localId a long; nothing in this class links them or checks one
     * against the other.
     */
    private String syncId;
    private long localId;
    private long parentId;
    private String title;
    private long startMillis;
    private long endMillis;
    private boolean allDay;
    private String timeZone;
    /**
     * showDate and canModify are public and also have accessors, so direct writes and setters
     * change the same value.
     */
    public boolean showDate;
    public boolean canModify;

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

}
