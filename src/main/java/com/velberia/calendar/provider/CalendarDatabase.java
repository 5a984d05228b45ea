package com.velberia.calendar.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velberia.calendar.common.CalendarPreference;

/**
 * Schema holder for the user and message tables and the messageView join. Raising DATABASE_VERSION
 * runs onUpgrade.
 */
class CalendarDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "calendar.db";
    public static final int DATABASE_VERSION = 38;

    private Context mContext;

    public CalendarDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_USER);
        db.execSQL(SQL_CREATE_MESSAGE);
        db.execSQL(SQL_CREATE_MESSAGE_VIEW);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Resetting the sync time to 0 forces a full resync for the latest user.
        if (oldVersion < 2) {
            String userServerId = CalendarPreference.get(mContext).getLatestUserServerID();
            if (userServerId != null) {
                CalendarPreference.get(mContext).setLastSyncTime(userServerId, 0);
            }
            oldVersion = 2;
            db.execSQL(SQL_CREATE_USER);
        }
        // Versions 2 to 36 lose all message rows. The view is dropped first because it depends on
        // the message table.
        if (oldVersion < 37) {
            db.execSQL(SQL_DROP_MESSAGE_VIEW);
            db.execSQL(SQL_DROP_MESSAGE);
            db.execSQL(SQL_CREATE_MESSAGE);
            db.execSQL(SQL_CREATE_MESSAGE_VIEW);
            // the recreated message table already has the calendar columns
            oldVersion = 38;
        }
        // Only databases already at version 37 take this path, adding columns the version 38
        // schema defines.
        if (oldVersion < 38) {
            db.execSQL("ALTER TABLE message ADD COLUMN calendar_id TEXT;");
            db.execSQL("ALTER TABLE message ADD COLUMN calendar_summary TEXT;");
        }
    }

    /**
     * Maps old flag codes 3 to 6 onto single bits, 4, 8, 16 and 32; other values pass through
     * unchanged. Example: 5 becomes 16.
     */
    private int mapToNewSyncFlag(int oldFlag) {
        int syncFlag = oldFlag;
        switch (oldFlag) {
            case 3:
                syncFlag = 4;
                break;
            case 4:
                syncFlag = 8;
                break;
            case 5:
                syncFlag = 16;
                break;
            case 6:
                syncFlag = 32;
                break;
        }
        return syncFlag;
    }

    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INTEGER = " INTEGER";
    private static final String TYPE_LONG = " LONG";
    private static final String TYPE_DOUBLE = " DOUBLE";
    private static final String COMMA_SEP = ",";

    private static final String SQL_CREATE_USER = "CREATE TABLE user( _id INTEGER PRIMARY KEY,user_id LONG,"
            + "wps_id LONG,user_name TEXT,user_avatar TEXT,user_sex TEXT,user_email TEXT)";
    private static final String SQL_DROP_MESSAGE_VIEW = "DROP VIEW IF EXISTS messageView;\n";
    private static final String SQL_DROP_MESSAGE = "DROP TABLE IF EXISTS message;\n";
    private static final String SQL_CREATE_MESSAGE = "CREATE TABLE message( _id INTEGER PRIMARY KEY, "
            + "message_id TEXT,receiver_id LONG,user_id LONG,display_name TEXT,"
            + "eventUid TEXT,eventTitle TEXT,subEventUid TEXT,subEventTitle TEXT,"
            + "action INTEGER,create_time LONG,state INTEGER,sync_flag INTEGER,version LONG,url TEXT,"
            + "event_sync_id TEXT,sub_event_sync_id TEXT,calendar_id TEXT,calendar_summary TEXT);";
    /**
     * The left join keeps messages whose user has no row, with a null user_avatar.
     */
    private static final String SQL_CREATE_MESSAGE_VIEW = "CREATE VIEW messageView AS  SELECT message.*, "
            + "user_avatar FROM message\n LEFT JOIN user\n ON message.user_id = user.user_id;";
}
