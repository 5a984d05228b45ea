/*
 * Holds one time boundary of an event as three plain strings, set and read through their accessors
 * with no parsing or checking, so date and dateTime may both be set, or neither.
 */
package com.velberia.calendar.resultBean.model;

/**
 * A start or end time: date ("yyyy-MM-dd", all-day) or dateTime (RFC 3339), with its time zone.
 */
public class DateEntity {
    private String date;
    private String dateTime;
    private String timeZone;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String toString() {
        // Prints every field, a null one as "null", so an unset boundary still shows in logs.
        return "DateEntity{date=" + date + ", dateTime=" + dateTime + ", timeZone=" + timeZone + "}";
    }
}
