package com.android.calendar.event.nlpwizard.model;

/**
 * The event the speech panel is about to make: what the words gave (title, times, repeat rule)
 * and the calendar it goes into. A time of -1 means none was recognised.
 */
public class EventDraft {
    private String title;
    /**
     * -1 marks no recognised start; the speech panel adds a time line only when this is not -1.
     */
    private long startTime = -1;
    private long endTime = -1;
    private boolean allDay;
    private String rrule;
    /**
     * -1 means no calendar is chosen yet; clear() leaves this, the name and the colour untouched.
     */
    private long calendarId = -1;
    private String calendarName;
    private int color;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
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

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Forgets what the last words gave; the calendar stays chosen. */
    public void clear() {
        title = null;
        startTime = -1;
        endTime = -1;
        // Reset so the next draft is not shown without its clock time by mistake.
        allDay = false;
        rrule = null;
    }
}
