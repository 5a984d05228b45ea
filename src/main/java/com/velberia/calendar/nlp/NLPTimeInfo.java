package com.velberia.calendar.nlp;

/**
 * The time part of an NLPResult: start and end as yyyy-MM-dd HH:mm:ss text, and whether the
 * event lasts all day.
 */
public class NLPTimeInfo {
    /**
     * Kept as text. Callers parse the yyyy-MM-dd HH:mm:ss form themselves.
     */
    private String startTime;
    private String endTime;
    private boolean allDay;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public String toString() {
        return "NLPTimeInfo{startTime='" + startTime + "', endTime='" + endTime + "', allDay=" + allDay + '}';
    }
}
