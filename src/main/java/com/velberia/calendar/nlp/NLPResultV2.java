/*
 * Response body of the time-analysis endpoint: start and end as formatted strings, repeat
 * settings, content and an all-day flag. Helpers convert the two times to epoch milliseconds
 * through NlpJsonUtils.
 */
package com.velberia.calendar.nlp;

public class NLPResultV2 {
    private String startTime;
    private String endTime;
    private String repeat;
    private String content;
    private boolean allDay;
    private String freq;
    private String oraContent;
    private int interval;

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public boolean getAllDay() {
        return allDay;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }

    public String getFreq() {
        return freq;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public long getStartTimeInMillis() {
        return getTimeInMillis(startTime);
    }

    public long getEndTimeInMillis() {
        return getTimeInMillis(endTime);
    }

    /**
     * A null or empty string gives -1. Otherwise parseMillis reads it in the device's default
     * zone, and a string it cannot parse also gives -1, so -1 covers both missing and bad input.
     * Unlike NLPResult, the allDay flag plays no part in this conversion.
     */
    private long getTimeInMillis(String time) {
        return NlpJsonUtils.isEmpty(time) ? -1 : NlpJsonUtils.parseMillis(time);
    }

    public String getOraContent() {
        return oraContent;
    }
}
