/*
 * Mirrors the air-quality JSON for Gson and stores the city figures through BasicContent. Air.City
 * maps the JSON fields. toContentValues turns them into an airNowCity row, and restore reads a row
 * back by the contract's column indexes. Every figure stays a string as received, so nothing here
 * parses numbers.
 */
package com.velberia.calendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.WeatherContract;

/**
 * The air quality now at one location, as /v3/air/now.json answers it; the city figures are
 * kept in the airNowCity table.
 */
public class AirNowCity {
    /**
     * Filled by Gson from the JSON key "air".
     */
    private Air air;

    public static class Air {
        public static class City extends BasicContent {
            private String aqi;
            private String pm25;
            private String pm10;
            private String so2;
            private String no2;
            private String co;
            private String o3;
            private String quality;
            /**
             * Maps the JSON's underscored keys onto these fields, while the fields above match
             * their keys by name.
             */
            @SerializedName("last_update")
            private String lastUpdate;
            @SerializedName("location_id")
            private String locationId;

            public City() {
                // Every construction, including Gson's use of this no-argument constructor, points
                // BasicContent at the airNowCity content URI.
                this.mBaseUri = WeatherContract.AirNowCity.CONTENT_URI;
            }

            @Override
            public ContentValues toContentValues() {
                // The row id is not among the values, and restore reads it separately from
                // INDEX_ID.
                ContentValues cv = new ContentValues();
                cv.put(WeatherContract.AirNowCity.COLUMN_AQI, aqi);
                cv.put(WeatherContract.AirNowCity.COLUMN_PM25, pm25);
                cv.put(WeatherContract.AirNowCity.COLUMN_PM10, pm10);
                cv.put(WeatherContract.AirNowCity.COLUMN_SO2, so2);
                cv.put(WeatherContract.AirNowCity.COLUMN_NO2, no2);
                cv.put(WeatherContract.AirNowCity.COLUMN_CO, co);
                cv.put(WeatherContract.AirNowCity.COLUMN_O3, o3);
                cv.put(WeatherContract.AirNowCity.COLUMN_QUALITY, quality);
                cv.put(WeatherContract.AirNowCity.COLUMN_LAST_UPDATE, lastUpdate);
                cv.put(WeatherContract.AirNowCity.COLUMN_LOCATION_ID, locationId);
                return cv;
            }

            @Override
            public void restore(Cursor cursor) {
                // The indexes are positions in CONTENT_PROJECTION, so the cursor must come from a
                // query with that projection in that order.
                mId = cursor.getLong(WeatherContract.AirNowCity.INDEX_ID);
                aqi = cursor.getString(WeatherContract.AirNowCity.INDEX_AQI);
                pm25 = cursor.getString(WeatherContract.AirNowCity.INDEX_PM25);
                pm10 = cursor.getString(WeatherContract.AirNowCity.INDEX_PM10);
                so2 = cursor.getString(WeatherContract.AirNowCity.INDEX_SO2);
                no2 = cursor.getString(WeatherContract.AirNowCity.INDEX_NO2);
                co = cursor.getString(WeatherContract.AirNowCity.INDEX_CO);
                o3 = cursor.getString(WeatherContract.AirNowCity.INDEX_O3);
                quality = cursor.getString(WeatherContract.AirNowCity.INDEX_QUALITY);
                lastUpdate = cursor.getString(WeatherContract.AirNowCity.INDEX_LAST_UPDATE);
                locationId = cursor.getString(WeatherContract.AirNowCity.INDEX_LOCATION_ID);
            }

            public String getAqi() {
                return aqi;
            }

            public static City restoreContentWithId(Context context, long id) {
                // The lookup gets this table's URI and the same projection whose indexes restore
                // relies on.
                return BasicContent.restoreContentWithId(context, City.class,
                        WeatherContract.AirNowCity.CONTENT_URI,
                        WeatherContract.AirNowCity.CONTENT_PROJECTION, id);
            }
        }
    }
}
