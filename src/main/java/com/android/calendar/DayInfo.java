/*
 * Maps one row of the day-info provider table onto fields. toContentValues writes a row by column
 * name, and restore reads a Cursor row by column index. The static helpers run ContentResolver
 * queries and deletes against CalendarContract2.DayInfo.contentUri, matching rows on date_id or
 * filtering on date, festival_order and invalid. The constructor sets the inherited mBaseUri to
 * the same URI.
 */
package com.android.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.model.BasicContent;
import com.velberia.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-date row of work state, lunar date and festival data, stored through
 * CalendarContract2.DayInfo.
 */
public class DayInfo extends BasicContent {

    private static final String TAG = "DayInfo";

    /**
     * STATUS_VALID matches the literal invalid=0 filter in getLatestUpdate.
     */
    public static final int STATUS_VALID = 0;
    public static final int STATUS_INVALID = 1;
    // 默认
    public static final int WORK_STATE_WORK_DEFAULT = 0;
    // 正常上班日
    public static final int WORK_STATE_WORK_DAY = 1;
    // 休息日
    public static final int WORK_STATE_REST_DAY = 2;
    // 上半天班
    public static final int WORK_STATE_WORK_MORNING = 3;
    // 下半天班
    public static final int WORK_STATE_WORK_AFTERNOON = 4;

    /** id */
    @SerializedName("id")
    private long dateId;

    /**
     * Compared numerically with a millisecond timestamp in getLatestLunarFestval.
     */
    @SerializedName("date")
    private long date;

    /** 创建日期 */
    @SerializedName("create_time")
    private long createTime;

    /** 最后更新时间 */
    @SerializedName("last_update_time")
    private long lastUpdateTime;

    /** 上班状态, 0(默认) , 1(上班), 2(放假), 3(上半天班), 4(下半天班)*/
    @SerializedName("work_state")
    private int workState;

    /** 农历日期*/
    @SerializedName("lunar_day")
    private String lunarDay;
    /** 节日*/
    @SerializedName("festival")
    private String festival;
    /** 节日排序*/
    @SerializedName("festival_order")
    private int festivalOrder;

    @SerializedName("lunar_detail")
    private String lunarDetail;

    /** 节日安排*/
    @SerializedName("festival_detail")
    private String festivalDetail;

    /** 是否无效（0有效；1无效） */
    @SerializedName("invalid")
    private int invalid;

    /**
     * Points the inherited mBaseUri at the day-info table, so base-class operations on this object
     * target that URI.
     */
    public DayInfo() {
        mBaseUri = CalendarContract2.DayInfo.contentUri;
    }

    @Override
    public ContentValues toContentValues() {
        // Keys are the provider column names. mId is not written, and dateId goes under date_id. A
        // null String field is stored as SQL NULL.
        ContentValues values = new ContentValues();

        values.put("date_id", dateId);
        values.put("date", date);
        values.put("create_time", createTime);
        values.put("last_update_time", lastUpdateTime);
        values.put("work_state", workState);
        values.put("lunar_day", lunarDay);
        values.put("festival", festival);
        values.put("festival_order", festivalOrder);
        values.put("lunar_detail", lunarDetail);
        values.put("festival_detail", festivalDetail);
        values.put("invalid", invalid);

        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        // A null cursor only logs a warning and leaves every field unchanged.
        if (cursor == null) {
            Log.w(TAG, "Invalid cursor");
            return;
        }
        // Read by column position, so the order of CalendarContract2.DayInfo.columns must
        // match these indexes: 0 row id, 1 date_id, 4 last_update_time, 11 invalid.
        mId = cursor.getLong(0);
        dateId = cursor.getLong(1);
        date = cursor.getLong(2);
        createTime = cursor.getLong(3);
        lastUpdateTime = cursor.getLong(4);
        workState = cursor.getInt(5);
        lunarDay = cursor.getString(6);
        festival = cursor.getString(7);
        festivalOrder = cursor.getInt(8);
        lunarDetail = cursor.getString(9);
        festivalDetail = cursor.getString(10);
        invalid = cursor.getInt(11);
    }

    public long getDateId() {
        return dateId;
    }

    public void setDateId(long dateId) {
        this.dateId = dateId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getWorkState() {
        return workState;
    }

    public void setWorkState(int workState) {
        this.workState = workState;
    }

    public String getLunarDay() {
        return lunarDay;
    }

    public void setLunarDay(String lunarDay) {
        this.lunarDay = lunarDay;
    }

    public String getFestival() {
        return festival;
    }

    public void setFestival(String festival) {
        this.festival = festival;
    }

    public String getFestivalDetail() {
        return festivalDetail;
    }

    public void setFestivalDetail(String festivalDetail) {
        this.festivalDetail = festivalDetail;
    }

    public int getFestivalOrder() {
        return festivalOrder;
    }

    public void setFestivalOrder(int festivalOrder) {
        this.festivalOrder = festivalOrder;
    }

    public String getLunarDetail() {
        return lunarDetail;
    }

    public void setLunarDetail(String lunarDetail) {
        this.lunarDetail = lunarDetail;
    }

    public int getInvalid() {
        return invalid;
    }

    public void setInvalid(int invalid) {
        this.invalid = invalid;
    }

    /**
     * Looks up one row by its provider row id through the inherited generic restore helper.
     */
    public static DayInfo restoreContentWithId(Context context, long id) {
        return restoreContentWithId(context,
                DayInfo.class,
                CalendarContract2.DayInfo.contentUri,
                CalendarContract2.DayInfo.columns,
                id);
    }

    /**
     * Returns up to maxCount rows dated at or after timeInMillis that have a lunar_day and a
     * festival_order of 1, earliest first. For example, maxCount 3 with five matches returns the
     * first three by date, and maxCount 0 returns an empty list. A null cursor also yields an
     * empty list.
     */
    public static List<DayInfo> getLatestLunarFestval(Context context, long timeInMillis, int maxCount) {
        List<DayInfo> fullWeekList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                CalendarContract2.DayInfo.contentUri,
                CalendarContract2.DayInfo.columns,
                "date>=? AND lunar_day IS NOT NULL AND festival_order = 1",
                new String[]{String.valueOf(timeInMillis)},
                "date ASC"
        );
        if (cursor != null) {
            try {
                int count = 0;
                // The count check stops the copy at maxCount, even though the cursor may hold more
                // rows.
                while (cursor.moveToNext() && count < maxCount) {
                    DayInfo info = new DayInfo();
                    info.restore(cursor);
                    fullWeekList.add(info);
                    count++;
                }
            } finally {
                // Closed in finally so that the cursor is released even if restore throws.
                cursor.close();
            }
        }
        return fullWeekList;
    }

    /**
     * Returns the first row whose date_id equals the argument, or null when there is no match or
     * the query returns a null cursor.
     */
    public static DayInfo restoreContentWithServerId(Context context, long dateId) {
        DayInfo calendar = null;
        Cursor cursor = context.getContentResolver().query(
                CalendarContract2.DayInfo.contentUri,
                CalendarContract2.DayInfo.columns,
                "date_id=?",
                new String[]{String.valueOf(dateId)},
                null);
        if(cursor != null){
            try{
                if(cursor.moveToFirst()){
                    calendar = new DayInfo();
                    calendar.restore(cursor);
                }
            }finally {
                cursor.close();
            }
        }
        return calendar;
    }


    /**
     * Builds a map from date_id to last_update_time over every row, read directly from columns 1
     * and 4 as in restore. If a date_id repeats, the row read last wins.
     */
    public static Map<Long, Long> restoreIdAndLastUpdateTime(Context context){
        Map<Long, Long> idAndTime = Maps.newHashMap();
        Cursor cursor = context.getContentResolver()
                .query(
                        CalendarContract2.DayInfo.contentUri,
                        CalendarContract2.DayInfo.columns,
                        null, null, null);
        if(cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long dateId = cursor.getLong(1);
                    long lastUpdate = cursor.getLong(4);
                    idAndTime.put(dateId, lastUpdate);
                }
            } finally {
                cursor.close();
            }
        }
        return idAndTime;
    }

    /**
     * Deletes every row with this date_id and returns how many were removed. It returns 0 without
     * querying when context is null, and logs a warning when nothing matched.
     */
    public static int deleteWithId(Context context, long dateId) {
        int deletedCount = 0;
        if (context == null) {
            LogUtils.debug(LogUtils.defaultTag, "deleteWithId context is invalid");
        } else {
            deletedCount =
                    context.getContentResolver().delete(
                            CalendarContract2.DayInfo.contentUri,
                            "date_id=?",
                            new String[]{String.valueOf(dateId)}
                    );

            if (deletedCount <= 0) {
                LogUtils.warn(TAG, "delete item error, Id: " + dateId);
            }
        }
        return deletedCount;
    }

    /**
     * Returns the last_update_time of the most recently updated row with invalid=0. The string
     * "limit 1" is appended to the sort order given to the provider. The result stays 0 when
     * context is null, no row matches, or the query throws, because the exception is printed and
     * swallowed.
     */
    public static long getLatestUpdate(Context context) {
        long latestUpdate = 0;
        if (context == null) {
            LogUtils.debug(LogUtils.defaultTag, "deleteWithId context is invalid");
        } else {
            Cursor cursor = context.getContentResolver().query(CalendarContract2.DayInfo.contentUri,
                        CalendarContract2.DayInfo.columns,
                        "invalid=0",
                        null,
                        "last_update_time DESC limit 1"
            );
            try {
                if (cursor != null && cursor.moveToNext()) {
                    DayInfo dayInfo = new DayInfo();
                    dayInfo.restore(cursor);
                    latestUpdate = dayInfo.getLastUpdateTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor may be null here, either from the query itself or when the query
                // threw, so it is checked before closing.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return latestUpdate;
    }



}
