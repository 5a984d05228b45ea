/*
 * Turns a train ticket result map into a single calendar event at the departure time, with one
 * reminder 30 minutes before it. load copies the map's values into fields, and buildEvents then
 * uses buildTitle and getReminderTimes, so load has to run first. The title needs the context for
 * its localized labels; without a context the title is empty.
 */
package com.android.calendar.sms;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velberia.calendar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrainMessageParser extends SmsParser {
    private String trainName;
    private String trainNumber;
    private String seatNumber;
    private String cityDepart;
    private String province;
    private String cityArrive;
    private String dateDepart;
    private String timeDepart;
    private long timeDepartMillis;

    public TrainMessageParser(Map<String, Object> result) {
        values = result;
    }

    @Override
    public void load() {
        if (null != values) {
            trainName = getStringValue("na_arr");
            trainNumber = getStringValue("num_train");
            seatNumber = getStringValue("seat_train");
            province = getStringValue("province");
            cityDepart = getStringValue("city_depart");
            cityArrive = getStringValue("city_arrive");
            dateDepart = getStringValue("d_depart");
            timeDepart = getStringValue("t_depart");
            timeDepartMillis = getLongValue("d_t_depart");
        }
    }

    @Override
    public List<EventInfo> buildEvents() {
        List<EventInfo> eventInfoList = new ArrayList<EventInfo>();
        // A negative departure time gives no event; zero is still accepted.
        if (timeDepartMillis < 0) {
            return eventInfoList;
        }
        String title = buildTitle();
        long startTime = timeDepartMillis;
        List<Long> reminders = getReminderTimes();
        EventInfo eventInfo = new EventInfo(title, startTime, reminders);
        eventInfoList.add(eventInfo);
        return eventInfoList;
    }

    @Override
    protected String buildTitle() {
        String title = "";
        if (null == context) {
            return title;
        }
        // Most parts are run together without spaces, in this order: train number, seat label and
        // seat, province, departure city, the "to" label and arrival city, then a space, the date
        // and time, and the train name.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(trainNumber)) {
            builder.append(trainNumber);
        }
        if (!TextUtils.isEmpty(seatNumber)) {
            builder.append(context.getString(R.string.seat_no));
            builder.append(seatNumber);
        }
        if (!TextUtils.isEmpty(province)) {
            builder.append(province);
        }
        if (!TextUtils.isEmpty(cityDepart)) {
            builder.append(cityDepart);
        }
        if (!TextUtils.isEmpty(cityArrive)) {
            builder.append(context.getString(R.string.to));
            builder.append(cityArrive);
        }
        if (!TextUtils.isEmpty(dateDepart)) {
            builder.append(" ");
            builder.append(dateDepart);
        }
        if (!TextUtils.isEmpty(timeDepart)) {
            builder.append(timeDepart);
        }
        if (!TextUtils.isEmpty(trainName)) {
            builder.append(trainName);
        }
        title = builder.toString();
        return title;
    }

    @Override
    protected long getStartMillis() {
        return timeDepartMillis;
    }

    @Override
    protected List<Long> getReminderTimes() {
        List<Long> times = new ArrayList<Long>();
        // For a departure at 08:00 the reminder fires at 07:30, which the receiver later stores as
        // 30 minutes.
        times.add(timeDepartMillis - 30 * DateUtils.MINUTE_IN_MILLIS);
        return times;
    }

}
