/*
 * Declares the content URI and column names for the provider's messages table and for
 * messagesView, which adds one extra column to them.
 */
package com.velberia.calendar.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class CalendarProviderContract {

    /**
     * Implements BaseColumns, so _ID in projection resolves to "_id".
     */
    public static class MessageContract implements BaseColumns{

        public static final Uri contentUri =
                Uri.parse("content://com.velberia.calendar/messages");

        public static final String[] projection = {
                _ID,
                "message_id",
                "receiver_id",
                "user_id",
                "display_name",
                "eventUid",
                "eventTitle",
                "subEventUid",
                "subEventTitle",
                "action",
                "create_time",
                "state",
                "sync_flag",
                "version",
                "url",
                "event_sync_id",
                "sub_event_sync_id",
                "calendar_id",
                "calendar_summary",
                "type",
                "title",
                "content",
        };
    }

    /**
     * Extending MessageContract inherits contentUri and projection, so MessagesView.projection
     * still names only the table's columns. The view's own list is projection4, which repeats them
     * and appends user_avatar.
     */
    public static class MessagesView extends MessageContract{
        public static final Uri viewUri =
                Uri.parse("content://com.velberia.calendar/messagesView");
        public static final String[] projection4 = {
                _ID,
                "message_id",
                "receiver_id",
                "user_id",
                "display_name",
                "eventUid",
                "eventTitle",
                "subEventUid",
                "subEventTitle",
                "action",
                "create_time",
                "state",
                "sync_flag",
                "version",
                "url",
                "event_sync_id",
                "sub_event_sync_id",
                "calendar_id",
                "calendar_summary",
                "type",
                "title",
                "content",
                "user_avatar",

        };

    }
}
