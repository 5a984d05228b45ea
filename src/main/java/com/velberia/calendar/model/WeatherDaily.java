/*
 * Holds a multi-day forecast as parsed from JSON and stores each day as a row of the daily table.
 * Each Daily writes its seven values under the column names from WeatherContract.Daily and reads
 * them back by the fixed positions WeatherContract.Daily defines. Every forecast value is kept as
 * text, exactly as received, with no conversion either way.
 */
package com.velberia.calendar.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.WeatherContract;

import java.util.List;

/**
 * The forecast of the coming days at one location, as /v3/weather/daily.json answers it; Daily is
 * one day's row in the daily table.
 */
public class WeatherDaily {
    /**
     * Null when the JSON has no daily array.
     */
    private List<Daily> daily;

    public List<Daily> getDaily() {
        return daily;
    }

    public static class Daily extends BasicContent {
        private String date;
        /**
         * The JSON keys are snake_case; these annotations map them, while date, high and low match
         * their field names directly.
         */
        @SerializedName("text_day")
        private String textDay;
        @SerializedName("code_day")
        private String codeDay;
        @SerializedName("text_night")
        private String textNight;
        @SerializedName("code_night")
        private String codeNight;
        private String high;
        private String low;

        public Daily() {
            // Directs the BasicContent helpers to the daily table.
            this.mBaseUri = WeatherContract.Daily.CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put(WeatherContract.Daily.COLUMN_DATE, date);
            cv.put(WeatherContract.Daily.COLUMN_TEXT_DAY, textDay);
            cv.put(WeatherContract.Daily.COLUMN_CODE_DAY, codeDay);
            cv.put(WeatherContract.Daily.COLUMN_TEXT_NIGHT, textNight);
            cv.put(WeatherContract.Daily.COLUMN_CODE_NIGHT, codeNight);
            // high and low are stored as the text received, not as numbers.
            cv.put(WeatherContract.Daily.COLUMN_HIGH, high);
            cv.put(WeatherContract.Daily.COLUMN_LOW, low);
            return cv;
        }

        @Override
        public void restore(Cursor cursor) {
            // Reads by position, so the cursor must come from a projection whose order matches the
            // INDEX_ constants; a different column order would put values in the wrong fields.
            mId = cursor.getLong(WeatherContract.Daily.INDEX_ID);
            date = cursor.getString(WeatherContract.Daily.INDEX_DATE);
            textDay = cursor.getString(WeatherContract.Daily.INDEX_TEXT_DAY);
            codeDay = cursor.getString(WeatherContract.Daily.INDEX_CODE_DAY);
            textNight = cursor.getString(WeatherContract.Daily.INDEX_TEXT_NIGHT);
            codeNight = cursor.getString(WeatherContract.Daily.INDEX_CODE_NIGHT);
            high = cursor.getString(WeatherContract.Daily.INDEX_HIGH);
            low = cursor.getString(WeatherContract.Daily.INDEX_LOW);
        }

        public String getDate() {
            return date;
        }

        public String getTextDay() {
            return textDay;
        }

        public String getCodeDay() {
            return codeDay;
        }

        public String getTextNight() {
            return textNight;
        }

        public String getCodeNight() {
            return codeNight;
        }

        public String getHigh() {
            return high;
        }

        public String getLow() {
            return low;
        }
    }
}
