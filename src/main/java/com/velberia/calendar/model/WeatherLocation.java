/*
 * Describes one weather location in three forms. Gson fills it from JSON, toContentValues turns it
 * into a row for the location content URI, and restore reads a row back by column position. The
 * static helpers query that URI by row id or by location id and return the first match, or null.
 */
package com.velberia.calendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.WeatherContract;
import com.velberia.mail.utils.LogUtils;

public class WeatherLocation extends BasicContent {

    private static final String TAG = "WeatherLocation";

    /**
     * Only id and timezone_offset are renamed for JSON. Gson matches every other field by its own
     * name, so renaming a field changes the JSON key it reads.
     */
    @SerializedName("id")
    String locationId;
    String name;
    String country;
    String timezone;
    @SerializedName("timezone_offset")
    String timezoneOffset;
    String lastUpdate;
    String path;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Points the base URI at the location table, so BasicContent code that uses mBaseUri targets
     * it.
     */
    public WeatherLocation() {
        mBaseUri = WeatherContract.Location.CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        // The row id mId is not part of these values.
        ContentValues content = new ContentValues();
        content.put("location_id", locationId);
        content.put("name", name);
        content.put("country", country);
        content.put("timezone", timezone);
        content.put("timezone_offset", timezoneOffset);
        content.put("last_update", lastUpdate);
        content.put("path", path);
        return content;
    }

    @Override
    public void restore(Cursor cursor) {
        // A null cursor only logs a warning and leaves every field as it was.
        if (cursor == null) {
            LogUtils.w(TAG, "weather location curosr is null");
            return;
        }

        // Indexes follow CONTENT_PROJECTION, not the order of toContentValues. Path comes at 4,
        // before timezone at 5 and timezone_offset at 6, so any change to the projection must be
        // mirrored here.
        mId = cursor.getLong(0);
        locationId = cursor.getString(1);
        name = cursor.getString(2);
        country = cursor.getString(3);
        path = cursor.getString(4);
        timezone = cursor.getString(5);
        timezoneOffset = cursor.getString(6);
        lastUpdate = cursor.getString(7);
    }

    public static WeatherLocation restoreContentWithId(Context context, long id) {
        return BasicContent.restoreContentWithId(context, WeatherLocation.class,
                WeatherContract.Location.CONTENT_URI, WeatherContract.Location.CONTENT_PROJECTION, id);
    }

    /**
     * Returns null at once, without querying, for a null context or a null or empty id. Otherwise
     * only the first matching row is used, and the cursor is closed even if restore throws.
     */
    public static WeatherLocation restoreContentWithLocationId(Context context, String locId) {
        WeatherLocation weatherLocation = null;
        if (context == null || TextUtils.isEmpty(locId)) {
            return weatherLocation;
        }

        Cursor cursor = context.getContentResolver().query(WeatherContract.Location.CONTENT_URI,
                WeatherContract.Location.CONTENT_PROJECTION, "location_id= ?", new String[]{locId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    weatherLocation = new WeatherLocation();
                    weatherLocation.restore(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return weatherLocation;
    }
}
