/*
 * Creates and migrates the SQLite database calendar.db. A fresh install runs the current user,
 * message and messageView statements and then the version 39 step, so both paths reach one schema.
 * Upgrades run ordered oldVersion checks, and each check may advance oldVersion to skip steps that
 * a recreated table already covers. The calendar part is a list of statements built once at class
 * load, several of them from the column arrays, and every one uses IF NOT EXISTS.
 */
package com.velberia.calendar.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velberia.calendar.common.CalendarPreference;

/**
 * Schema holder for the user and message tables, the messageView join and the calendar tables.
 * Raising DATABASE_VERSION runs onUpgrade.
 */
class CalendarDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "calendar.db";
    public static final int DATABASE_VERSION = 39;

    /**
     * Used only by onUpgrade to reach the stored sync preferences.
     */
    private Context mContext;

    /**
     * Opening is deferred to getWritableDatabase; the version passed here decides whether onCreate
     * or onUpgrade runs.
     */
    public CalendarDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user goes first, because messageView joins it, and so does rulesView among the calendar
        // statements.
        db.execSQL(SQL_CREATE_USER);
        db.execSQL(SQL_CREATE_MESSAGE);
        db.execSQL(SQL_CREATE_MESSAGE_VIEW);
        // The version 39 step adds type, title and content to message by ALTER, which is why
        // SQL_CREATE_MESSAGE leaves them out; adding them there would make these ALTERs fail on a
        // duplicate column.
        upgradeToVersion39(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run in order and share oldVersion: a version 1 database passes the <2, <37 and
        // <39 blocks, and a version 37 database passes the <38 and <39 blocks.
        if (oldVersion < 2) {
            String userServerId = CalendarPreference.get(mContext).getLatestUserServerID();
            if (userServerId != null) {
                CalendarPreference.get(mContext).setLastSyncTime(userServerId, 0L);
            }
            oldVersion = 2;
            db.execSQL(SQL_CREATE_USER);
        }
        // Below 37, messageView and message are dropped and rebuilt, so the old message rows are
        // lost.
        if (oldVersion < 37) {
            db.execSQL(SQL_DROP_MESSAGE_VIEW);
            db.execSQL(SQL_DROP_MESSAGE);
            db.execSQL(SQL_CREATE_MESSAGE);
            db.execSQL(SQL_CREATE_MESSAGE_VIEW);
            // the recreated message table already has the calendar columns
            oldVersion = 38;
        }
        // Only a database at version 37 gets here with the two columns missing; the ALTERs add
        // them as plain TEXT.
        if (oldVersion < 38) {
            db.execSQL("ALTER TABLE message ADD COLUMN calendar_id TEXT;");
            db.execSQL("ALTER TABLE message ADD COLUMN calendar_summary TEXT;");
        }
        // Every path from a version below 39 ends here, including those moved to 38 above.
        if (oldVersion < 39) {
            upgradeToVersion39(db);
        }
    }

    /**
     * Adds the message columns type, title and content, and creates the calendar tables, views
     * and triggers.
     */
    private void upgradeToVersion39(SQLiteDatabase db) {
        // These ALTERs run before the calendar statements and fail if the columns already exist,
        // so the step may run at most once per database.
        db.execSQL("ALTER TABLE message ADD COLUMN type TEXT;");
        db.execSQL("ALTER TABLE message ADD COLUMN title TEXT;");
        db.execSQL("ALTER TABLE message ADD COLUMN content TEXT;");
        // execSQL runs one statement at a time, and each trigger with its inner statements counts
        // as one. Among these statements, deleting an event also clears its instances, attendees,
        // reminders, extended properties, alerts, attachments and exception events, and deleting a
        // calendar deletes its events.
        for (String sql : SQL_CREATE_CALENDAR_SCHEMA) {
            db.execSQL(sql);
        }
    }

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

    /** Columns of the events table after _id, with their SQL types. */
    static final String[] EVENT_COLUMNS = {
            "_sync_id TEXT", "dirty INTEGER DEFAULT 0", "mutators TEXT", "lastSynced INTEGER DEFAULT 0",
            "calendar_id INTEGER", "title TEXT", "eventLocation TEXT", "description TEXT",
            "eventColor INTEGER", "eventColor_index TEXT", "eventStatus INTEGER",
            "selfAttendeeStatus INTEGER DEFAULT 0", "dtstart INTEGER", "dtend INTEGER",
            "eventTimezone TEXT", "duration TEXT", "allDay INTEGER DEFAULT 0",
            "accessLevel INTEGER DEFAULT 0", "availability INTEGER DEFAULT 0",
            "hasAlarm INTEGER DEFAULT 0", "hasExtendedProperties INTEGER DEFAULT 0", "rrule TEXT",
            "rdate TEXT", "exrule TEXT", "exdate TEXT", "original_id INTEGER", "original_sync_id TEXT",
            "originalInstanceTime INTEGER", "originalAllDay INTEGER", "lastDate INTEGER",
            "hasAttendeeData INTEGER DEFAULT 0", "guestsCanModify INTEGER DEFAULT 0",
            "guestsCanInviteOthers INTEGER DEFAULT 1", "guestsCanSeeGuests INTEGER DEFAULT 1",
            "organizer TEXT", "isOrganizer INTEGER", "deleted INTEGER DEFAULT 0",
            "eventEndTimezone TEXT", "customAppPackage TEXT", "customAppUri TEXT", "uid2445 TEXT",
            "sync_data1 TEXT", "sync_data2 TEXT", "sync_data3 TEXT", "sync_data4 TEXT",
            "sync_data5 TEXT", "sync_data6 TEXT", "sync_data7 TEXT", "sync_data8 TEXT",
            "sync_data9 TEXT", "sync_data10 TEXT", "finish INTEGER DEFAULT 0",
            "lunarEvent INTEGER DEFAULT 0", "geo_coordinate TEXT", "group_event_local_id INTEGER",
            "group_event_uid2445 TEXT", "ref_event_sync_id TEXT", "createdTime INTEGER"
    };

    /** Calendar columns that event and instance queries return beside the event's own. */
    static final String[] EVENT_CALENDAR_COLUMNS = {
            "account_name", "account_type", "cal_sync1", "cal_sync2", "cal_sync3", "cal_sync4",
            "cal_sync5", "cal_sync6", "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10",
            "allowedReminders", "allowedAttendeeTypes", "allowedAvailability",
            "calendar_access_level", "calendar_color", "calendar_color_index", "calendar_timezone",
            "canModifyTimeZone", "canOrganizerRespond", "calendar_displayName", "canPartiallyUpdate",
            "sync_events", "visible", "ownerAccount", "maxReminders", "isPrimary", "creator", "source"
    };

    /**
     * An insert that omits a column gets the default set here, for example visible 1 and
     * maxReminders 5.
     */
    private static final String SQL_CREATE_CALENDARS = "CREATE TABLE IF NOT EXISTS calendars("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,account_name TEXT,account_type TEXT,"
            + "_sync_id TEXT,dirty INTEGER DEFAULT 0,mutators TEXT,name TEXT,calendar_displayName TEXT,"
            + "calendar_color INTEGER,calendar_color_index TEXT,calendar_access_level INTEGER DEFAULT 700,"
            + "visible INTEGER DEFAULT 1,sync_events INTEGER DEFAULT 0,calendar_location TEXT,"
            + "calendar_timezone TEXT,ownerAccount TEXT,isPrimary INTEGER DEFAULT 0,"
            + "canOrganizerRespond INTEGER DEFAULT 1,canModifyTimeZone INTEGER DEFAULT 1,"
            + "canPartiallyUpdate INTEGER DEFAULT 0,maxReminders INTEGER DEFAULT 5,"
            + "allowedReminders TEXT DEFAULT '0,1',allowedAvailability TEXT DEFAULT '0,1',"
            + "allowedAttendeeTypes TEXT DEFAULT '0,1,2',deleted INTEGER DEFAULT 0,"
            + "cal_sync1 TEXT,cal_sync2 TEXT,cal_sync3 TEXT,cal_sync4 TEXT,cal_sync5 TEXT,cal_sync6 TEXT,"
            + "cal_sync7 TEXT,cal_sync8 TEXT,cal_sync9 TEXT,cal_sync10 TEXT,calendar_description TEXT,"
            + "calendar_summary TEXT,creator TEXT,source TEXT,account TEXT);";

    /**
     * Builds CREATE TABLE events from EVENT_COLUMNS after the _id key, copying each entry whole
     * with its type and default, so "dirty INTEGER DEFAULT 0" is appended as ",dirty INTEGER
     * DEFAULT 0".
     */
    private static String createEvents() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS events(_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : EVENT_COLUMNS) {
            sb.append(',').append(column);
        }
        return sb.append(");").toString();
    }

    /** The event columns of view_events without _id, as names. */
    static String[] eventViewColumns() {
        // One slot per event column, one per calendar column and one for displayColor; _id is left
        // out, matching the SELECT lists built below.
        String[] names = new String[EVENT_COLUMNS.length + EVENT_CALENDAR_COLUMNS.length + 1];
        int i = 0;
        for (String column : EVENT_COLUMNS) {
            // The name is the text before the first space, so "dirty INTEGER DEFAULT 0" gives
            // "dirty"; every entry must hold a space, since indexOf would return -1 and substring
            // would throw.
            names[i++] = column.substring(0, column.indexOf(' '));
        }
        for (String column : EVENT_CALENDAR_COLUMNS) {
            names[i++] = column;
        }
        // displayColor goes last, so the order matches createEventsView's SELECT list, which also
        // ends with it.
        names[i] = "displayColor";
        return names;
    }

    /**
     * The inner JOIN leaves out events whose calendar_id matches no calendar, and each column is
     * aliased to its bare name, so readers need no table prefix.
     */
    private static String createEventsView() {
        StringBuilder sb = new StringBuilder("CREATE VIEW IF NOT EXISTS view_events AS SELECT events._id AS _id");
        for (String column : EVENT_COLUMNS) {
            String name = column.substring(0, column.indexOf(' '));
            sb.append(",events.").append(name).append(" AS ").append(name);
        }
        for (String column : EVENT_CALENDAR_COLUMNS) {
            sb.append(",calendars.").append(column).append(" AS ").append(column);
        }
        // displayColor is the event's own colour when set, else its calendar's: eventColor NULL
        // with calendar_color 5 gives 5.
        sb.append(",ifnull(events.eventColor,calendars.calendar_color) AS displayColor");
        return sb.append(" FROM events JOIN calendars ON events.calendar_id=calendars._id;").toString();
    }

    /**
     * Selects the instance columns and then every eventViewColumns name from view_events, so the
     * view's column order follows the arrays and view_events must exist first.
     */
    private static String createInstancesView() {
        StringBuilder sb = new StringBuilder("CREATE VIEW IF NOT EXISTS view_instances AS SELECT "
                + "instances._id AS _id,instances.event_id AS event_id,begin,end,startDay,endDay,"
                + "startMinute,endMinute");
        for (String name : eventViewColumns()) {
            sb.append(",view_events.").append(name).append(" AS ").append(name);
        }
        return sb.append(" FROM instances JOIN view_events ON instances.event_id=view_events._id;").toString();
    }

    /**
     * upgradeToVersion39 runs these in this order: views come after the tables they read, and
     * sys_instances, which copies view_instances, comes after that view. The array is built at
     * class load, after EVENT_COLUMNS and EVENT_CALENDAR_COLUMNS have been set above; moving those
     * arrays below it would hand null to the builders.
     */
    private static final String[] SQL_CREATE_CALENDAR_SCHEMA = {
            SQL_CREATE_CALENDARS,
            createEvents(),
            "CREATE INDEX IF NOT EXISTS eventsCalendarIdIndex ON events (calendar_id);",
            "CREATE TABLE IF NOT EXISTS instances(_id INTEGER PRIMARY KEY,event_id INTEGER,"
                    + "begin INTEGER,end INTEGER,startDay INTEGER,endDay INTEGER,"
                    + "startMinute INTEGER,endMinute INTEGER);",
            "CREATE TABLE IF NOT EXISTS attendees(_id INTEGER PRIMARY KEY AUTOINCREMENT,event_id INTEGER,"
                    + "attendeeName TEXT,attendeeEmail TEXT,attendeeStatus INTEGER,"
                    + "attendeeRelationship INTEGER,attendeeType INTEGER,attendeeIdentity TEXT,"
                    + "attendeeIdNamespace TEXT);",
            "CREATE TABLE IF NOT EXISTS reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT,event_id INTEGER,"
                    + "minutes INTEGER,method INTEGER DEFAULT 0);",
            "CREATE TABLE IF NOT EXISTS extendedproperties(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "event_id INTEGER,name TEXT,value TEXT);",
            "CREATE TABLE IF NOT EXISTS properties(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT UNIQUE,"
                    + "value TEXT);",
            "CREATE TABLE IF NOT EXISTS colors(_id INTEGER PRIMARY KEY AUTOINCREMENT,account_name TEXT,"
                    + "account_type TEXT,data TEXT,color_type INTEGER,color_index TEXT,color INTEGER);",
            "CREATE TABLE IF NOT EXISTS calendar_alerts(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "event_id INTEGER,begin INTEGER,end INTEGER,alarmTime INTEGER,creationTime INTEGER,"
                    + "receivedTime INTEGER,notifyTime INTEGER,state INTEGER,minutes INTEGER,method INTEGER);",
            "CREATE TABLE IF NOT EXISTS dayInfo(_id INTEGER PRIMARY KEY AUTOINCREMENT,date_id INTEGER,"
                    + "date INTEGER,create_time INTEGER,last_update_time INTEGER,work_state INTEGER,"
                    + "lunar_day TEXT,festival TEXT,festival_order INTEGER,lunar_detail TEXT,"
                    + "festival_detail TEXT,invalid INTEGER DEFAULT 0);",
            "CREATE TABLE IF NOT EXISTS attachments(_id INTEGER PRIMARY KEY AUTOINCREMENT,eventId INTEGER,"
                    + "fileUrl TEXT,filePath TEXT,title TEXT,mimeType TEXT,iconLink TEXT,fileId TEXT,"
                    + "status INTEGER DEFAULT 0,createdTime INTEGER,type INTEGER DEFAULT 0,"
                    + "currentSize INTEGER DEFAULT 0,totalSize INTEGER DEFAULT 0);",
            "CREATE VIEW IF NOT EXISTS attachments_view AS SELECT attachments.*,"
                    + "events._sync_id AS eventSyncId,events.calendar_id AS calendarId,"
                    + "calendars._sync_id AS calendarSyncId FROM attachments "
                    + "LEFT JOIN events ON attachments.eventId=events._id "
                    + "LEFT JOIN calendars ON events.calendar_id=calendars._id;",
            "CREATE TABLE IF NOT EXISTS file_need_upload(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,"
                    + "localPath TEXT,type INTEGER,deviceId TEXT,userId TEXT,description TEXT,"
                    + "uploaded INTEGER DEFAULT 0,createdTime INTEGER,deleted INTEGER DEFAULT 0);",
            "CREATE TABLE IF NOT EXISTS memos(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,"
                    + "type INTEGER DEFAULT 0,description TEXT,memoId TEXT,status INTEGER DEFAULT 0,"
                    + "createdTime INTEGER,lastUpdateTime INTEGER);",
            "CREATE TABLE IF NOT EXISTS rules(_id INTEGER PRIMARY KEY AUTOINCREMENT,calendarId TEXT,"
                    + "ruleId TEXT,role TEXT,scopeKey TEXT,scopeValue TEXT,deleted INTEGER DEFAULT 0,"
                    + "dirty INTEGER DEFAULT 0,calendarLocalId INTEGER);",
            "CREATE VIEW IF NOT EXISTS rulesView AS SELECT rules.*,user.user_name AS user_name,"
                    + "user.user_avatar AS user_avatar FROM rules LEFT JOIN user "
                    + "ON rules.scopeValue=user.user_id;",
            "CREATE TABLE IF NOT EXISTS calendar_rules(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "calendarLocalId INTEGER UNIQUE,syncToken TEXT);",
            "CREATE TABLE IF NOT EXISTS move(_id INTEGER PRIMARY KEY AUTOINCREMENT,event_local_id INTEGER,"
                    + "event_sync_id TEXT,src_cal_local_id INTEGER,src_cal_sync_id TEXT,"
                    + "dest_cal_local_id INTEGER,dest_cal_sync_id TEXT,event_original_sync_id TEXT,"
                    + "event_original_local_id INTEGER);",
            createEventsView(),
            createInstancesView(),
            // sys_instances holds the instances of the system calendar in the columns of view_instances,
            // with their types, so that view_instances_all compares both alike with the query's arguments
            "CREATE TABLE IF NOT EXISTS sys_instances AS SELECT * FROM view_instances WHERE 0;",
            "CREATE VIEW IF NOT EXISTS view_instances_all AS SELECT * FROM view_instances "
                    + "UNION ALL SELECT * FROM sys_instances;",
            "CREATE TRIGGER IF NOT EXISTS events_cleanup_delete DELETE ON events BEGIN "
                    + "DELETE FROM instances WHERE event_id=old._id;"
                    + "DELETE FROM attendees WHERE event_id=old._id;"
                    + "DELETE FROM reminders WHERE event_id=old._id;"
                    + "DELETE FROM extendedproperties WHERE event_id=old._id;"
                    + "DELETE FROM calendar_alerts WHERE event_id=old._id;"
                    + "DELETE FROM attachments WHERE eventId=old._id;"
                    + "DELETE FROM events WHERE original_id=old._id;END",
            "CREATE TRIGGER IF NOT EXISTS calendar_cleanup DELETE ON calendars BEGIN "
                    + "DELETE FROM events WHERE calendar_id=old._id;END"
    };

    /**
     * user_id and wps_id are declared LONG, which gives SQLite numeric affinity.
     */
    private static final String SQL_CREATE_USER = "CREATE TABLE user( _id INTEGER PRIMARY KEY,user_id LONG,"
            + "wps_id LONG,user_name TEXT,user_avatar TEXT,user_sex TEXT,user_email TEXT)";
    /**
     * IF EXISTS lets these drops run on a database that lacks the view or table.
     */
    private static final String SQL_DROP_MESSAGE_VIEW = "DROP VIEW IF EXISTS messageView;\n";
    private static final String SQL_DROP_MESSAGE = "DROP TABLE IF EXISTS message;\n";
    /**
     * Fresh installs and upgrades from below 37 both create message from this text, so its columns
     * must equal those of version 38; later columns belong in ALTER steps.
     */
    private static final String SQL_CREATE_MESSAGE = "CREATE TABLE message( _id INTEGER PRIMARY KEY, "
            + "message_id TEXT,receiver_id LONG,user_id LONG,display_name TEXT,"
            + "eventUid TEXT,eventTitle TEXT,subEventUid TEXT,subEventTitle TEXT,"
            + "action INTEGER,create_time LONG,state INTEGER,sync_flag INTEGER,version LONG,url TEXT,"
            + "event_sync_id TEXT,sub_event_sync_id TEXT,calendar_id TEXT,calendar_summary TEXT);";
    /**
     * The LEFT JOIN keeps messages whose user_id has no user row, with user_avatar then NULL.
     */
    private static final String SQL_CREATE_MESSAGE_VIEW = "CREATE VIEW messageView AS  SELECT message.*, "
            + "user_avatar FROM message\n LEFT JOIN user\n ON message.user_id = user.user_id;";
}
