/*
 * Names the URI and columns of the provider's user table; Users implements BaseColumns, so the
 * projection's first entry, _ID, is "_id".
 */
package com.velberia.calendar.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class UserContract {

    public static class Users implements BaseColumns {
        public static final Uri contentUri =
                Uri.parse("content://com.velberia.calendar/user");

        public static final String[] projection = {
                _ID,
                "user_id",
                "wps_id",
                "user_name",
                "user_avatar",
                "user_sex",
                "user_email",
        };
    }
}
