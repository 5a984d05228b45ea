/*
 * Holds the table name, column names and MIME type strings for reminder rows, so provider and
 * query code share one spelling of each; Reminder also gets the _ID column name from BaseColumns.
 */
package com.velberia.calendar.provider;

import android.provider.BaseColumns;

public class ReminderContract {
    private static final String PATH_REMINDERS = "reminders";
    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private ReminderContract() {
    }

    public static class Reminder implements BaseColumns {
        // 内容类型
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.calendar.reminder";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.calendar.reminders";
        public static final String COLUMN_NAME_EVENT_ID = "event_id";
        public static final String COLUMN_NAME_EVENT_LOCAL_ID = "event_local_id";
        public static final String COLUMN_NAME_REMINDER_ID = "reminder_id";
        public static final String COLUMN_NAME_REMIND_TIME = "remind_time";

        public static final String TABLE_NAME = "reminder";
    }
}
