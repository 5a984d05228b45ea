/*
 * Keeps one process-wide map from day date to DayInfo, filled from the DayInfo provider one year
 * at a time. get loads a year's rows only when the requested year differs from the last one asked
 * for. It returns the live map itself, so put and all callers share the same state. clear drops
 * the map and resets the year to 0.
 */
package com.velberia.calendar.model;

import android.content.Context;
import android.database.Cursor;

import com.google.common.collect.Maps;
import com.velberia.calendar.provider.EventContract;

import java.util.Calendar;
import java.util.Map;

public class DayInfoCache {
    private static DayInfoCache sInstance = null;

    private Context mContext;
    /**
     * Not emptied when another year is loaded, so entries of earlier years stay in it until clear.
     */
    private Map<Long, DayInfo> mDayInfoList;
    private int mYear;

    private DayInfoCache(Context context) {
        mContext = context.getApplicationContext();
    }

    public static DayInfoCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DayInfoCache(context);
        }
        return sInstance;
    }

    public synchronized void clear() {
        if (mDayInfoList != null) {
            mDayInfoList.clear();
        }
        mDayInfoList = null;
        mYear = 0;
    }

    public synchronized Map<Long, DayInfo> get(int year) {
        if (mDayInfoList == null) {
            mDayInfoList = Maps.newHashMap();
        }

        // mYear 0 marks nothing loaded; asking for year 0 after clear skips the query and returns
        // an empty map.
        if (mYear != year) {
            Calendar calendar = Calendar.getInstance();

            // 先清空数据
            calendar.clear();
            // Because clear zeroed every time field, the range runs from local midnight on January
            // 1 to local midnight on December 31; a row stamped later on December 31 falls outside
            // it.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DATE, 1);
            long startTime = calendar.getTimeInMillis();

            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar.set(Calendar.DATE, 31);
            long endTime = calendar.getTimeInMillis();

            Cursor cursor = mContext.getContentResolver().query(EventContract.DayInfo.CONTENT_URI, EventContract.DayInfo.CONTENT_PROJECTION,
                    "date>= ? AND date<= ?", new String[]{ String.valueOf(startTime), String.valueOf(endTime)}, "date");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        DayInfo di = new DayInfo();
                        di.restore(cursor);
                        mDayInfoList.put(di.getDate(), di);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        mYear = year;
        return mDayInfoList;
    }

    public synchronized void put(long key, DayInfo di) {
        if (mDayInfoList == null) {
            mDayInfoList = Maps.newHashMap();
        }
        mDayInfoList.put(key,di);
    }


}
