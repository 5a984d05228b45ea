/*
 * Holds one result of a text-analysis request: free text, location, persons, a type and an
 * NLPTimeInfo whose start and end strings are turned into epoch milliseconds. The time info is set
 * first, and calcTimeInMillion then reads it and fills startTimeMills and endTimeMillis through
 * parse. Those two fields keep their old values until calcTimeInMillion runs again after setTime.
 * Time strings must follow the FORMAT pattern.
 */
package com.velberia.calendar.nlp;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NLPResult {
    /**
     * Pattern every time string must match: year-month-day, then 24-hour time with seconds. Text
     * in any other shape fails in parse.
     */
    public final static String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String oraContent;
    private String location;
    private String content;
    private Long startTimeMills;
    private Long endTimeMillis;
    private NLPTimeInfo time;
    private List<String> persons;
    private String type;

    public String getOraContent() {
        return oraContent;
    }

    public List<String> getPersons() {
        return persons;
    }

    public void setPersons(List<String> persons) {
        this.persons = persons;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOraContent(String oraContent) {
        this.oraContent = oraContent;
    }

    public NLPResult() {
    }

    @Override
    public String toString() {
        return "NLPResult{" +
                "location='" + location + '\'' +
                ", time=" + time +
                ", startTimeMills=" + startTimeMills +
                ", endTimeMillis=" + endTimeMillis +
                ", content='" + content + '\'' +
                ", oraContent='" + oraContent + '\'' +
                '}';
    }

    public NLPResult(String content) {
        this.content = content;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public NLPTimeInfo getTime() {
        return time;
    }

    public void setTime(NLPTimeInfo time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getStartTimeMills() {
        return startTimeMills;
    }

    public void setStartTimeMills(Long startTimeMills) {
        this.startTimeMills = startTimeMills;
    }

    public Long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(Long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    /**
     * 计算时间返回的毫秒数
     */
    public void calcTimeInMillion() {
        // A missing time clears both values. Otherwise an all-day time is read in UTC, so its
        // instant is midnight UTC. A timed one uses the device's default zone, because parse skips
        // setTimeZone for a null id.
        String timeZoneId = null;
        if (time == null) {
            this.startTimeMills = null;
            this.endTimeMillis = null;
        } else {
            String endTime = time.getEndTime();
            String startTime = time.getStartTime();

            if (time.isAllDay()) {
                timeZoneId = "UTC";
            } else {
                timeZoneId = null;
            }

            // Start and end report failure differently. A blank or unparsable start becomes null,
            // while a blank or unparsable end becomes -1, so callers must test each field its own
            // way.
            Date startDate = TextUtils.isEmpty(startTime) ? null : parse(startTime, timeZoneId);
            startTimeMills = startDate == null ? null : startDate.getTime();

            if (!TextUtils.isEmpty(endTime)) {
                Date endDate = parse(endTime, timeZoneId);
                endTimeMillis = endDate == null ? -1L : endDate.getTime();
            } else {
                endTimeMillis = -1L;
            }
        }
    }

    /**
     * Builds a new formatter on every call. When the text doesn't match FORMAT, it prints the
     * stack trace and returns null instead of throwing.
     */
    public Date parse(String isoString, String timeZoneId) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        if (timeZoneId != null && !"".equals(timeZoneId)) {
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        Date date = null;
        try {
            date = sdf.parse(isoString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
