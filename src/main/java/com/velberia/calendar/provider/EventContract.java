package com.velberia.calendar.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the user data kept by the calendar provider.
 */
public class EventContract {

    /**
     * Holds only nested contract classes and constants, so it is never instantiated.
     */
    private EventContract() {
    }

    public static class User implements BaseColumns {
        public static final String TABLE_NAME = "user";

        public static final String PATH = "user";
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd.calendar.users";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd.calendar.user";

        /**
         * Not final and never assigned here; it stays null until set elsewhere, so read it only
         * after that.
         */
        public static Uri CONTENT_URI;

        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_WPS_ID = "wps_id";
        public static final String COLUMN_NAME_USER_NAME = "user_name";
        public static final String COLUMN_NAME_USER_AVATAR = "user_avatar";
        public static final String COLUMN_NAME_USER_SEX = "user_sex";
        public static final String COLUMN_NAME_USER_EMAIL = "user_email";

        /**
         * Cursors built from this projection are read with the INDEX_ constants below, so any
         * change in order or length must be matched there.
         */
        public static final String[] CONTENT_PROJECTION = new String[]{
                User._ID,
                User.COLUMN_NAME_USER_ID,
                User.COLUMN_NAME_WPS_ID,
                User.COLUMN_NAME_USER_NAME,
                User.COLUMN_NAME_USER_AVATAR,
                User.COLUMN_NAME_USER_SEX,
                User.COLUMN_NAME_USER_EMAIL
        };

        /**
         * Each index is the position of its column in CONTENT_PROJECTION, starting from _ID at 0.
         */
        public static final int INDEX_ID = 0;
        public static final int INDEX_USER_ID = 1;
        public static final int INDEX_WPS_ID = 2;
        public static final int INDEX_USER_NAME = 3;
        public static final int INDEX_USER_AVATAR = 4;
        public static final int INDEX_USER_SEX = 5;
        public static final int INDEX_USER_EMAIL = 6;
    }

    /**
     * The events of the old generation, kept in the events table of the provider.
     */
    public static class Event implements BaseColumns {
        public static final Uri CONTENT_URI = CalendarContract2.CalendarColumns2.contentUri;

        /** Read by position in model.Event.restore; the old event lists read dtstart and dtend as 11 and 12. */
        public static final String[] CONTENT_PROJECTION = new String[]{
                Event._ID, "_sync_id", "title", "description", "finish", "deleted", "account_name", "calendar_id",
                "createdTime", "lastSynced", "dirty", "dtstart", "dtend"
        };
    }

    /**
     * The same rows as Event, as the event lists watch them.
     */
    public static class EventsView implements BaseColumns {
        public static final Uri CONTENT_URI = CalendarContract2.CalendarColumns2.contentUri;
    }

    /**
     * Event sets of the old generation. Like User.CONTENT_URI, it stays null until set elsewhere.
     */
    public static class EventSet implements BaseColumns {
        public static Uri CONTENT_URI;

        /** Read by position in model.EventSet.restore. */
        public static final String[] CONTENT_PROJECTION = new String[]{
                EventSet._ID, "event_set_id", "title", "user_id", "color", "is_public", "sync_flag", "allow_add"
        };
    }

    /**
     * Members of the event sets. Like User.CONTENT_URI, it stays null until set elsewhere.
     */
    public static class EventSetMember implements BaseColumns {
        public static Uri CONTENT_URI;

        /** Read by position in model.EventSetMember.restore. */
        public static final String[] CONTENT_PROJECTION = new String[]{
                EventSetMember._ID, "event_set_id", "user_id", "sync_flag"
        };
    }

    /**
     * Event sets with how often each was used. Like User.CONTENT_URI, it stays null until set
     * elsewhere.
     */
    public static class EventSetUsedView implements BaseColumns {
        public static Uri CONTENT_URI;

        /** Read by position in model.EventSetUsedView.restore; used_times is column 7. */
        public static final String[] CONTENT_PROJECTION = new String[]{
                EventSetUsedView._ID, "event_set_id", "title", "user_id", "color", "is_public", "sync_flag", "used_times"
        };
    }
}
