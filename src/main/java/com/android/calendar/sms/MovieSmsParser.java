/*
 * Turns a map of movie-ticket fields into one calendar event whose start is the watch timestamp,
 * with one reminder 30 minutes before; load() must run first because buildEvents() works only from
 * the loaded fields.
 */
package com.android.calendar.sms;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MovieSmsParser extends SmsParser {

    //电影名
    private String movieName;
    //观影日期
    private String watchDate;
    //观影时间
    private String watchTime;
    //观影时间戳
    private long watchMillis;
    //放映厅
    private String room;
    //座位安排
    private String seatArrangement;

    public MovieSmsParser(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public void load() {
        // Missing keys leave the strings null and watchMillis at -1 through the SmsParser getters.
        if (values != null) {
            title = getStringValue("title_num");
            movieName = getStringValue("na_movie");
            watchDate = getStringValue("d_watch");
            watchTime = getStringValue("t_watch");
            watchMillis = getLongValue("d_t_watch");
            room = getStringValue("room");
            seatArrangement = getStringValue("seat_arr");
        }
    }

    @Override
    public List<EventInfo> buildEvents() {
        // There is no null-map check here, so one event is always returned, built from whatever
        // load() left in the fields.
        List<EventInfo> eventLists = new ArrayList<>();
        String title = buildTitle();
        long startTime = getStartMillis();
        List<Long> reminderList = getReminderTimes();
        EventInfo event = new EventInfo(title, startTime, reminderList);
        eventLists.add(event);
        return eventLists;
    }

    @Override
    protected String buildTitle() {
        // A space precedes the date, time and room, but the seat text is joined straight onto the
        // room: name "M", room "R", seat "S" give "M RS".
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(movieName)) {
            builder.append(movieName);
        }
        if (!TextUtils.isEmpty(watchDate)) {
            builder.append(" ");
            builder.append(watchDate);
        }
        if (!TextUtils.isEmpty(watchTime)) {
            builder.append(" ");
            builder.append(watchTime);
        }
        if (!TextUtils.isEmpty(room)) {
            builder.append(" ");
            builder.append(room);
        }
        if (!TextUtils.isEmpty(seatArrangement)) {
            builder.append(seatArrangement);
        }
        return builder.toString();
    }

    @Override
    protected long getStartMillis() {
        return watchMillis;
    }

    @Override
    protected List<Long> getReminderTimes() {
        List<Long> reminderList = new ArrayList<>();
        long start = watchMillis;
        // 1,800,000 ms before the start.
        reminderList.add(start - 30*60*1000);
        return reminderList;
    }
}
