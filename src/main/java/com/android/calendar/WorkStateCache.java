/*
 * Caches per-day info rows from the calendar provider in one map keyed by each day's date in
 * milliseconds, held by a lazily created singleton on the application context. loadYear queries
 * one year's rows into the map, reload reads every row again into the same map, and getWorkState
 * looks a Julian day up in it. Until loadYear or reload has filled the map, every lookup returns
 * 0.
 */
package com.android.calendar;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.util.LruCache;

import com.google.common.collect.Maps;
import com.velberia.calendar.provider.CalendarContract2;

import java.util.Calendar;
import java.util.Map;

public class WorkStateCache {

    public static LruCache<Integer, DayInfo> dayInfoCache = new LruCache<Integer, DayInfo>(512 * 1024);

    private static WorkStateCache instance;

    private Map<Long, DayInfo> dayInfos;

    private int loadedYear;

    private Context appContext;

    private WorkStateCache(Context context) {
        // Keeping the application context means the singleton does not hold on to the Context
        // passed by the caller.
        appContext = context.getApplicationContext();
    }

    public static WorkStateCache getInstance(Context context) {
        if (instance == null) {
            instance = new WorkStateCache(context);
        }
        return instance;
    }

    public synchronized Map<Long, DayInfo> loadYear(int year) {
        // The map is created once and never replaced, so rows from every year loaded so far stay
        // in it and callers keep the same reference.
        if (dayInfos == null) {
            dayInfos = Maps.newHashMap();
        }
        // A query runs only when the year changes; asking again for the loaded year returns the
        // map as it is.
        if (loadedYear != year) {
            Calendar calendar = Calendar.getInstance();
            // clear zeroes the time fields, so both bounds are local midnights: January 1 at 00:00
            // and December 31 at 00:00. A row dated later on December 31 falls outside the range.
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            long minDate = calendar.getTimeInMillis();

            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar.set(Calendar.DAY_OF_MONTH, 31);
            long maxDate = calendar.getTimeInMillis();
            Cursor cursor = appContext.getContentResolver().query(CalendarContract2.DayInfo.contentUri,
                    CalendarContract2.DayInfo.columns, "date>= ? AND date<= ?",
                    new String[] { String.valueOf(minDate), String.valueOf(maxDate) }, "date");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        DayInfo info = new DayInfo();
                        info.restore(cursor);
                        // A row whose date is already in the map replaces the earlier entry.
                        dayInfos.put(info.getDate(), info);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        loadedYear = year;
        return dayInfos;
    }

    /**
     * Reads every stored day again into the same map (it holds every year loaded so far), so the
     * views holding it see synced days and no longer see withdrawn ones.
     */
    public synchronized void reload() {
        if (dayInfos == null) {
            return;
        }
        // Clearing before the full read is what drops days no longer stored.
        dayInfos.clear();
        Cursor cursor = appContext.getContentResolver().query(CalendarContract2.DayInfo.contentUri,
                CalendarContract2.DayInfo.columns, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    DayInfo info = new DayInfo();
                    info.restore(cursor);
                    dayInfos.put(info.getDate(), info);
                }
            } finally {
                cursor.close();
            }
        }
    }

    public int getWorkState(int julianDay) {
        int result = 0;
        Time time = new Time();
        time.setJulianDay(julianDay);
        if (dayInfos == null) {
            result = 0;
        } else {
            // setJulianDay places the time at local midnight of that day, so the lookup hits only
            // when a stored date equals exactly that value; a missing day yields 0.
            DayInfo info = dayInfos.get(time.toMillis(false));
            result = info == null ? 0 : info.getWorkState();
        }
        return result;
    }
}
