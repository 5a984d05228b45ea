/*
 * Defines the names, MIME types and column layout for message rows, and for a message view that
 * adds a sender avatar. Callers query with CONTENT_PROJECTION and then read cursor columns by the
 * matching INDEX_* constants, so the projection order and the index values must change together.
 * MessageView extends Message so that it reuses the column names and indexes, and it appends its
 * one extra column at INDEX_COUNT. Neither CONTENT_URI field is assigned here, so both are null
 * until other code sets them.
 */
package com.velberia.calendar.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class MessageContract {
    public static class Message implements BaseColumns {
        public static final String TABLE_NAME = "message";

        /**
         * MIME type for a cursor holding many message rows, as opposed to CONTENT_ITEM_TYPE for a
         * single row.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd.calendar.messages";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd.calendar.message";
        public static final String PATH_MESSAGES = "messages";
        /**
         * Not final and not assigned in this class, so it is null until other code sets it.
         */
        public static Uri CONTENT_URI;

        public static final String COLUMN_MESSAGE_ID = "message_id";
        public static final String COLUMN_RECEIVER_ID = "receiver_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_DISPLAY_NAME = "display_name";
        public static final String COLUMN_EVENT_UID  = "eventUid";
        public static final String COLUMN_EVENT_TITLE = "eventTitle";
        public static final String COLUMN_SUB_EVENT_UID = "subEventUid";
        public static final String COLUMN_SUB_EVENT_TITLE = "subEventTitle";
        public static final String COLUMN_ACTION = "action";
        public static final String COLUMN_CREATE_TIME = "create_time";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_SYNC_FLAG = "sync_flag";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_EVENT_SYNC_ID = "event_sync_id";
        public static final String COLUMN_SUB_EVENT_SYNC_ID = "sub_event_sync_id";
        public static final String COLUMN_CALENDAR_ID = "calendar_id";
        public static final String COLUMN_CALENDAR_SUMMARY = "calendar_summary";

        /**
         * The order here fixes the cursor column positions that the INDEX_* constants below name;
         * the trailing comma adds no element, so the array has 19 entries.
         */
        public static final String[] CONTENT_PROJECTION = new String[]{
                Message._ID,
                Message.COLUMN_MESSAGE_ID,
                Message.COLUMN_RECEIVER_ID,
                Message.COLUMN_USER_ID,
                Message.COLUMN_DISPLAY_NAME,
                Message.COLUMN_EVENT_UID,
                Message.COLUMN_EVENT_TITLE,
                Message.COLUMN_SUB_EVENT_UID,
                Message.COLUMN_SUB_EVENT_TITLE,
                Message.COLUMN_ACTION,
                Message.COLUMN_CREATE_TIME,
                Message.COLUMN_STATE,
                Message.COLUMN_SYNC_FLAG,
                Message.COLUMN_VERSION,
                Message.COLUMN_URL,
                Message.COLUMN_EVENT_SYNC_ID,
                Message.COLUMN_SUB_EVENT_SYNC_ID,
                Message.COLUMN_CALENDAR_ID,
                Message.COLUMN_CALENDAR_SUMMARY,
        };

        /**
         * Each index equals the position of its column in CONTENT_PROJECTION; for example,
         * COLUMN_ACTION is the tenth entry, so INDEX_ACTION is 9.
         */
        public static final int INDEX_ID = 0;
        public static final int INDEX_MESSAGE_ID = 1;
        public static final int INDEX_RECEIVER_ID = 2;
        public static final int INDEX_USER_ID = 3;
        public static final int INDEX_DISPLAY_NAME = 4;
        public static final int INDEX_EVENT_UID = 5;
        public static final int INDEX_EVENT_TITLE = 6;
        public static final int INDEX_SUB_EVENT_UID = 7;
        public static final int INDEX_SUB_EVENT_TITLE = 8;
        public static final int INDEX_ACTION = 9;
        public static final int INDEX_CREATE_TIME = 10;
        public static final int INDEX_STATE = 11;
        public static final int INDEX_SYNC_FLAG = 12;
        public static final int INDEX_VERSION = 13;
        public static final int INDEX_URL = 14;
        public static final int INDEX_EVENT_SYNC_ID = 15;
        public static final int INDEX_SUB_EVENT_SYNC_ID = 16;
        public static final int INDEX_CALENDAR_ID = 17;
        public static final int INDEX_CALENDAR_SUMMARY = 18;

        /**
         * Number of columns in Message.CONTENT_PROJECTION; MessageView uses it as the position of
         * its first extra column.
         */
        public static final int INDEX_COUNT = 19;
    }

    /**
     * Static fields are hidden, not overridden: MessageView.TABLE_NAME, CONTENT_URI and
     * CONTENT_PROJECTION are separate fields from those of Message, so code must name the class it
     * means.
     */
    public static class MessageView extends Message {
        public static final String TABLE_NAME = "messageView";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd.calendar.messagesView";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd.calendar.messageView";
        public static final String PATH_MESSAGES_VIEW = "messagesView";
        public static Uri CONTENT_URI;

        public static final String COLUMN_USER_AVATAR = "user_avatar";

        /**
         * Holds the same 19 columns in the same order as Message.CONTENT_PROJECTION, so the
         * inherited INDEX_* constants still apply, with user_avatar appended as a 20th entry.
         */
        public static final String[] CONTENT_PROJECTION = new String[]{
                MessageView._ID,
                MessageView.COLUMN_MESSAGE_ID,
                MessageView.COLUMN_RECEIVER_ID,
                MessageView.COLUMN_USER_ID,
                MessageView.COLUMN_DISPLAY_NAME,
                MessageView.COLUMN_EVENT_UID,
                MessageView.COLUMN_EVENT_TITLE,
                MessageView.COLUMN_SUB_EVENT_UID,
                MessageView.COLUMN_SUB_EVENT_TITLE,
                MessageView.COLUMN_ACTION,
                MessageView.COLUMN_CREATE_TIME,
                MessageView.COLUMN_STATE,
                MessageView.COLUMN_SYNC_FLAG,
                MessageView.COLUMN_VERSION,
                MessageView.COLUMN_URL,
                MessageView.COLUMN_EVENT_SYNC_ID,
                MessageView.COLUMN_SUB_EVENT_SYNC_ID,
                MessageView.COLUMN_CALENDAR_ID,
                MessageView.COLUMN_CALENDAR_SUMMARY,
                MessageView.COLUMN_USER_AVATAR,
        };

        /**
         * Resolves to 19, the slot just past the inherited columns, which is where user_avatar
         * sits in the projection above.
         */
        public static final int INDEX_USER_AVATAR = INDEX_COUNT;
    }
}
