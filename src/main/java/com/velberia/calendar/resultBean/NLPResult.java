/*
 * Holds a location, a time and a content string, plus start and end instants in epoch milliseconds
 * that calcTimeInMillion derives from the time's start and end strings. setTime does not update
 * the millisecond fields; they change only when calcTimeInMillion runs.
 */
package com.velberia.calendar.resultBean;

import android.text.TextUtils;

import com.android.utils.CalendarDateUtils;
import com.velberia.calendar.nlp.NLPTimeInfo;

import java.util.Date;

public class NLPResult {

    private String location;
    private NLPTimeInfo time;
    private String content;
    private Long startTimeMills;
    private Long endTimeMillis;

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

    public NLPResult(String content) {
        this.content = content;
    }

    public NLPResult() {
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
     * With no time, both instants become null; otherwise each is parsed separately, and an end
     * that fails to parse stays null even when the start parsed.
     */
    public void calcTimeInMillion(){
        if(time == null){
            startTimeMills = null;
            endTimeMillis = null;
        }else{
            String endTime = time.getEndTime();

            // Both strings must use the "yyyy-MM-dd HH:mm:ss" pattern; a missing or unreadable
            // time leaves its field null.
            Date startDate = TextUtils.isEmpty(time.getStartTime()) ? null
                    : CalendarDateUtils.StringToDate(time.getStartTime(), "yyyy-MM-dd HH:mm:ss");
            startTimeMills = startDate == null ? null : startDate.getTime();
            if(!TextUtils.isEmpty(endTime)){
                Date endDate = CalendarDateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm:ss");
                endTimeMillis = endDate == null ? null : endDate.getTime();
            }else{
                // An empty end defaults to one hour after the start: a start of S milliseconds
                // gives S + 3,600,000, and with no start the end is null too.
                endTimeMillis = startTimeMills == null ? null : startTimeMills + 60 * 60 * 1000;
            }
        }
    }
}
