/*
 * Turns a flight result map into calendar events, one for each usable entry of the flight_data_arr
 * JSON array. load copies top-level values, including the airline name and the array, into fields.
 * buildEvents then walks the array, building each entry's title, start time and reminders from
 * that entry's own keys and appending the shared airline name. An entry is dropped when its
 * departure time is missing, unparseable or zero, or when reading it throws a JSONException.
 * buildTitle, getStartMillis and getReminderTimes build the same kind of title and the
 * two-reminder schedule from the instance fields instead.
 */
package com.android.calendar.sms;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightMessageParser extends SmsParser {
    private String airlineName;//航班公司名称
    private String flightNumber;//航班号
    private String departDate;//起飞日期
    private long startMillis;
    private String cityDepart;//起飞机场所在城市
    private String airportDepart;//起飞机场
    private String terminalDepart;//航站楼
    private String departTime;//起飞时间
    private String cityArrive;//降落城市
    private String airportArrive;//降落机场
    private String transferFlightNumber;//转机航班号
    private String transferDate;
    private String transferTime;
    private long transferMillis;
    private String transferCityDepart;
    private String transferAirportDepart;
    private String transferTerminalDepart;

    private String newDepartDate;
    private String newDepartTime;
    private long newDepartMillis;

    /**
     * Each element is one JSON object describing one flight; buildEvents makes at most one event
     * from each.
     */
    private JSONArray flightDataArray;

    public FlightMessageParser(Map<String, Object> result) {
        values = result;
    }

    @Override
    public void load() {
        title = getStringValue("title_num");
        airlineName = getStringValue("na_arr");
        flightNumber = getStringValue("num_flight");
        transferFlightNumber = getStringValue("num_flight_transfer");
        transferDate = getStringValue("d_depart_transfer");
        transferTime = getStringValue("t_depart_transfer");
        transferMillis = getLongValue("d_t_depart_transfer");
        transferCityDepart = getStringValue("city_depart_transfer");
        transferAirportDepart = getStringValue("airport_depart_transfer");
        transferTerminalDepart = getStringValue("terminal_depart_transfer");
        newDepartDate = getStringValue("new_d_depart");
        newDepartTime = getStringValue("new_t_depart");
        newDepartMillis = getLongValue("new_d_t_depart");
        // This array, not the scalar fields above, feeds buildEvents.
        flightDataArray = getJsonArrayValue("flight_data_arr");
    }

    @Override
    public List<EventInfo> buildEvents() {
        List<EventInfo> eventInfoList = new ArrayList<EventInfo>();
        // Without a context no events are returned at all, even if the array has entries.
        if (null == context) {
            return eventInfoList;
        }
        // A missing or empty array also gives an empty list.
        if (null == flightDataArray || flightDataArray.length() <= 0) {
            return eventInfoList;
        }
        for (int i = 0; i < flightDataArray.length(); i++) {
            try {
                JSONObject flightData = flightDataArray.getJSONObject(i);

                // num_flight is the only key read without a has() check. If it is absent,
                // getString throws a JSONException, the catch below skips this entry, and the loop
                // goes on to the next one.
                String flight_no = flightData.getString("num_flight");
                // Optional keys default to the empty string, and the TextUtils.isEmpty checks
                // below then leave those parts out of the title.
                String flight_dep_city = "";
                if (flightData.has("city_depart")) {
                    flight_dep_city = flightData.getString("city_depart");
                }
                String flight_dep_airport = "";
                if (flightData.has("airport_depart")) {
                    flight_dep_airport = flightData.getString("airport_depart");
                }
                String flight_dep_terminal = "";
                if (flightData.has("terminal_depart")) {
                    flight_dep_terminal = flightData.getString("terminal_depart");
                }
                String flight_dep_date = "";
                if (flightData.has("d_depart")) {
                    flight_dep_date = flightData.getString("d_depart");
                }
                String flight_dep_time = "";
                if (flightData.has("t_depart")) {
                    flight_dep_time = flightData.getString("t_depart");
                }
                // a changed departure date or time replaces the original one
                String flight_new_dep_date = flight_dep_date;
                if (flightData.has("new_d_depart")) {
                    flight_new_dep_date = flightData.getString("new_d_depart");
                }
                String flight_new_dep_time = flight_dep_time;
                if (flightData.has("new_t_depart")) {
                    flight_new_dep_time = flightData.getString("new_t_depart");
                }
                String flight_arr_city = "";
                if (flightData.has("city_arrive")) {
                    flight_arr_city = flightData.getString("city_arrive");
                }
                String flight_arr_airport = "";
                if (flightData.has("airport_arrive")) {
                    flight_arr_airport = flightData.getString("airport_arrive");
                }
                String flight_arr_terminal = "";
                if (flightData.has("terminal_arrive")) {
                    flight_arr_terminal = flightData.getString("terminal_arrive");
                }
                // The title joins the flight number; departure city, airport and terminal; the
                // possibly changed date and time; arrival city, airport and terminal; and the
                // airline name, with single spaces between them. An empty part is left out
                // together with its space.
                StringBuilder builder = new StringBuilder();
                if (!TextUtils.isEmpty(flight_no)) {
                    builder.append(flight_no);
                }
                if (!TextUtils.isEmpty(flight_dep_city)) {
                    builder.append(" ");
                    builder.append(flight_dep_city);
                }
                if (!TextUtils.isEmpty(flight_dep_airport)) {
                    builder.append(" ");
                    builder.append(flight_dep_airport);
                }
                if (!TextUtils.isEmpty(flight_dep_terminal)) {
                    builder.append(" ");
                    builder.append(flight_dep_terminal);
                }
                if (!TextUtils.isEmpty(flight_new_dep_date)) {
                    builder.append(" ");
                    builder.append(flight_new_dep_date);
                }
                if (!TextUtils.isEmpty(flight_new_dep_time)) {
                    builder.append(" ");
                    builder.append(flight_new_dep_time);
                }
                if (!TextUtils.isEmpty(flight_arr_city)) {
                    builder.append(" ");
                    builder.append(flight_arr_city);
                }
                if (!TextUtils.isEmpty(flight_arr_airport)) {
                    builder.append(" ");
                    builder.append(flight_arr_airport);
                }
                if (!TextUtils.isEmpty(flight_arr_terminal)) {
                    builder.append(" ");
                    builder.append(flight_arr_terminal);
                }
                if (!TextUtils.isEmpty(airlineName)) {
                    builder.append(" ");
                    builder.append(airlineName);
                }
                String flight_title = builder.toString();
                // Zero stands for no departure time. It stays 0 when d_t_depart is absent or not a
                // whole number, because any exception from getString or parseLong is swallowed.
                long depart_millis = 0;
                try {
                    depart_millis = Long.parseLong(flightData.getString("d_t_depart"));
                } catch (Exception e) {
                }
                // A changed departure time overrides the original one; if new_d_t_depart fails to
                // parse, the value from d_t_depart is kept.
                if (flightData.has("new_d_t_depart")) {
                    try {
                        depart_millis = Long.parseLong(flightData.getString("new_d_t_depart"));
                    } catch (Exception e) {
                    }
                }
                // Reminders fire 2 hours and 30 minutes before departure; for a departure at 10:00
                // they fire at 08:00 and 09:30, which the receiver later stores as 120 and 30
                // minutes.
                if (depart_millis != 0) {
                    List<Long> reminders = new ArrayList<Long>();
                    reminders.add(depart_millis - 2 * DateUtils.HOUR_IN_MILLIS);
                    reminders.add(depart_millis - 30 * DateUtils.MINUTE_IN_MILLIS);
                    eventInfoList.add(new EventInfo(flight_title, depart_millis, reminders));
                }
            } catch (JSONException e) {
                // Only JSON errors arrive here; the entry is logged and skipped, and the loop
                // continues.
                e.printStackTrace();
            }

        }
        return eventInfoList;
    }

    @Override
    protected String buildTitle() {
        // Uses the same order and spacing as the per-entry titles in buildEvents, but reads the
        // instance fields and has no arrival terminal.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(flightNumber)) {
            builder.append(flightNumber);
        }
        if (!TextUtils.isEmpty(cityDepart)) {
            builder.append(" ");
            builder.append(cityDepart);
        }
        if (!TextUtils.isEmpty(airportDepart)) {
            builder.append(" ");
            builder.append(airportDepart);
        }
        if (!TextUtils.isEmpty(terminalDepart)) {
            builder.append(" ");
            builder.append(terminalDepart);
        }
        if (!TextUtils.isEmpty(departDate)) {
            builder.append(" ");
            builder.append(departDate);
        }
        if (!TextUtils.isEmpty(departTime)) {
            builder.append(" ");
            builder.append(departTime);
        }
        if (!TextUtils.isEmpty(cityArrive)) {
            builder.append(" ");
            builder.append(cityArrive);
        }
        if (!TextUtils.isEmpty(airportArrive)) {
            builder.append(" ");
            builder.append(airportArrive);
        }
        if (!TextUtils.isEmpty(airlineName)) {
            builder.append(" ");
            builder.append(airlineName);
        }
        String title = builder.toString();
        return title;
    }

    //获取开始时间
    @Override
    protected long getStartMillis() {
        return startMillis;
    }

    @Override
    protected List<Long> getReminderTimes() {
        List<Long> times = new ArrayList<Long>();
        //提前2小时提醒
        times.add(startMillis - 2 * DateUtils.HOUR_IN_MILLIS);
        //30分钟前提醒
        times.add(startMillis - 30 * DateUtils.MINUTE_IN_MILLIS);
        return times;
    }

}
