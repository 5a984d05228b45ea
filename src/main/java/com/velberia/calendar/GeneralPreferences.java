/*
 * Central keys, defaults and helpers for the calendar's SharedPreferences store. Callers open the
 * private preference file through getSharedPreferences or its alias getPreferences. init seeds the
 * default reminder and ringtone once. getRingtoneTitleFromUri turns a stored ringtone uri into a
 * display title.
 */
package com.velberia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Contains values used for the application preference activity.
 */
public class GeneralPreferences {
    public static final String KEY_CLEAR_SEARCH_HISTORY = "preferences_clear_search_history";
    public static final boolean DEFAULT_SHOW_WEEK_NUM = false;
    static final String KEY_HOME_TZ = "preferences_home_tz";
    public static final String KEY_DETAILED_VIEW = "preferred_detailedView";
    public static final String KEY_DAYS_PER_WEEK = "preferences_days_per_week";
    public static final String KEY_START_VIEW = "preferred_startView";
    public static final String KEY_DEFAULT_REMINDER = "preferences_default_reminder";
    public static final String KEY_DEFAULT_CELL_HEIGHT = "preferences_default_cell_height";
    public static final String KEY_WEEK_START_DAY = "preferences_week_start_day";
    public static final String KEY_ALERTS = "preferences_alerts";
    public static final String KEY_HIDE_DECLINED = "preferences_hide_declined";
    public static final String KEY_SHOW_CONTROLS = "preferences_show_controls";
    public static final String KEY_SAVED_LAST_LOGIN_CALENDAR = "saved_last_login_calendar";


    /**
     * Name of the preference file opened by getSharedPreferences in private mode.
     */
    public static final String SHARED_PREFS_NAME = "com.android.calendar_preferences";
    public static final String SHARED_PREFS_NAME_NO_BACKUP =
            "com.android.calendar_preferences_no_backup";

    public static final String KEY_VERSION = "preferences_version";

    public static final String KEY_DEFAULT_CALENDAR = "preference_defaultCalendar";

    /**
     * No-reminder sentinel, in string form for stored values and as an int; REMINDER_DEFAULT_TIME
     * is the value init writes, as the string "10".
     */
    public static final String NO_REMINDER_STRING = "-1";
    public static final int NO_REMINDER = -1;
    public static final int REMINDER_DEFAULT_TIME = 10;

    public static final String KEY_ALERTS_RINGTONE = "preferences_alerts_ringtone";
    public static final String KEY_ALERTS_VIBRATE = "preferences_alerts_vibrate";
    public static final String KEY_ALERTS_POPUP = "preferences_alerts_popup";
    public static final String KEY_ALERTS_CATEGORY = "preferences_alerts_category";
    private static final String KEY_ALERTS_TYPE = "preferences_alerts_type";

    static final String KEY_HOME_TZ_ENABLED = "preferences_home_tz_enabled";

    private static final String FRAG_TAG_TIME_ZONE_PICKER = "TimeZonePicker";

    public static final String KEY_SKIP_SETUP = "preferences_skip_setup";

    /**
     * Default ringtone for the calendar.
     */
    public static final String DEFAULT_RINGTONE = "content://settings/system/notification_sound";

    /**
     * Alert-type values are stored as strings: "0" alerts, "1" status bar, "2" off.
     */
    private static final String ALERT_TYPE_STATUS_BAR = "1";
    private static final String ALERT_TYPE_ALERTS = "0";
    private static final String ALERT_TYPE_OFF = "2";

    /**
     * @return SharedPreferences object that should be used to read/write the
     * shared preferences.
     **/
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(GeneralPreferences.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Alias of getSharedPreferences; both open the same named file.
     */
    public static SharedPreferences getPreferences(Context context) {
        return getSharedPreferences(context);
    }

    /**
     * Writes the default reminder and ringtone where the user has not chosen one yet.
     */
    public static void init(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // contains is checked per key, so a value the user already chose, even an empty one, is
        // kept; only missing keys are written.
        if (!prefs.contains(KEY_DEFAULT_REMINDER)) {
            editor.putString(KEY_DEFAULT_REMINDER, String.valueOf(REMINDER_DEFAULT_TIME));
        }
        if (!prefs.contains(KEY_ALERTS_RINGTONE)) {
            editor.putString(KEY_ALERTS_RINGTONE, DEFAULT_RINGTONE);
        }
        // apply writes to disk asynchronously, while the new values are visible to readers of this
        // SharedPreferences right away.
        editor.apply();
    }

    /**
     * Gets the title for a given ringtone uri.
     *
     * @param context the context of this method was called
     * @param uri     the uri for the ringtone
     * @return the title for the given ringtone.
     */
    public String getRingtoneTitleFromUri(Context context, String uri) {
        String title = null;

        // An empty or null uri returns null without asking RingtoneManager; a null Ringtone also
        // leaves the title null.
        if (!TextUtils.isEmpty(uri)) {
            Ringtone ring = RingtoneManager.getRingtone(context, Uri.parse(uri));

            if (ring != null) {
                title = ring.getTitle(context);
            }
        }
        return title;
    }

}
