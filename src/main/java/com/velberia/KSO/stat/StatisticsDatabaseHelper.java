/*
 * Stores app statistics in SQLite: crash reports, user click events, custom events, usage
 * sessions, count events and type-3 events, each in its own table. One process-wide helper,
 * obtained through getInstance, keeps a single writable database in a static field, and most
 * operations first call checkWritableDatabase and return an empty or default result when no
 * writable handle is available. Readers are meant to be used in nested steps: distinct accounts,
 * then distinct names or dates for one account, then the values themselves. Several of those value
 * reads record the highest _id they returned in a static field per table. deleteTable later
 * removes rows up to those recorded ids, so reading must happen before deleting, and rows inserted
 * after the read are kept.
 */
package com.velberia.KSO.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velberia.KSO.stat.CustomEvent.CustomEvent;
import com.velberia.KSO.stat.Events.KSOHistory;
import com.velberia.KSO.stat.Events.UserClickEventInfo;
import com.velberia.KSO.stat.Utils.DESUtil;
import com.velberia.KSO.stat.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton SQLiteOpenHelper for the statistics database. Public methods are synchronized on the
 * one instance, so an existence check and the insert that follows it cannot interleave with
 * another caller.
 */
public class StatisticsDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = KSOStat.TAG;
    private static final String DB_NAME = "KSOStat.db";
    /**
     * Raising this value makes the platform call onUpgrade with the stored old version. Each
     * schema change therefore needs its own oldVersion branch there, and the CREATE statements
     * below must match the newest schema.
     */
    private static int DB_VERSION = 6;

    /**
     * Built lazily by getInstance and stays null if the first calls pass a null context.
     */
    private static StatisticsDatabaseHelper mInstance;
    /**
     * Cached handle used by every query. checkWritableDatabase replaces it whenever it is null,
     * read-only or closed.
     */
    private static SQLiteDatabase mWritableDatabase;
    /**
     * Each of these fields holds the highest _id read from one table. They start at 0, and
     * AUTOINCREMENT ids start at 1, so deleteTable removes nothing from a table until that table
     * has been read. Because they are static, they are shared by every caller in the process.
     */
    private static int mUsageHistoryMaxId = 0;
    private static int mUserClickEventMaxId = 0;
    private static int mType3EventMaxId = 0;
    private static int mCustomEventMaxId = 0;
    private static int mCountEventMaxId = 0;
    private static int mCrashInfoMaxId = 0;

    /**
     * Appended to "_id" in ORDER BY clauses so rows come back in insertion order and the last row
     * of a cursor has the largest id.
     */
    private static String orderByAsc = " ASC";

    /**
     * The md5 column lets insertCrashInfo skip a report that is already stored. crashTime and
     * stackTrace become the key and the value of each JSON entry in getCrashInfoByVersion.
     */
    private final static String CRASH_TAB = "create table if not exists CrashInfo("
            + "_id integer primary key " + "autoincrement," + "md5 text," + "crashVersion text,"
            + "stackTrace text," + "crashTime bigint" + ")";

    /**
     * EventTime is declared as text, but getUserClickEventTimesByUserAndEventID reads it with
     * getLong.
     */
    private final static String USER_CLICK_EVENT_TABLE = "create table if not exists UserClickEvents("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "EventID text,"
            + "EventTime text,"
            + "EventActiveEmailAccount text"
            + ")";

    /**
     * CustomEventOverallVersion was added in schema v2, and onUpgrade adds it to older databases.
     * EventValue is expected to hold a JSON object string.
     */
    private final static String CUSTOM_EVENT_TABLE = "create table if not exists CustomEvents("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "CustomEventOverallVersion text,"
            + "EventName text,"
            + "EventValue text" + ")";

    /**
     * appRunState is "running" for a session that is still open and "done" once it has finished.
     * Only done rows count toward durations and can be deleted.
     */
    private final static String CREATE_USAGE_HISTORY_TABLE = "create table if not exists UsageHistory("
            + "_id integer primary key "
            + "autoincrement,"
            + "startTime long,"
            + "endTime long,"
            + "appRunState text"
            + ")";

    /**
     * Each insertCountEvent call adds its own row. Counts are never summed here, so one account,
     * date and name can have many rows.
     */
    private final static String COUNT_EVENT_TABLE = "create table if not exists CountEvents("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "account text,"
            + "eventName text,"
            + "eventCount integer,"
            + "eventDate text" + ")";

    /**
     * Type-3 events are grouped by account, name and eventDate, and their payload is kept as a raw
     * JSON string.
     */
    private final static String TYPE3_EVENT_TABLE = "create table if not exists Type3EventTable("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "account text,"
            + "eventName text,"
            + "eventJson text,"
            + "eventDate text" + ")";

    /**
     * Private so that getInstance is the only way to create the helper.
     */
    private StatisticsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Uses double-checked locking, so only the first successful call creates the helper. If that
     * call passes a null context, it logs an error and returns null, and a later call with a
     * non-null context tries again.
     */
    public static StatisticsDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (StatisticsDatabaseHelper.class) {
                if (mInstance == null) {
                    if (context != null) {
                        mInstance = new StatisticsDatabaseHelper(context);
                        // Opens the database right away, so onCreate or onUpgrade runs during
                        // construction rather than on the first read or write.
                        mInstance.checkWritableDatabase();
                    } else {
                        LogUtil.e(TAG, "Init StatisticsDatabaseHelper failed because of null context.");
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns true when the cached handle can be written. Otherwise it opens a handle through the
     * helper, caches it and returns true. It returns false, leaving the old cached value in place,
     * when the handle it gets is null or read-only.
     */
    private synchronized boolean checkWritableDatabase() {
        if (mWritableDatabase == null || mWritableDatabase.isReadOnly()
                || !mWritableDatabase.isOpen()) {
            // mInstance is this same object, because getInstance assigns it before calling this
            // method.
            SQLiteDatabase mDatabase = mInstance.getWritableDatabase();
            if (mDatabase == null || mDatabase.isReadOnly()) {
                return false;
            }
            mWritableDatabase = mDatabase;
            return true;
        } else {
            return true;
        }
    }

    /**
     * Runs only when the database file is new. It creates all six tables at the current schema, so
     * onUpgrade's steps are never needed for a fresh install.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        db.execSQL(CRASH_TAB);
        db.execSQL(USER_CLICK_EVENT_TABLE);
        db.execSQL(CUSTOM_EVENT_TABLE);
        db.execSQL(CREATE_USAGE_HISTORY_TABLE);
        db.execSQL(COUNT_EVENT_TABLE);
        db.execSQL(TYPE3_EVENT_TABLE);
    }

    /**
     * The steps add up: each branch whose version is above oldVersion runs, in order. For example,
     * going from v3 to v6 creates CountEvents from the current statement, which already has
     * account. The v5 check then finds that column and skips the ALTER, and finally
     * Type3EventTable is created.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "Upgrade from v" + oldVersion + " to " + newVersion);
        if (oldVersion < 2) {
            // SQLite's ADD COLUMN fails if the column already exists, so the existence check keeps
            // the step safe on a table that already has it.
            if (!isColumnExist(db, "CustomEvents",
                    "CustomEventOverallVersion")) {
                db.execSQL("alter table " + "CustomEvents" + " add "
                        + "CustomEventOverallVersion" + " text ");
            }
        }
        if (oldVersion < 3) {
            if (!isColumnExist(db, "UsageHistory", "appRunState")) {
                // The default of done marks every session recorded before the upgrade as finished.
                // Those rows are then counted by setUsageDurationsForEachDay and can be removed by
                // deleteTable.
                db.execSQL("alter table " + "UsageHistory" + " add "
                        + "appRunState"
                        + " text "
                        + "default "
                        + "done");
            }
        }
        if (oldVersion < 4) {
            // create if not exists makes this a no-op when the table is already present.
            db.execSQL(COUNT_EVENT_TABLE);
        }
        if (oldVersion < 5) {
            if (!isColumnExist(db, "CountEvents", "account")) {
                db.execSQL("alter table " + "CountEvents" + " add "
                        + "account" + " text ");
            }
        }
        if (oldVersion < 6) {
            db.execSQL(TYPE3_EVENT_TABLE);
        }
    }

    /**
     * Stores one row per call, stamped with DESUtil.getTodayTimestampString. That string is the
     * eventDate key later used by getDistinctType3EventTimeByNameAndAccount and
     * getType3EventsByTimeAndNameAndAccount.
     */
    public synchronized void insertType3Event(String eventName, String json, String account) {
        if (!checkWritableDatabase()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("eventName", eventName);
        values.put("eventJson", json);
        values.put("eventDate", DESUtil.getTodayTimestampString());
        mWritableDatabase.insert("Type3EventTable", null, values);
    }

    /**
     * Returns each distinct account once, in no set order, and a null account shows up as a single
     * null entry. Unlike its sibling readers, it catches and prints any exception and returns what
     * it has collected so far.
     */
    public synchronized List<String> getDistinctType3EventUsers() {
        List<String> accountList = new ArrayList<String>();
        if (!checkWritableDatabase()) {
            return accountList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "Type3EventTable",
                    new String[] {"account"},
                    null,
                    null,
                    null,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("account");
                    String account = cursor.getString(index);
                    accountList.add(account);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountList;
    }

    /**
     * Returns the distinct event names stored for one account. Exceptions from the query are not
     * caught here; they reach the caller after the cursor is closed.
     */
    public synchronized List<String> getDistinctType3EventNameByAccount(String account) {
        List<String> eventNameList = new ArrayList<String>();
        if (!checkWritableDatabase()) {
            return eventNameList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "Type3EventTable",
                    new String[] {"eventName"},
                    "account" + "=?",
                    new String[] {account},
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("eventName");
                    String eventName = cursor.getString(index);
                    eventNameList.add(eventName);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventNameList;

    }

    /**
     * An empty or null name returns an empty list before the database is touched. Otherwise it
     * returns the distinct eventDate strings for that account and name.
     */
    public synchronized List<String> getDistinctType3EventTimeByNameAndAccount(String account,
            String name) {
        List<String> eventTimeList = new ArrayList<String>();
        if (TextUtils.isEmpty(name)) {
            return eventTimeList;
        }
        if (!checkWritableDatabase()) {
            return eventTimeList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "Type3EventTable",
                    new String[] {
                        "eventDate"
                    },
                    "account" + "=? and " + "eventName" + "=?",
                    new String[] {
                            account, name
                    },
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int dateColumn = cursor.getColumnIndex("eventDate");
                    String eventDate = cursor.getString(dateColumn);
                    eventTimeList.add(eventDate);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventTimeList;
    }

    /**
     * Returns the stored JSON strings for one account, name and date in insertion order. Both name
     * and date must be non-empty.
     */
    public synchronized List<String> getType3EventsByTimeAndNameAndAccount(String account,
            String name,
            String date) {
        List<String> eventList = new ArrayList<String>();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(date)) {
            return eventList;
        }

        if (!checkWritableDatabase()) {
            return eventList;
        }
        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query("Type3EventTable",
                    new String[] {"eventJson", "_id"},
                    "eventDate" + "=? and " + "account" + "=?" + " and "
                            + "eventName" + "=?",
                    new String[] {date, account, name},
                    null,
                    null, "_id" + orderByAsc);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("eventJson");
                    String eventValue = cursor.getString(index);
                    eventList.add(eventValue);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                // This runs in finally, so the id is recorded even if reading fails midway. Taking
                // the larger value lets reads of several groups add up. For example, if the field
                // holds 12 and this group's last id is 9, it stays 12; if this group ends at 15,
                // it becomes 15.
                if (cursor.moveToLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    mType3EventMaxId = id > mType3EventMaxId ? id : mType3EventMaxId;
                }
                cursor.close();
            }
        }
        return eventList;
    }

    /**
     * Overriding with only a log stops SQLiteOpenHelper's default downgrade behaviour, which
     * throws. The tables are left unchanged when an older schema version opens the file.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "Downgrade from v" + oldVersion + " to " + newVersion);
    }

    /**
     * Works in two passes. The first builds one KSOHistory per distinct start day from every
     * session row. The second adds the duration of each done session to its day's list.
     */
    public synchronized List<KSOHistory> getUsageHistoryList() {
        List<KSOHistory> usageHistoryList = getUsageDateList();
        setUsageDurationsForEachDay(usageHistoryList);
        return usageHistoryList;
    }

    /**
     * Each done session adds (endTime - startTime) / 1000 to its day. With millisecond timestamps
     * 5000 and 125000, that is 120 seconds. Integer division drops the remainder, so 1999 ms
     * counts as 1.
     */
    private void setUsageDurationsForEachDay(List<KSOHistory> usageHistoryList) {
        Cursor cursor = null;
        try {
            if (!checkWritableDatabase()) {
                return;
            }
            cursor = mWritableDatabase.query("UsageHistory", null,
                    "appRunState" + "=?",
                    new String[] {"done"},
                    null,
                    null, "_id" + orderByAsc);
            if (cursor != null && cursor.moveToFirst()) {
                int startIndex = cursor.getColumnIndex("startTime");
                int endIndex = cursor.getColumnIndex("endTime");
                do {
                    long startTime = cursor.getLong(startIndex);
                    long endTime = cursor.getLong(endIndex);
                    // A row with a zero or negative start or end is skipped and logged, so it adds
                    // no duration for any day.
                    if (startTime > 0 && endTime > 0) {
                        long startDate = DESUtil.convertTimestampToDateTimestamp(startTime);
                        long usageDuration = (endTime - startTime) / 1000;
                        for (KSOHistory history : usageHistoryList) {
                            // Days are matched by the date value from
                            // DESUtil.convertTimestampToDateTimestamp. The break is enough because
                            // getUsageDateList creates at most one KSOHistory per day.
                            if (startDate == history.getUsageDate()) {
                                history.getUsageDurationList().add(usageDuration);
                                break;
                            }
                        }
                    } else {
                        LogUtil.e(KSOStat.TAG, "startTime " + startTime + " or endTime "
                                + endTime + " is illegal, ignore it.");
                    }

                } while (cursor.moveToNext());
                // Rows are ordered by _id ascending, so the last row has the highest done id. The
                // value is assigned directly rather than compared with the old one. deleteTable
                // uses it together with the done filter.
                cursor.moveToLast();
                mUsageHistoryMaxId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getUsageHistoryList got exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists every start day once, using List.contains to drop repeats. The list keeps the order in
     * which days first appear in the unordered query. Rows in any run state count, so a day can
     * appear with an empty duration list.
     */
    private List<KSOHistory> getUsageDateList() {
        Cursor cursor = null;
        List<Long> usageDates = new ArrayList<Long>();
        List<KSOHistory> usageHistories = new ArrayList<KSOHistory>();
        try {
            if (!checkWritableDatabase()) {
                return usageHistories;
            }
            cursor = mWritableDatabase.query("UsageHistory",
                    new String[] {"startTime"},
                    null,
                    null, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("startTime");
                do {
                    long startTime = cursor.getLong(columnIndex);
                    if (startTime > 0) {
                        long startDate = DESUtil.convertTimestampToDateTimestamp(startTime);
                        if (!usageDates.contains(startDate)) {
                            usageDates.add(startDate);
                            KSOHistory history = new KSOHistory(startDate);
                            usageHistories.add(history);
                        }
                    } else {
                        LogUtil.e(KSOStat.TAG, "startTime " + startTime + " is illegal, ignore it.");
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getUsageDateList got exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return usageHistories;
    }

    /**
     * Changes every running session to done, which makes those sessions count toward durations and
     * become eligible for deletion.
     */
    public synchronized void updateAllStatusAsDone() {
        if (!checkWritableDatabase()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("appRunState", "done");
        mWritableDatabase.update("UsageHistory", values,
                "appRunState" + "=?",
                new String[] {"running"});
    }

    /**
     * Returns the new row id, which callers pass to updateUsageHistoryEndTime and
     * updateUsageHistoryAppState. It returns -1 when no writable database is available, and
     * SQLiteDatabase.insert also returns -1 when the insert fails.
     */
    public synchronized long insertNewUsageHistory(long startTime, long endTime) {
        if (!checkWritableDatabase()) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("appRunState", "running");
        return mWritableDatabase.insert("UsageHistory", null, values);
    }

    /**
     * Updates only the row with this id. An unknown id changes nothing and reports no error.
     */
    public synchronized void updateUsageHistoryEndTime(long lastId, long endTime) {
        if (!checkWritableDatabase()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("endTime", endTime);
        mWritableDatabase.update("UsageHistory", values,
                "_id" + "=?",
                new String[] {String.valueOf(lastId)});
    }

    /**
     * Sets the run state of one session row. deleteTable and the duration pass only act on rows
     * whose state is exactly "done".
     */
    public synchronized void updateUsageHistoryAppState(long lastId, String state) {
        if (!checkWritableDatabase()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("appRunState", state);
        mWritableDatabase.update("UsageHistory", values,
                "_id" + "=?",
                new String[] {String.valueOf(lastId)});
    }

    /**
     * Stores a crash report only if its md5 is new. A null md5 is ignored, and a second report
     * with the same md5 is dropped.
     */
    public synchronized void insertCrashInfo(MailError error) {
        String md5 = error.getMD5();
        if (md5 == null) {
            return;
        }

        if (!checkWritableDatabase()) {
            return;
        }

        Cursor cursor = null;

        try {
            cursor = mWritableDatabase.query("CrashInfo", null, "md5=?", new String[] { md5 },
                    null, null, null);
            // Returning inside try still runs finally, so the cursor is closed before the
            // duplicate is skipped.
            if (cursor != null && cursor.getCount() > 0) {
                return;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        mWritableDatabase.insert("CrashInfo", null, error.getContentValues());
    }

    /**
     * Inserts the event's own ContentValues directly, with no duplicate check.
     */
    public synchronized void insertUserClickEvent(UserClickEventInfo eventInfo) {
        if (!checkWritableDatabase()) {
            return;
        }

        mWritableDatabase.insert("UserClickEvents", null,
                eventInfo.getContentValues());
    }

    /**
     * Returns the distinct EventIDs for one account. It returns null, not an empty list, when no
     * writable database is available, so callers must check for null.
     */
    public synchronized List<String> getUserClickEventEventIDByUser(String EventActiveEmailAccount) {
        List<String> eventIDList = null;
        if (!checkWritableDatabase()) {
            return eventIDList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "UserClickEvents",
                    new String[] { "EventID" },
                    "EventActiveEmailAccount" + "=?",
                    new String[] { EventActiveEmailAccount },
                    null,
                    null, null, null);
            eventIDList = new ArrayList<String>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String eventID;
                    int index = cursor.getColumnIndex("EventID");
                    eventID = cursor.getString(index);
                    eventIDList.add(eventID);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventIDList;
    }

    /**
     * Returns each distinct account found in the click-event table, in no set order.
     */
    public synchronized List<String> getUserClickEventUsers() {
        List<String> emailAccountList = new ArrayList<String>();
        if (!checkWritableDatabase()) {
            return emailAccountList;
        }

        Cursor cursor = null;
        try {
            // get all clicked event user
            cursor = mWritableDatabase
                    .query(true, "UserClickEvents", new String[] {
                            "EventActiveEmailAccount"
                    },
                            null,
                            null,
                            null,
                            null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String user;
                do {
                    int index = cursor.getColumnIndex("EventActiveEmailAccount");
                    user = cursor.getString(index);
                    emailAccountList.add(user);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return emailAccountList;
    }

    /**
     * Returns null when the database cannot be written or the tag is empty; in the empty-tag case
     * the cursor is still null, so the finally block does nothing. Otherwise it returns event
     * times in insertion order. getLong lets SQLite convert the stored text value to a number.
     */
    public synchronized List<Long> getUserClickEventTimesByUserAndEventID(String emailAccount,
            String tag) {
        List<Long> eventTimeList = null;
        if (!checkWritableDatabase()) {
            return eventTimeList;
        }

        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(tag)) {
                return eventTimeList;
            }
            cursor = mWritableDatabase.query("UserClickEvents",
                    new String[] {
                            "EventTime",
                            "_id"
                    },
                    "EventActiveEmailAccount" + "=?"
                            + " and "
                            + "EventID" + "=?",
                    new String[] {
                            emailAccount, tag
                    },
                    null,
                    null, "_id" + orderByAsc);
            eventTimeList = new ArrayList<Long>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("EventTime");
                    long eventTime = cursor.getLong(index);
                    eventTimeList.add(eventTime);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // Keeps the largest click-event id read so far, so deleteTable can later
                    // remove every row up to it.
                    mUserClickEventMaxId = id > mUserClickEventMaxId ? id : mUserClickEventMaxId;
                }
                cursor.close();
            }
        }
        return eventTimeList;
    }

    /**
     * A null event is ignored. Otherwise the event's values are added as a new row without
     * checking for duplicates.
     */
    public synchronized void insertCustomEvent(CustomEvent customEvent) {
        if (customEvent == null) {
            return;
        }

        if (!checkWritableDatabase()) {
            return;
        }

        mWritableDatabase.insert("CustomEvents", null,
                customEvent.getContentValues());

    }

    /**
     * Works as an upsert keyed on EventName. If any row already has this name, every such row is
     * overwritten with the new values; otherwise one row is inserted.
     */
    public synchronized void insertMiPushRegisterInfo(MiPushRegisterInfo miPushRegisterinfo) {
        if (miPushRegisterinfo == null) {
            return;
        }

        if (!checkWritableDatabase()) {
            return;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query("CustomEvents",
                    new String[] {
                            "EventName"
                    },
                    "EventName" + "=?",
                    new String[] {
                            miPushRegisterinfo.getEventName()
                    },
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                mWritableDatabase.update("CustomEvents",
                        miPushRegisterinfo.getContentValues(),
                        "EventName" + "=?",
                        new String[] {
                            miPushRegisterinfo.getEventName()
                        });
            } else {
                mWritableDatabase.insert("CustomEvents", null,
                        miPushRegisterinfo.getContentValues());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Records one count under today's date string from DESUtil.getTodayDateString. Calling this
     * twice with count 1 leaves two rows, and the reader returns both as separate entries.
     */
    public synchronized void insertCountEvent(String name, int count, String account) {
        if (!checkWritableDatabase()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("eventName", name);
        values.put("eventCount", count);
        values.put("eventDate", DESUtil.getTodayDateString());
        mWritableDatabase.insert("CountEvents", null, values);
    }

    /**
     * Returns the distinct accounts in CountEvents, which is the first step before reading dates
     * and names for each account.
     */
    public synchronized List<String> getDistinctCountEventAccount() {
        List<String> eventAccountList = new ArrayList<String>();
        if (!checkWritableDatabase()) {
            return eventAccountList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "CountEvents",
                    new String[] {"account"},
                    null,
                    null,
                    null,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("account");
                    String account = cursor.getString(index);
                    eventAccountList.add(account);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventAccountList;
    }

    /**
     * Returns the distinct date strings recorded for one account.
     */
    public synchronized List<String> getDistinctCountEventDateByAccount(String account) {
        List<String> eventDateList = new ArrayList<String>();
        if (!checkWritableDatabase()) {
            return eventDateList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "CountEvents",
                    new String[] {"eventDate"},
                    "account" + "=?",
                    new String[] {account},
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String eventDate;
                    int index = cursor.getColumnIndex("eventDate");
                    eventDate = cursor.getString(index);
                    eventDateList.add(eventDate);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventDateList;
    }

    /**
     * Returns the distinct event names for one account on one date.
     */
    public synchronized List<String> getDistinctCountEventNamesByAccountAndDate(String account,
            String date) {
        List<String> eventNameList = new ArrayList<String>();
        if (!checkWritableDatabase()) {
            return eventNameList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "CountEvents",
                    new String[] {"eventName"},
                    "account" + "=? and " + "eventDate" + "=?",
                    new String[] {account, date},
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String eventName;
                    int index = cursor.getColumnIndex("eventName");
                    eventName = cursor.getString(index);
                    eventNameList.add(eventName);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventNameList;
    }

    /**
     * Returns every stored count for one account, date and name in insertion order. It also
     * records the largest id read, for deleteTable.
     */
    public synchronized List<Integer> getEventCountsByAccountAndDateAndName(String account,
            String date,
            String name) {
        List<Integer> eventCountList = new ArrayList<Integer>();
        if (!checkWritableDatabase()) {
            return eventCountList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query("CountEvents",
                    new String[] {
                            "eventCount", "_id"
                    },
                    "account" + "=? and " + "eventDate" + "=?" + " and "
                            + "eventName" + "=?",
                    new String[] {account, date, name},
                    null,
                    null, "_id" + orderByAsc);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int count;
                    int index = cursor.getColumnIndex("eventCount");
                    count = cursor.getInt(index);
                    eventCountList.add(count);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    mCountEventMaxId = id > mCountEventMaxId ? id : mCountEventMaxId;
                }
                cursor.close();
            }
        }
        return eventCountList;
    }

    /**
     * Returns the first non-empty distinct version value, or "" if none exists. For example, if
     * the distinct values are null and "3", the loop reads null, continues, reads "3" and stops.
     * The query has no ORDER BY, so when there are several non-empty versions, the one returned is
     * not fixed.
     */
    public synchronized String getCustomEventOverallVersion() {
        String overallversion = "";
        if (!checkWritableDatabase()) {
            return overallversion;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "CustomEvents",
                    new String[] {
                        "CustomEventOverallVersion"
                    },
                    null,
                    null,
                    null,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int version = cursor.getColumnIndex("CustomEventOverallVersion");
                    overallversion = cursor.getString(version);
                } while (TextUtils.isEmpty(overallversion) && cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return overallversion;
    }

    /**
     * Returns each distinct custom event name once, in no set order.
     */
    public synchronized List<String> getDistinctCustomEventsNames() {
        List<String> eventNameList = new ArrayList<String>();
        if (!checkWritableDatabase()) {
            return eventNameList;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query(true, "CustomEvents",
                    new String[] {
                        "EventName"
                    },
                    null,
                    null,
                    null,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("EventName");
                do {
                    String name = cursor.getString(columnIndex);
                    eventNameList.add(name);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventNameList;
    }

    /**
     * Builds a JSON array from every EventValue stored under one name, in insertion order. A value
     * that cannot be parsed is printed and skipped, but its row id still counts toward
     * mCustomEventMaxId, so deleteTable removes it too.
     */
    public synchronized JSONArray getSubCustomEventsByName(String eventName) {
        JSONArray subEventsArray = new JSONArray();
        if (!checkWritableDatabase()) {
            return subEventsArray;
        }

        Cursor cursor = null;
        try {
            cursor = mWritableDatabase.query("CustomEvents", null,
                    "EventName" + "=?",
                    new String[] {
                            eventName
                    },
                    null,
                    null, "_id" + orderByAsc);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("EventValue");
                    try {
                        JSONObject subEventObj = new JSONObject(cursor.getString(index));
                        subEventsArray.put(subEventObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    mCustomEventMaxId = id > mCustomEventMaxId ? id : mCustomEventMaxId;
                }
                cursor.close();
            }
        }
        return subEventsArray;
    }

    /**
     * Returns each distinct crashVersion once, so crashes can be read version by version with
     * getCrashInfoByVersion.
     */
    public synchronized List<String> getDistinctCrashVersion() {
        List<String> versionList = new ArrayList<String>();
        if (!checkWritableDatabase()) {
            return versionList;
        }

        Cursor cursor = null;
        try {
            String version;
            cursor = mWritableDatabase.query(true, "CrashInfo",
                    new String[] {
                        "crashVersion"
                    },
                    null,
                    null,
                    null,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("crashVersion");
                do {
                    version = cursor.getString(index);
                    versionList.add(version);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return versionList;
    }

    /**
     * Returns one single-key object per crash row, mapping crashTime to stackTrace. Rows with the
     * same crashTime stay as separate objects. It returns null, not an empty array, when no
     * writable database is available.
     */
    public synchronized JSONArray getCrashInfoByVersion(String crashVersion) {
        JSONArray crashJSONArray = null;
        if (!checkWritableDatabase()) {
            return crashJSONArray;
        }

        Cursor cursor = null;

        try {
            cursor = mWritableDatabase.query("CrashInfo",
                    null,
                    "crashVersion=?",
                    new String[] {
                        crashVersion
                    },
                    null,
                    null, null);
            JSONObject crashJSONObject = null;
            crashJSONArray = new JSONArray();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    crashJSONObject = new JSONObject();
                    try {
                        String key = cursor.getString(cursor.getColumnIndex("crashTime"));
                        String value = cursor
                                .getString(cursor.getColumnIndex("stackTrace"));
                        crashJSONObject.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    crashJSONArray.put(crashJSONObject);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    mCrashInfoMaxId = id > mCrashInfoMaxId ? id : mCrashInfoMaxId;
                }
                cursor.close();
            }
        }
        return crashJSONArray;
    }

    /*
     * delete Table
     */
    private synchronized void deleteTable(String name, String whereClause, String[] whereArgs) {
        // Any missing or failing database is handled by skipping the delete, so the recorded max
        // ids stay in place.
        if (!checkWritableDatabase()) {
            return;
        }
        mWritableDatabase.delete(name, whereClause, whereArgs);
    }

    /**
     * Deletes, in each table, the rows whose _id is at or below the highest id recorded by the
     * readers. UsageHistory also requires done, so running sessions are kept. AUTOINCREMENT never
     * reuses ids, so rows inserted after the last read have larger ids and survive. For example,
     * with mCustomEventMaxId at 40, rows 1 to 40 are deleted and row 41 is kept.
     */
    public synchronized void deleteTable() {
        deleteTable("UserClickEvents", "_id" + "<=?",
                new String[] {
                    String.valueOf(mUserClickEventMaxId)
                });
        deleteTable("CustomEvents", "_id" + "<=?", new String[] {
                String.valueOf(mCustomEventMaxId)
        });
        deleteTable("CrashInfo", "_id" + "<=?", new String[] {
                String.valueOf(mCrashInfoMaxId)
        });
        deleteTable("UsageHistory", "_id" + "<=? and "
                + "appRunState" + "=?", new String[] {
                String.valueOf(mUsageHistoryMaxId), "done"
        });
        deleteTable("CountEvents", "_id" + "<=?", new String[] {
                String.valueOf(mCountEventMaxId)
        });
        deleteTable("Type3EventTable", "_id" + "<=?",
                new String[] { String.valueOf(mType3EventMaxId)});
    }

    /**
     * Reports whether a column exists by running a query with LIMIT 0. That query returns no rows
     * but still carries the column names. A missing table raises an error, which is logged, and
     * the method returns false. The table name is placed into the SQL text as is.
     */
    public static boolean isColumnExist(SQLiteDatabase database, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "checkColumnExists1..." + e.getMessage());
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

}
