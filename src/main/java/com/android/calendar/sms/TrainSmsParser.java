/*
 * Turns a map holding a title, an arrival name and a JSON array of train legs into calendar
 * events, one per leg that carries a parsable d_t_depart. buildEvents() builds each leg's title,
 * start and reminders inline, so the inherited hooks go unused. load() must run before
 * buildEvents(), and setContext() too whenever a leg has city_arrive, since that text is read from
 * a string resource.
 */
package com.android.calendar.sms;

import android.text.TextUtils;

import com.velberia.calendar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainSmsParser extends SmsParser {

    private String arrivalName;
    private JSONArray trainDataArray;

    public TrainSmsParser(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public void load() {
        // No null-map check is needed here: the SmsParser getters return null for a null map.
        title = getStringValue("title_num");
        arrivalName = getStringValue("na_arr");
        trainDataArray = getJsonArrayValue("train_data_arr");
    }

    @Override
    public List<EventInfo> buildEvents() {
        List<EventInfo> mList = new ArrayList<>();
        // A missing or empty train_data_arr yields an empty list.
        if (trainDataArray == null || trainDataArray.length() <= 0) {
            return mList;
        }

        for (int index = 0; index < trainDataArray.length(); index++) {
            try {
                // A leg that is not an object or lacks num_train throws JSONException, caught at
                // the bottom so only that leg is skipped.
                JSONObject itemJson = trainDataArray.getJSONObject(index);
                String numTrain = itemJson.getString("num_train");
                String seatTrain;
                // Optional fields fall back to "" so the isEmpty checks below leave them out of
                // the title.
                if (itemJson.has("seat_train_arr")) {
                    seatTrain = itemJson.getString("seat_train_arr");
                }  else {
                    seatTrain = "";
                }
                String cityDepart;
                if (itemJson.has("city_depart")) {
                    cityDepart = itemJson.getString("city_depart");
                }  else {
                    cityDepart = "";
                }
                String dateDepart;
                if (itemJson.has("d_depart")) {
                    dateDepart = itemJson.getString("d_depart");
                }  else {
                    dateDepart = "";
                }
                String timeDepart;
                if (itemJson.has("t_depart")) {
                    timeDepart = itemJson.getString("t_depart");
                } else {
                    timeDepart = "";
                }
                String cityArrive = "";
                if (itemJson.has("city_arrive")) {
                    cityArrive = itemJson.getString("city_arrive");
                }

                String title;
                StringBuilder builder = new StringBuilder();
                if (!TextUtils.isEmpty(numTrain)) {
                    builder.append(numTrain);
                }
                if (!TextUtils.isEmpty(seatTrain)) {
                    builder.append(" ");
                    builder.append(seatTrain);
                }
                if (!TextUtils.isEmpty(cityDepart)) {
                    builder.append(" ");
                    builder.append(cityDepart);
                }

                if (!TextUtils.isEmpty(cityArrive)) {
                    // Puts the train_to resource text between the two cities, so context must be
                    // set.
                    builder.append(context.getString(R.string.train_to));
                    builder.append(cityArrive);
                }

                if (!TextUtils.isEmpty(dateDepart)) {
                    builder.append(" ");
                    builder.append(dateDepart);
                }

                if (!TextUtils.isEmpty(timeDepart)) {
                    builder.append(" ");
                    builder.append(timeDepart);
                }

                // arrivalName comes from the whole message, so it ends every leg's title.
                if (!TextUtils.isEmpty(arrivalName)) {
                    builder.append(" ");
                    builder.append(arrivalName);
                }

                title = builder.toString();

                long start = 0;
                // A missing d_t_depart or non-numeric text lands in this catch, leaving 0, which
                // drops the leg below.
                try {
                    start = Long.parseLong(itemJson.getString("d_t_depart"));
                } catch (Exception e) {
                    start = 0;
                }
                if (start != 0) {
                    List<Long> reminderList = new ArrayList<>();
                    // Two reminders: 3,600,000 ms and 900,000 ms before departure.
                    reminderList.add(start - 60*60*1000);
                    reminderList.add(start - 15*60*1000);
                    EventInfo eventInfo = new EventInfo(title, start, reminderList);
                    mList.add(eventInfo);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mList;
    }

    /**
     * Not called by buildEvents() here, which builds these values per leg.
     */
    @Override
    protected String buildTitle() {
        return null;
    }

    @Override
    protected long getStartMillis() {
        return 0;
    }

    @Override
    protected List<Long> getReminderTimes() {
        return null;
    }
}
