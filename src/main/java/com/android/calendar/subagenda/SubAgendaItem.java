/*
 * Mutable bean for one sub-agenda row; SubAgendaAdapter shows its title, start time, all-day flag
 * and location, while the raw start and end have setters only.
 */
package com.android.calendar.subagenda;

public class SubAgendaItem {
    /**
     * Public, so it can be read directly; setSelected is its only setter.
     */
    public boolean selected;
    private long startTime;
    private long endTime;
    /**
     * Set through setRawStart and setRawEnd but read by no method of this class.
     */
    private long rawStart;
    private long rawEnd;
    private String title;
    private boolean allDay;
    private String location;

    public SubAgendaItem() {

    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRawStart(long rawStart) {
        this.rawStart = rawStart;
    }

    public void setRawEnd(long rawEnd) {
        this.rawEnd = rawEnd;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
