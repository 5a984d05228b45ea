/*
 * Turns a map of hotel-booking fields into a single calendar event. load() copies the map's
 * entries into fields, then buildEvents() joins them into a title, takes the check-in timestamp as
 * the start and adds one reminder half an hour earlier. load() must run before buildEvents(),
 * since buildEvents() reads only the fields and never the map.
 */
package com.android.calendar.sms;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotelSmsParser extends SmsParser {

    //酒店名
    private String hotelName;
    //入住日期
    private String checkInDate;
    //入住时间
    private String checkInTime;
    //入住时间戳
    private long checkInMillis;
    //退房日期
    private String checkOutDate;
    //退房时间
    private String checkOutTime;
    //退房时间戳
    private long checkOutMillis;
    //酒店地址
    private String hotelAddress;
    //房间类型
    private String roomType;
    //房号
    private String roomCount;
    //预订人
    private String bookerName;

    /**
     * Keeps the map by reference; nothing is read from it until load().
     */
    public HotelSmsParser(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public void load() {
        // With a null map every field keeps its default: null strings and 0 timestamps.
        if (values != null) {
            title = getStringValue("title_num");
            hotelName = getStringValue("na_hotel");
            checkInDate = getStringValue("d_in");
            checkInTime = getStringValue("t_in");
            // getLongValue yields -1 when d_t_in is absent or not a number, and that -1 becomes
            // the event start.
            checkInMillis = getLongValue("d_t_in");
            checkOutDate = getStringValue("d_out");
            checkOutTime = getStringValue("t_out");
            checkOutMillis = getLongValue("d_t_out");
            hotelAddress = getStringValue("add_hotel");
            roomType = getStringValue("ty_room_arr");
            roomCount = getStringValue("num_room");
            bookerName = getStringValue("na_book");
        }
    }

    @Override
    public List<EventInfo> buildEvents() {
        List<EventInfo> mList = new ArrayList<>();
        // A null map gives an empty list; otherwise exactly one event is returned, even when every
        // field was missing.
        if (values != null) {
            String title = buildTitle();
            long startTime = getStartMillis();
            List<Long> reminderList = getReminderTimes();
            EventInfo eventInfo = new EventInfo(title, startTime, reminderList);
            mList.add(eventInfo);
        }

        return mList;
    }

    @Override
    protected String buildTitle() {
        // Parts are appended with no separator, so name "H", room type "R" and count "2" give
        // "HR2"; empty or null parts are skipped.
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(hotelName)) {
            builder.append(hotelName);
        }
        if (!TextUtils.isEmpty(roomType)) {
            builder.append(roomType);
        }
        if (!TextUtils.isEmpty(roomCount)) {
            builder.append(roomCount);
        }
        if (!TextUtils.isEmpty(checkInDate)) {
            builder.append(checkInDate);
        }
        if (!TextUtils.isEmpty(checkInTime)) {
            builder.append(checkInTime);
        }
        if (!TextUtils.isEmpty(bookerName)) {
            builder.append(bookerName);
        }
        if (!TextUtils.isEmpty(checkOutDate)) {
            builder.append(checkOutDate);
        }
        if (!TextUtils.isEmpty(checkOutTime)) {
            builder.append(checkOutTime);
        }
        if (!TextUtils.isEmpty(hotelAddress)) {
            builder.append(hotelAddress);
        }

        return builder.toString();
    }

    @Override
    protected long getStartMillis() {
        return checkInMillis;
    }

    @Override
    protected List<Long> getReminderTimes() {
        List<Long> reminderList = new ArrayList<>();
        long start = checkInMillis;
        // 30*60*1000 = 1,800,000 ms, so a check-in at 10,000,000 ms gets a reminder at 8,200,000
        // ms.
        reminderList.add(start - 30*60*1000);
        return reminderList;
    }
}
