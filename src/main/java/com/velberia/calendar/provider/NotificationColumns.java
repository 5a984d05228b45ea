package com.velberia.calendar.provider;

import android.provider.BaseColumns;

/**
 * The NOTIFY_ values are meant to be passed under the NOTIFICATION_PARAMETER key.
 */
public class NotificationColumns implements BaseColumns {
    /**
     * Default notification handling
     */
    public static final int NOTIFY_DEFAULT = 0;

    /**
     * The notification should be ignored
     */
    public static final int NOTIFY_IGNORE = 1;

    /**
     * The notification should be forced
     */
    public static final int NOTIFY_FORCE = 2;

    /**
     * Key whose value is expected to be one of the NOTIFY_ constants.
     */
    public static final String NOTIFICATION_PARAMETER = "notification_type";
}
