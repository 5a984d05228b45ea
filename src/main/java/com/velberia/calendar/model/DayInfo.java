/*
 * Holds one calendar day's record (work state, lunar day, festival text and order, lunar detail,
 * and a deleted flag) and moves it between three forms: Gson fields named by @SerializedName,
 * ContentValues for writes, and cursor rows read back by column position. Static helpers query the
 * EventContract.DayInfo provider by date, by the date_id key, or by newest last_update_time, and
 * delete by date_id. The JSON "id" lands in dateId and the date_id column, while the inherited mId
 * holds the local row id from cursor column 0, so lookups by local id and by date_id are separate
 * paths.
 */
package com.velberia.calendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.EventContract;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DayInfo extends BasicContent {

    private static final String TAG = "DayInfo";

    /**
     * 非工作日
     */
    public static final int WORK_STATE_REST_DAY = 2;

    /**
     * 工作日
     */
    public static final int WORK_STATE_WORK_DAY = 1;

    /**
     * 上半天班
     */
    public static final int WORK_STATE_WORK_MORNING = 3;

    /**
     * 下半天班
     */
    public static final int WORK_STATE_WORK_AFTERNOON = 4;

    /**
     * 按星期排休
     */
    public static final int WORK_STATE_WORK_DEFAULT = 0;

    /**
     * Values of the invalid column; getLatestUpdate looks only at rows equal to STATUS_VALID.
     */
    public static final int STATUS_VALID = 0;
    public static final int STATUS_INVALID = 1; //已删除

    /**
     * Read from JSON "id" and stored as date_id; restoreContentWithServerId, deleteWithId and
     * restoreIdAndLastUpdateTime all match on this value, not on the local mId.
     */
    @SerializedName("id")
    private long dateId;            // 日历ID

    /**
     * Compared with millisecond instants from Calendar in DayInfoCache and with baseTime in
     * getLatestLunarFestval, and used there as the cache key.
     */
    @SerializedName("date")
    private long date;              // 日期

    @SerializedName("create_time")
    private long createTime;        // 创建时间

    /**
     * Read back at cursor column 4 by restoreIdAndLastUpdateTime, and the newest valid value is
     * what getLatestUpdate returns.
     */
    @SerializedName("last_update_time")
    private long lastUpdateTime;    // 更新时间

    /**
     * Holds one of the WORK_STATE_ constants; 0 means rest days follow the weekday.
     */
    @SerializedName("work_state")
    private int workState;          // 工作日

    @SerializedName("lunar_day")
    private String lunarDay;        // 农历历日

    @SerializedName("festival")
    private String festival;        // 假日

    @SerializedName("festival_detail")
    private String festivalDetail;  // 假日详情

    @SerializedName("festival_order")
    private int festivalOrder;      // 显示优先级

    @SerializedName("lunar_detail")
    private String lunarDetail;     // 今日宜，今日忌

    @SerializedName("invalid")
    private int invalid;            // 是否已经被删除

    /**
     * Points the inherited base URI at the DayInfo table, so inherited operations that use
     * mBaseUri target it.
     */
    public DayInfo() {
        mBaseUri = EventContract.DayInfo.CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        // Keys here are column names, unlike restore, which reads by position; the local mId is
        // not included.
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
        // A null cursor leaves every field unchanged.
        if (cursor == null) {
            Log.w(TAG, "Invalid cursor");
            return;
        }
        // Columns are read by position, so the cursor must list the local id, date_id, date,
        // create_time, last_update_time, work_state, lunar_day, festival, festival_order,
        // lunar_detail, festival_detail and invalid in this order; every query in these files
        // passes CONTENT_PROJECTION for that.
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

    public int getInvalid() { return invalid; }

    public void setInvalid(int invalid) { this.invalid = invalid;  }

    /**
     * Looks up by the local row id through the shared BasicContent helper, not by date_id.
     */
    public static DayInfo restoreContentWithId(Context context, long id) {
        return BasicContent.restoreContentWithId(context, DayInfo.class, EventContract.DayInfo.CONTENT_URI,
                EventContract.DayInfo.CONTENT_PROJECTION, id);
    }

    /**
     * Returns up to count rows dated at or after baseTime that have a lunar day and festival_order
     * 1, earliest first; a count of 0 or less, or a null cursor, gives an empty list.
     */
    public static List<DayInfo> getLatestLunarFestval(Context context, long baseTime, int count) {
        List<DayInfo> result = new ArrayList<DayInfo>();
        Cursor cursor = context.getContentResolver().query(EventContract.DayInfo.CONTENT_URI, EventContract.DayInfo.CONTENT_PROJECTION,
                "date>=? AND lunar_day IS NOT NULL AND festival_order = 1", new String[] { String.valueOf(baseTime) }, "date ASC");
        if (cursor != null) {
            try {
                // With count 3 and ten matching rows, the loop keeps the first three by date and
                // stops.
                for (int i = 0; cursor.moveToNext() && i < count; ++i) {
                    DayInfo di = new DayInfo();
                    di.restore(cursor);
                    result.add(di);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first row whose date_id equals dateServerId, or null when none matches or the
     * query returns no cursor.
     */
    public static DayInfo restoreContentWithServerId(Context context, long dateServerId) {
        DayInfo result = null;
        Cursor cursor = context.getContentResolver().query(EventContract.DayInfo.CONTENT_URI, EventContract.DayInfo.CONTENT_PROJECTION,
                "date_id=?", new String[] { String.valueOf(dateServerId) }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new DayInfo();
                    result.restore(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a date_id to last_update_time map over every row, including ones marked invalid,
     * since there is no selection; if two rows share a date_id, the one read later wins.
     */
    public static Map<Long, Long> restoreIdAndLastUpdateTime(Context context) {
        Map<Long, Long> map = Maps.newHashMap();
        Cursor cursor = context.getContentResolver().query(EventContract.DayInfo.CONTENT_URI, EventContract.DayInfo.CONTENT_PROJECTION, null,
                null, null);
        if (cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    // Positions 1 and 4 are date_id and last_update_time, the same positions
                    // restore uses.
                    long dateServerId = cursor.getLong(1);
                    long lastUpdateTime = cursor.getLong(4);
                    map.put(dateServerId, lastUpdateTime);
                }
            } finally {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Deletes by date_id and returns the number of rows removed; a null context returns 0 without
     * touching the provider, and a count of 0 or less is only logged.
     */
    public static int deleteWithId(Context context, long dateServerId) {
        if (context == null) {
            LogUtils.d(LogUtils.TAG, "deleteWithId context is invalid");
            return 0;
        }
        int effectRow = context.getContentResolver().delete(EventContract.DayInfo.CONTENT_URI, "date_id=?",
                new String[] { String.valueOf(dateServerId) });
        if (effectRow <= 0) {
            LogUtils.w(TAG, "delete item error, Id: " + dateServerId);
        }
        return effectRow;
    }

    /**
     * Returns the last_update_time of the newest row whose invalid equals STATUS_VALID, or 0 when
     * the context is null, no such row exists, or reading the row throws.
     */
    public static long getLatestUpdate(Context context) {
        if (context == null) {
            LogUtils.d(LogUtils.TAG, "deleteWithId context is invalid");
            return 0;
        }
        // Appends limit 1 to the sort order to ask for only the newest row; moveToNext then reads
        // just that first row.
        Cursor cursor = context.getContentResolver().query(EventContract.DayInfo.CONTENT_URI, EventContract.DayInfo.CONTENT_PROJECTION, "invalid=" + STATUS_VALID, null, "last_update_time DESC limit 1");
        long latestUpdateTime = 0L;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    DayInfo latestItem = new DayInfo();
                    latestItem.restore(cursor);
                    latestUpdateTime = latestItem.lastUpdateTime;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return latestUpdateTime;
    }
}
