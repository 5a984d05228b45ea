/*
 * Gson model for a daily air-quality response, holding a location, a list of Daily entries and a
 * last_update string. Daily takes its city air fields and its storage code from
 * AirNowCity.Air.City, but points mBaseUri at the AirDaily table and adds a date column. Its
 * static helpers query the content provider and rebuild a Daily from the first matching row.
 */
package com.velberia.calendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.WeatherContract;
import com.velberia.mail.utils.LogUtils;

import java.util.List;

public class AirDaily {

    private static final String TAG = "AirDaily";

    private WeatherLocation location;

    private List<Daily> daily;

    /**
     * Maps the JSON key last_update to this field.
     */
    @SerializedName("last_update")
    private String lastUpdate;

    public WeatherLocation getLocation() {
        return location;
    }

    public void setLocation(WeatherLocation location) {
        this.location = location;
    }

    public List<Daily> getDaily() {
        return daily;
    }

    public void setDaily(List<Daily> daily) {
        this.daily = daily;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public static class Daily extends AirNowCity.Air.City{
        private String date;

        public Daily(){
            super();
            // Set after super() so that Daily rows are stored under the AirDaily URI rather than
            // the parent's.
            this.mBaseUri = WeatherContract.AirDaily.CONTENT_URI;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        @Override
        public ContentValues toContentValues() {
            super.toContentValues();
            // The parent's column values plus a date column.
            ContentValues cv = super.toContentValues();
            cv.put("date", date);
            return cv;
        }

        @Override
        public void restore(Cursor cursor) {
            // A null cursor is logged and leaves every field unchanged.
            if (cursor == null) {
                LogUtils.w(TAG, "air daily city cursor is null");
                return;
            }
            super.restore(cursor);
            // Column 11 must be date in WeatherContract.AirDaily.CONTENT_PROJECT; the parent
            // restore reads the columns before it.
            this.date = cursor.getString(11);
        }


        /**
         * Loads the AirDaily row with this id through the AirDaily projection.
         */
        public static Daily restoreContentWithId(Context context, long id) {
            AirNowCity.Air.City.restoreContentWithId(context, id);
            return BasicContent.restoreContentWithId(context, Daily.class, WeatherContract.AirDaily
                    .CONTENT_URI, WeatherContract.AirDaily.CONTENT_PROJECT, id);
        }


    /**
     * Returns null when context is null, lastUpdate or locationId is empty, or no row matches.
     * date is not checked, and only the first matching row is used.
     */
    public static Daily restoreContentWithLocationIdAndLastUpdate(Context context, String lastUpdate, String
            date, String
                                                                    locationId) {
        Daily content = null;
        if (context == null || TextUtils.isEmpty(lastUpdate) || TextUtils.isEmpty(locationId)) {
            return content;
        }
        Cursor cr = context.getContentResolver().query(WeatherContract.AirDaily.CONTENT_URI,
                WeatherContract.AirDaily.CONTENT_PROJECT,
                "last_update=? AND location_id=? AND date=?",
                new String[]{lastUpdate, locationId, date}, null);
        // The cursor is closed in finally, even if restore throws.
        if (cr != null) {
            try {
                if (cr.moveToFirst()) {
                    content = new Daily();
                    content.restore(cr);
                }
            } finally {
                cr.close();
            }
        }

        return content;
    }

    /**
     * SQLite's datetime() parses last_update for ordering, and LIMIT 1 is added to the sort
     * clause. The result is null for a null context or an empty table.
     */
    public static Daily getLatestDaily(Context context) {
        Daily content = null;
        if (context == null) {
            return content;
        }
        Cursor cr = context.getContentResolver().query(WeatherContract.AirDaily.CONTENT_URI,
                WeatherContract.AirDaily.CONTENT_PROJECT, null, null, "datetime(last_update) DESC LIMIT 1;");
        if (cr != null) {
            try {
                if (cr.moveToFirst()) {
                    content = new Daily();
                    content.restore(cr);
                }
            } finally {
                cr.close();
            }
        }

        return content;
    }

    }
}
