/*
 * Holds the event fields that the speech dialog shows and saves, as plain mutable state behind the
 * UIModel type: a title, start and end times, and the calendar's id and title, plus a colour.
 */
package com.android.calendar.event.speech;

import com.android.calendar.event.speech.base.UIModel;

/**
 * What the speech dialog shows and saves: the title, the times and the calendar of the event.
 */
public class SpeechDialogModel implements UIModel {
    private String title;
    private long startTime;
    private long endTime;
    private long calendarId;
    private String calendarTitle;
    /**
     * The constructor does not set this, so it stays 0 until setColor is called.
     */
    private int color;

    /**
     * Stores every argument as given with no checks, so a null title or calendar title stays null.
     */
    public SpeechDialogModel(String title, long startTime, long endTime, long calendarId, String calendarTitle) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.calendarId = calendarId;
        this.calendarTitle = calendarTitle;
    }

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

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public String getCalendarTitle() {
        return calendarTitle;
    }

    public void setCalendarTitle(String calendarTitle) {
        this.calendarTitle = calendarTitle;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
