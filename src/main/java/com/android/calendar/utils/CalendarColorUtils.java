/*
 * Collects small helpers for the calendar screens. It holds tables that match palette colours to
 * display colours, lighter companion colours and localized colour names. It also converts times
 * for all-day events, formats a date range with an optional lunar date, reads and writes shared
 * preferences, looks up the app version and reloads cursors. A stored palette colour becomes the
 * shown colour through getDisplayColor, and the name, index and pair lookups are keyed on these
 * colour values. The static tables are filled once at class load, except colorNames, which fills
 * on the first getColorNames call. The Time helpers overwrite any recycled Time passed in, so its
 * fields change after the call.
 */
package com.android.calendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.calendar.CalendarController;
import com.android.calendar.state.CollectionUtils;
import com.google.common.collect.Maps;
import com.velberia.calendar.GeneralPreferences;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2.CalendarColors;

import com.velberia.lunar.LunarDate;

import java.util.HashMap;
import java.util.TimeZone;

public class CalendarColorUtils {
    // Maps each calendar color to its lighter companion color.
    public static final HashMap<Integer, Integer> colorPairs = Maps.newHashMap();
    /**
     * Both hold the same values as the first palette pair set in the static block below.
     */
    public static final int blueColor,lightBlueColor;
    private static final SparseArray<String> colorNames = new SparseArray<>();

    static {
        blueColor = Color.parseColor("#679ff6");
        lightBlueColor = Color.parseColor("#a5c9f6");
        // Each companion is stored twice: once under the colour parsed from its hex form and once
        // under its display value from displayColors, so get returns the companion for either. Any
        // other key gives null.
        colorPairs.put(Color.parseColor("#679ff6"), Color.parseColor("#a5c9f6"));
        colorPairs.put(-12344081, Color.parseColor("#a5c9f6"));
        colorPairs.put(Color.parseColor("#48c9bf"), Color.parseColor("#fcc8ff"));
        colorPairs.put(-950024, Color.parseColor("#fcc8ff"));

        colorPairs.put(Color.parseColor("#65ce6a"), Color.parseColor("#c0ec96"));
        colorPairs.put(-10826656, Color.parseColor("#c0ec96"));

        colorPairs.put(Color.parseColor("#f6bf26"), Color.parseColor("#fef1a5"));
        colorPairs.put(-409821, Color.parseColor("#fef1a5"));

        colorPairs.put(Color.parseColor("#f65e58"), Color.parseColor("#fbcdcb"));
        colorPairs.put(-432518, Color.parseColor("#fbcdcb"));

        colorPairs.put(Color.parseColor("#8c71e5"), Color.parseColor("#c9bbf7"));
        colorPairs.put(-7310607, Color.parseColor("#c9bbf7"));

        // The default calendar colour is its own companion, so it has no lighter variant.
        colorPairs.put(CalendarColors.defaultColor,CalendarColors.defaultColor);
    }


    /**
     * Fills the shared cache only while it is empty, reading the strings with the first caller's
     * context. Later calls return the same SparseArray without touching resources, so a change
     * made to it is seen by every later caller.
     */
    public static SparseArray<String> getColorNames(Context context){
        if (CollectionUtils.isEmpty(colorNames)){
            colorNames.put(-12344081,context.getString(R.string.calendar_color_text_blue));
            colorNames.put(-10826656,context.getString(R.string.calendar_color_text_green));
            colorNames.put(-409821,context.getString(R.string.calendar_color_text_yellow));
            colorNames.put(-432518,context.getString(R.string.calendar_color_text_red));
            colorNames.put(-950024,context.getString(R.string.calendar_color_text_flower));
            colorNames.put(-7310607,context.getString(R.string.calendar_color_text_purple));
        }
        return colorNames;
    }

    /**
     * Reads the string afresh on each call. Any value outside the six cases gets the blue name.
     */
    public static String getColorName(Context context,int color){
        switch (color){
            case -12344081: return context.getString(R.string.calendar_color_text_blue);
            case -10826656: return context.getString(R.string.calendar_color_text_green);
            case -409821: return context.getString(R.string.calendar_color_text_yellow);
            case -432518: return context.getString(R.string.calendar_color_text_red);
            case -950024: return context.getString(R.string.calendar_color_text_flower);
            case -7310607: return context.getString(R.string.calendar_color_text_purple);
            default: return context.getString(R.string.calendar_color_text_blue);
        }
    }

    /**
     * Each name accepts two values, one of them the display colour from displayColors. Anything
     * unmatched gets the blue string resource id.
     */
    public static int getColorNameResId(int color) {
        switch (color) {
            case -12006977:
            case -950024: return R.string.calendar_color_text_flower;
            case -10826656:
            case -10105238: return R.string.calendar_color_text_green;
            case -7573019:
            case -7310607: return R.string.calendar_color_text_purple;
            case -631208:
            case -432518: return R.string.calendar_color_text_red;
            case -606426:
            case -409821: return R.string.calendar_color_text_yellow;
            default: return R.string.calendar_color_text_blue;
        }
    }

    /**
     * Gives a display colour's position, 1 to 6, in the same order as getColorNames.
     * SparseIntArray.get returns 0 for a missing key, so 0 means an unknown colour. The table is
     * rebuilt on every call.
     */
    public static int getColorIndex(int color){
        SparseIntArray colorIndex = new SparseIntArray();
        colorIndex.put(-12344081,1);
        colorIndex.put(-10826656,2);
        colorIndex.put(-409821,3);
        colorIndex.put(-432518,4);
        colorIndex.put(-950024,5);
        colorIndex.put(-7310607,6);
        return colorIndex.get(color);
    }

    /**
     * The server's palette colours and the colours the app shows for them; any other colour is
     * shown as it is.
     */
    private static final int[][] displayColors = {
            {Color.parseColor("#679ff6"), -12344081},
            {Color.parseColor("#48c9bf"), -950024},
            {Color.parseColor("#65ce6a"), -10826656},
            {Color.parseColor("#f6bf26"), -409821},
            {Color.parseColor("#f65e58"), -432518},
            {Color.parseColor("#8c71e5"), -7310607},
    };

    /**
     * Scans the six pairs in order and returns on the first match. For example, the value parsed
     * from "#65ce6a" matches the third row and returns -10826656. A colour that matches no first
     * column comes back unchanged.
     */
    public static int getDisplayColor(int color) {
        for (int[] pair : displayColors) {
            if (pair[0] == color) {
                return pair[1];
            }
        }
        return color;
    }

    /**
     * This method and convertColorResource below both hand the colour straight to getDisplayColor,
     * so all three return the same result.
     */
    public static int toDisplayColor(int color) {
        return getDisplayColor(color);
    }

    public static int convertColorResource(int color) {
        return getDisplayColor(color);
    }

    /**
     * The time zone the app shows times in: the device's. The runnable is for a zone that is
     * still loading; the device zone is known at once, so it is never called.
     */
    public static String getTimeZone(Context context, Runnable callback) {
        return TimeZone.getDefault().getID();
    }

    /**
     * Same result as getTimeZone with the same arguments.
     */
    public static String getDefaultTimezone(Context context, Runnable callback) {
        return getTimeZone(context, callback);
    }

    /**
     * An all-day time stored as UTC midnight, moved to the same wall-clock day in tz.
     */
    public static long toLocalAllDayMillis(Time recycle, long utcTime, String tz) {
        if (recycle == null) {
            recycle = new Time();
        }
        // Reading the millis in UTC fixes the wall-clock fields of the stored midnight. Switching
        // the timezone afterwards keeps those fields, so normalize reads them as the same date and
        // hour in tz. For example, a day's 00:00 UTC becomes that day's 00:00 in a UTC-5 zone,
        // five hours later in millis.
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTime);
        recycle.timezone = tz;
        // normalize(true) ignores the isDst flag and recomputes it, so a value left in a recycled
        // Time cannot skew the result.
        return recycle.normalize(true);
    }

    /**
     * A local wall-clock time in tz, moved to the same wall-clock time in UTC (how all-day events
     * are stored).
     */
    public static long convertTimeToZone(Time recycle, long localTime, String tz) {
        if (recycle == null) {
            recycle = new Time();
        }
        // The reverse of toLocalAllDayMillis: the fields are read in tz, then reread as UTC. For
        // example, 09:30 in a UTC+8 zone becomes 09:30 UTC, eight hours later in millis.
        recycle.timezone = tz;
        recycle.set(localTime);
        recycle.timezone = Time.TIMEZONE_UTC;
        return recycle.normalize(true);
    }

    /**
     * The first midnight in tz after theTime.
     */
    public static long getNextMidnight(Time recycle, long theTime, String tz) {
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = tz;
        recycle.set(theTime);
        // monthDay may pass the month's last day, e.g. 31 becomes 32. normalize rolls that into
        // the first of the next month, or year, so no bounds check is needed here.
        recycle.monthDay++;
        recycle.hour = 0;
        recycle.minute = 0;
        recycle.second = 0;
        return recycle.normalize(true);
    }

    /**
     * True when start and end fall on the same day; an all-day end (the next midnight, UTC) counts
     * for the day before it.
     */
    public static boolean isSameDay(long start, long end, boolean allDay, long gmtoff) {
        // An all-day span is measured at offset 0, and its exclusive end is pulled back one
        // millisecond. So an event from 00:00 UTC one day to 00:00 UTC the next gives the same
        // Julian day for both ends.
        if (allDay) {
            return Time.getJulianDay(start, 0) == Time.getJulianDay(end - 1, 0);
        }
        // gmtoff is in seconds, as Time.getJulianDay expects. A timed event ending exactly at
        // midnight counts as the next day, because end is not adjusted here.
        return Time.getJulianDay(start, gmtoff) == Time.getJulianDay(end, gmtoff);
    }

    /**
     * The date and time range of an event as shown in its details, with the lunar date added for a
     * lunar event.
     */
    public static String getDisplayedDatetime(long startMillis, long endMillis, long currentMillis,
            String localTimezone, boolean allDay, Context context, boolean abbreviate,
            boolean isLunar) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        if (abbreviate) {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
        }
        // All-day times are stored as UTC midnights, so they are formatted in UTC to keep the date
        // from shifting. Timed events use the local zone.
        String tz = localTimezone;
        if (allDay) {
            tz = Time.TIMEZONE_UTC;
            // an all-day end is the next midnight; show the last day
            endMillis = Math.max(startMillis, endMillis - 1);
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }
        }
        // The year is shown only when the start's year, read in the formatting zone, differs from
        // the current year in the local zone.
        Time now = new Time(localTimezone);
        now.set(currentMillis);
        Time start = new Time(tz);
        start.set(startMillis);
        if (start.year != now.year) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        // formatDateRange appends to the Formatter's builder, so a fresh one per call keeps
        // earlier output out of the result.
        String text = DateUtils.formatDateRange(context, new java.util.Formatter(new StringBuilder(),
                java.util.Locale.getDefault()), startMillis, endMillis, flags, tz).toString();
        if (isLunar) {
            // An all-day start is a UTC midnight, so its Julian day at offset 0 is the event's
            // date. A timed event passes its millis to LunarDate directly.
            LunarDate lunar = allDay ? LunarDate.fromJulianDay(Time.getJulianDay(startMillis, 0))
                    : new LunarDate(startMillis);
            text = text + " " + lunar.getFullName();
        }
        return text;
    }

    /**
     * Every getter and setter below uses this one preference file. The setters call apply(), which
     * updates memory at once and writes to disk in the background, so a read right after a write
     * sees the new value.
     */
    private static SharedPreferences preferences(Context context) {
        return GeneralPreferences.getSharedPreferences(context);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void setPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setSharedPreference(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the package manager cannot find this package, which makes the version
            // code 0.
            return 0;
        }
    }

    /**
     * Reloads the cursor's rows from the provider; a closed or failing cursor is returned as it is.
     */
    @SuppressWarnings("deprecation")
    public static Cursor requeryCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                // requery reruns the cursor's query in place on the calling thread, so the
                // returned object is the one passed in. A null cursor skips this step and comes
                // back as null.
                cursor.requery();
            } catch (Exception e) {
                // the rows stay as they were
            }
        }
        return cursor;
    }

    /**
     * A narrow screen (less than 360dp on its short side) gets the compact picker layout.
     */
    public static boolean isCompactScreen(Resources resources) {
        // For example, a smallest width of 320dp gives true, and 360dp or more gives false.
        return resources.getConfiguration().smallestScreenWidthDp < 360;
    }

    /**
     * The screen's CalendarController.
     */
    public static CalendarController getCalendarController(Context context) {
        return CalendarController.getInstance(context);
    }
}
