/*
 * Holds the current weather parsed from JSON and stores it as a row of the now table. Now writes
 * text, code and temperature under WeatherContract.Now's column names and restores them by its
 * fixed positions. The code stays text until getCode turns it into a number.
 */
package com.velberia.calendar.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velberia.calendar.provider.WeatherContract;

/**
 * The weather now at one location, as /v3/weather/now.json answers it; Now is its row in the now
 * table.
 */
public class WeatherNow {
    /**
     * Null when the JSON has no now object.
     */
    private Now now;

    public Now getNow() {
        return now;
    }

    public static class Now extends BasicContent {
        private String text;
        private String code;
        private String temperature;

        public Now() {
            // Directs the BasicContent helpers to the now table.
            this.mBaseUri = WeatherContract.Now.CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put(WeatherContract.Now.COLUMN_TEXT, text);
            cv.put(WeatherContract.Now.COLUMN_CODE, code);
            cv.put(WeatherContract.Now.COLUMN_TEMPERATURE, temperature);
            return cv;
        }

        @Override
        public void restore(Cursor cursor) {
            // Positional reads: the cursor's projection must follow WeatherContract.Now's INDEX_
            // order.
            mId = cursor.getLong(WeatherContract.Now.INDEX_ID);
            text = cursor.getString(WeatherContract.Now.INDEX_TEXT);
            code = cursor.getString(WeatherContract.Now.INDEX_CODE);
            temperature = cursor.getString(WeatherContract.Now.INDEX_TEMPERATURE);
        }

        public String getText() {
            return text;
        }

        /** The weather code as a number; 99 (unknown) when there is none. */
        public int getCode() {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so both cases end in 99; "4" gives 4, "" gives 99.
            try {
                return Integer.parseInt(code);
            } catch (NumberFormatException e) {
                return 99;
            }
        }

        public String getTemperature() {
            // Returned as the raw text received; no unit is added.
            return temperature;
        }
    }
}
