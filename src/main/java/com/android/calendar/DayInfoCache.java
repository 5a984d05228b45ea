/*
 * Holds day information records, keyed by date, for one year at a time in a process-wide
 * singleton. get(year) runs a content-provider query for that year's rows whenever the requested
 * year differs from the last one, then returns the shared map. put adds single entries, and clear
 * empties the map and forgets the year so the next get reloads. The map is not emptied when the
 * year changes, so entries from years loaded earlier remain in it.
 */
package com.android.calendar;

import android.content.Context;
import android.database.Cursor;
import android.util.LruCache;

import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Map;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * 缓存24节气，假期等天相关信息
 */
public class DayInfoCache {

    /**
     * LruCache without an overridden sizeOf counts entries, so this caps the static cache at
     * 0x80000 entries.
     */
    private static final int DAYINFO_CACHE_SIZE = 0x80000;
    public static LruCache<Integer,DayInfo> sDayInfoCache = new LruCache<Integer, DayInfo>(DAYINFO_CACHE_SIZE);

    private Context mContext;
    private static DayInfoCache sInstance;

    private Map<Long,DayInfo> mDayInfoList;

    private int mYear;

    private DayInfoCache (Context context) {
        // Keeps the application context so the singleton does not hold on to the activity that
        // created it.
        mContext = context.getApplicationContext();
    }

    public static DayInfoCache getInstance (Context context) {
        if (sInstance == null) {
            sInstance = new DayInfoCache(context);
        }
        return sInstance;
    }

    /**
     * Resetting mYear to 0 forces the next get to query again.
     */
    public synchronized void clear () {
        if (mDayInfoList != null) {
            mDayInfoList.clear ();
        }
        mDayInfoList = null;
        mYear = 0;
    }

    public synchronized Map<Long, DayInfo> get(int year) {
        if (mDayInfoList == null) {
            mDayInfoList = Maps.newHashMap();
        }

        if (mYear != year) {

            // Bounds are midnight of January 1 and midnight of December 31 of the year in the
            // default time zone; the query keeps rows with date between them inclusive, ordered by
            // date.
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(Calendar.YEAR,year);
            c.set(Calendar.MONTH,Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH,1);
            long start = c.getTimeInMillis();
            c.set(Calendar.MONTH,Calendar.DECEMBER);
            c.set(Calendar.DAY_OF_MONTH,31);
            long end = c.getTimeInMillis();
            Cursor cursor = mContext.getContentResolver().query(CalendarContract2.DayInfo.contentUri,CalendarContract2.DayInfo.columns,"date>= ? AND date<= ?",new String[]{String.valueOf(start),String.valueOf(end)},"date");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        DayInfo di = new DayInfo();
                        di.restore(cursor);
                        mDayInfoList.put(di.getDate(),di);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if restore throws.
                    cursor.close();
                }
            }
        }
        // The year is recorded even when the query returns no cursor, so a failed query is not
        // retried until the year changes or clear runs.
        mYear = year;
        return mDayInfoList;
    }

    /**
     * Adds or replaces one entry without touching mYear, so it does not trigger or prevent a
     * reload.
     */
    public synchronized void put (long date,DayInfo di) {
        if (mDayInfoList == null) {
            mDayInfoList = Maps.newHashMap();
        }
        mDayInfoList.put(date,di);
    }

}
