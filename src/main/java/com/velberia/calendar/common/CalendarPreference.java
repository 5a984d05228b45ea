/*
 * Keeps app settings and per-user login and sync state in one named preferences store, through a
 * single shared CalendarPreference built on VersionedPrefs. Most getters read getPrefs() and fall
 * back to a fixed default when the key is absent, while setters write through getEditor() and
 * finish with apply() or with commit(), which writes synchronously. Per-user values use a
 * PreferenceKeys prefix with the user string appended, and lists are saved as one comma-joined
 * string that readers split again, dropping pieces that fail to parse. getRingTone and
 * getInstanceGeneratedYears also write a default when nothing is stored, and cacheWpsFileList
 * writes to a separate preferences file.
 */
package com.velberia.calendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.velberia.calendar.filemanager.FileEntry;
import com.velberia.email.jni.DESUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for managing local preferences.
 */
public final class CalendarPreference extends VersionedPrefs {

    private static final String PREFS_NAME = "WPSCalendar";

    /**
     * Separator for both the generated-years list and the event-set filter IDs; writers join with
     * it and readers split on exactly it, so both sides must change together.
     */
    private static final String YEARS_SEPARATOR = ",";

    /**
     * Created lazily by get() and kept in this static field for the life of the process.
     */
    private static CalendarPreference sInstance;

    /** CalendarLoginActivity 界面保持静默状态 */
    public static final int LOGIN_MODE_KEEP_SILENCE = 1;
    /** CalendarLoginActivity 界面重新显示状态 */
    public static final int LOGIN_MODE_RE_LOGIN = 0;
    /** CalendarLoginActivity 界面暂时不显示状态 */
    public static final int LOGIN_MODE_DELAY = 2;

    private CalendarPreference(Context c) {
        super(c, PREFS_NAME);
    }

    /**
     * Builds the instance from the application context on first call, since a static field must
     * not hold a short-lived context; the Context passed on any later call is ignored.
     */
    public static CalendarPreference get(Context c) {
        if (sInstance == null) {
            sInstance = new CalendarPreference(c.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Only a downgrade is rejected; an equal or higher newVersion passes without migrating
     * anything.
     */
    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
        // No upgrades, yet
        if (oldVersion > newVersion) {
            throw new IllegalStateException(
                    "You appear to have downgraded your app. Please clear app data.");
        }
    }

    public String getLatestUserServerID() {
        // null when no server ID has been saved.
        return getPrefs().getString(PreferenceKeys.LATEST_USER_SERVER_ID, null);
    }

    /**
     * Writes only when sid differs from the stored ID ignoring case, with a missing stored ID
     * compared as ""; e.g. stored "AB12" and sid "ab12" skip the write, and a null sid is always
     * written because equalsIgnoreCase(null) is false.
     */
    public void setLatestUserServerID(String sid) {
        if (!Strings.nullToEmpty(getLatestUserServerID()).equalsIgnoreCase(sid)) {
            getEditor().putString(PreferenceKeys.LATEST_USER_SERVER_ID, sid).apply();
        }
    }

    /**
     * Parses the stored server ID through the shared instance; e.g. "1024" gives 1024, while a
     * missing ID (read as "") or any non-numeric text throws NumberFormatException inside and
     * leaves 0.
     */
    public long getUserId() {
        long uid = 0;
        try {
            uid = Long.valueOf(Strings.nullToEmpty(
                    CalendarPreference.get(context).getLatestUserServerID()));
        } catch (NumberFormatException e) {
            // Do nothing here, uid already has 0
        }
        return uid;
    }

    /**
     * Splits the stored list into IDs, skipping pieces that are not valid longs; e.g. "3,,x,7"
     * yields {3, 7}, and a missing or empty value yields an empty, modifiable set.
     */
    public Set<Long> getEventSetFilterIds() {
        SharedPreferences sharedPreferences = getPrefs();
        Set<Long> allIds = Sets.newHashSet();
        String value = sharedPreferences.getString(PreferenceKeys.EVENT_SET_FILTER_IDS, "");
        if (!TextUtils.isEmpty(value)) {
            for (String id : Splitter.on(YEARS_SEPARATOR).split(value)) {
                try {
                    allIds.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    // Do nothing here
                }
            }
        }
        return allIds;
    }

    /**
     * A null or empty set stores "" rather than removing the key, which getEventSetFilterIds reads
     * back as empty; skipNulls drops null elements, and the joined order follows the set's
     * iteration order.
     */
    public void setEventSetFilterIds(Set<Long> ids) {
        String value = "";
        if (ids != null && !ids.isEmpty()) {
            value = Joiner.on(YEARS_SEPARATOR).skipNulls().join(ids);
        }
        getEditor().putString(PreferenceKeys.EVENT_SET_FILTER_IDS, value).apply();
    }

    /** The calendar area's height when it fills the screen; 0 until known. */
    public int getCalendarFullScreenHeight() {
        // Reads a literal key rather than a PreferenceKeys constant, so any writer must use the
        // same string.
        return getPrefs().getInt("calendar_full_screen_height", 0);
    }

    public String getUpdateCursor() {
        // null until setUpdateCursor stores a value, whereas getUpdateVersion below defaults to 0.
        return getPrefs().getString(PreferenceKeys.KEY_UPDATE_CURSOR, null);
    }
    public void setUpdateCursor(String cursor) {
        getEditor().putString(PreferenceKeys.KEY_UPDATE_CURSOR, cursor).apply();
    }
    public long getUpdateVersion() {
        return getPrefs().getLong(PreferenceKeys.KEY_UPDATE_VERSION, 0);
    }

    public void setUpdateVersion(long version) {
        getEditor().putLong(PreferenceKeys.KEY_UPDATE_VERSION, version).apply();
    }

    public String getLatestUserToken() {
        // null when no token has been saved.
        return getPrefs().getString(PreferenceKeys.LATEST_USER_TOKEN, null);
    }

    public void setLatestUserToken(String token) {
        getEditor().putString(PreferenceKeys.LATEST_USER_TOKEN, token).apply();
    }

    /* [start] 通用设置功能 */
    public boolean getGeneralSettingsChangedFlag() {
        // Defaults to true, so a fresh install reports the general settings as changed until
        // setGeneralSettingsChangedFlag(false) is called.
        return getPrefs().getBoolean(PreferenceKeys.GENERAL_SETTINGS_CHENGED_FLAG, true);
    }

    public void setGeneralSettingsChangedFlag(boolean changeFlag) {
        getEditor().putBoolean(PreferenceKeys.GENERAL_SETTINGS_CHENGED_FLAG, changeFlag).apply();
    }

    public boolean getListenClipboardFlag() {
        // true when never set, unlike getHoldInNotifyFlag below, which defaults to false.
        return getPrefs().getBoolean(PreferenceKeys.GENERAL_SETTINGS_LISTEN_CLIPBOARD_FLAG, true);
    }

    public void setListenClipboardFlag(boolean changeFlag) {
        getEditor().putBoolean(PreferenceKeys.GENERAL_SETTINGS_LISTEN_CLIPBOARD_FLAG, changeFlag).apply();
    }

    public boolean getHoldInNotifyFlag() {
        return getPrefs().getBoolean(PreferenceKeys.GENERAL_SETTINGS_HOLDING_IN_NOTIFY_CENTER_FLAG, false);
    }

    public void setHoldInNotifyFlag(boolean changeFlag) {
        getEditor().putBoolean(PreferenceKeys.GENERAL_SETTINGS_HOLDING_IN_NOTIFY_CENTER_FLAG, changeFlag).apply();
    }

    public long getLastCopyTimeStamp() {
        // 0 when no copy time has been recorded; the stored long is whatever the caller passed.
        return getPrefs().getLong(PreferenceKeys.GENERAL_SETTINGS_LAST_COPY_TIMESTAMP, 0);
    }

    public void setLastCopyTimeStamp(long changeFlag) {
        getEditor().putLong(PreferenceKeys.GENERAL_SETTINGS_LAST_COPY_TIMESTAMP, changeFlag).apply();
    }
    /* [end] 通用设置功能 */

    /*[start] mr.mail 逻辑*/
    public void setNewMessageOfMrMail(boolean exist) {
        getEditor().putBoolean(PreferenceKeys.MR_MAIL_HAS_NEW_MESSAGE, exist).apply();
    }
    /*[end] mr.mail 逻辑*/

    public String getMipushRegisterId() {
        // Returns "" rather than null when no ID is stored, unlike the token and server-ID
        // getters; getMipushRegisterAlias behaves the same.
        String value = getPrefs().getString(PreferenceKeys.MIPUSH_REGEISTER_ID, "");
        return value;
    }

    public void setMipushRegisterId(String id) {
        getEditor().putString(PreferenceKeys.MIPUSH_REGEISTER_ID, id).apply();
    }

    public String getMipushRegisterAlias() {
        String value = getPrefs().getString(PreferenceKeys.MIPUSH_REGEISTER_ALIAS, "");
        return value;
    }

    public void setMipushRegisterAlias(String id) {
        getEditor().putString(PreferenceKeys.MIPUSH_REGEISTER_ALIAS, id).apply();
    }

    public Set<String> getMipushWaitUnregister() {
        // getStringSet returns null when the key is absent, so callers must handle null, and the
        // returned set must not be modified in place.
        Set<String> value = getPrefs().getStringSet(PreferenceKeys.MIPUSH_WAIT_UNREGISTER, null);
        return value;
    }

    public void setMipushWaitUnregister(Set<String> unregisters) {
        // Replaces the whole stored set; pass a new set rather than the one from
        // getMipushWaitUnregister, since edits to that returned set are not guaranteed to be
        // saved.
        getEditor().putStringSet(PreferenceKeys.MIPUSH_WAIT_UNREGISTER, unregisters).apply();
    }

    public Long getLastSyncTime(String user) {
        SharedPreferences sharedPreferences = getPrefs();
        // Key is LAST_UPDATE_TIME plus the user, e.g. user "u1" reads "last_update_time_u1"; a
        // null user becomes the literal suffix "null", and the long default 0 is boxed into the
        // returned Long.
        return sharedPreferences.getLong(PreferenceKeys.LAST_UPDATE_TIME + user, 0);
    }

    public void setLastSyncTime(String user, Long timeStamp) {
        // The Long is unboxed for putLong, so a null timeStamp throws NullPointerException before
        // anything is written.
        getEditor().putLong(PreferenceKeys.LAST_UPDATE_TIME + user, timeStamp).apply();
    }

    public Long getTagLastSyncTime(String user) {
        SharedPreferences sharedPreferences = getPrefs();
        // Same per-user scheme under LAST_TAG_UPDATE_TIME, e.g. "last_tag_update_time_u1".
        return sharedPreferences.getLong(PreferenceKeys.LAST_TAG_UPDATE_TIME + user, 0);
    }

    public long getDayInfoLastSyncTime() {
        // One global value: the key's trailing "_" gets no user appended, unlike the other sync
        // times.
        return getPrefs().getLong(PreferenceKeys.LAST_DAY_INFO_UPDATE_TIME, 0);
    }

    public void setDayInfoLastSyncTime(long timeStamp) {
        getEditor().putLong(PreferenceKeys.LAST_DAY_INFO_UPDATE_TIME, timeStamp).apply();
    }

    public void setTagLastSyncTime(String user, Long timeStamp) {
        // Unboxes timeStamp as setLastSyncTime does, so null throws NullPointerException.
        getEditor().putLong(PreferenceKeys.LAST_TAG_UPDATE_TIME + user, timeStamp).apply();
    }

    public boolean getResponseFlag(String user, String serverId) {
        SharedPreferences sharedPreferences = getPrefs();
        // Key joins prefix, user, "_" and serverId, e.g. user "u1" and server ID "42" give
        // "response_flag_u1_42"; false until setResponseFlag marks that pair.
        return sharedPreferences.getBoolean(PreferenceKeys.RESPONSE_FLAG + user + "_" + serverId, false);
    }

    public void setResponseFlag(String user, String serverId) {
        // Only ever writes true; no method in this class sets the flag back to false.
        getEditor().putBoolean(PreferenceKeys.RESPONSE_FLAG + user + "_" + serverId, true).apply();
    }

    public int getLoginMode(String user) {
        SharedPreferences sharedPreferences = getPrefs();
        // Per-user mode under KEEP_SILENCE plus the user, defaulting to LOGIN_MODE_RE_LOGIN (0)
        // when none is stored.
        return sharedPreferences.getInt(PreferenceKeys.KEEP_SILENCE + user, LOGIN_MODE_RE_LOGIN);
    }

    public void setKeepSilenceLastTime(String user) {
        long now = System.currentTimeMillis();
        // Stamps the current wall-clock time in milliseconds for this user; setLoginMode calls
        // this for LOGIN_MODE_DELAY.
        getEditor().putLong(PreferenceKeys.KEEP_SILENCE_LAST_TIME + user, now).apply();
    }

    public long getKeepSilenceLastTime(String user) {
        SharedPreferences sharedPreferences = getPrefs();
        // 0 means no delay time has been recorded for the user.
        return sharedPreferences.getLong(PreferenceKeys.KEEP_SILENCE_LAST_TIME + user, 0);
    }

    public void setLoginMode(String user, int mode) {
        // Only LOGIN_MODE_DELAY records a timestamp, and it does so before the mode itself is
        // saved; switching to another mode leaves the last stored timestamp in place.
        switch (mode) {
            case LOGIN_MODE_DELAY:
                setKeepSilenceLastTime(user);
                break;
            default:
                break;
        }
        // Any int is stored as given; values outside the three LOGIN_MODE constants are not
        // rejected.
        getEditor().putInt(PreferenceKeys.KEEP_SILENCE + user, mode).apply();
    }

    public void setAutoRefreshTokenTime(String user) {
        long now = System.currentTimeMillis();
        // Wall-clock milliseconds per user under AUTO_REFRESH_TOKEN_TIME plus the user;
        // getAutoRefreshTokenTime returns 0 until this runs.
        getEditor().putLong(PreferenceKeys.AUTO_REFRESH_TOKEN_TIME + user, now).apply();
    }

    public long getAutoRefreshTokenTime(String user) {
        SharedPreferences sharedPreferences = getPrefs();
        return sharedPreferences.getLong(PreferenceKeys.AUTO_REFRESH_TOKEN_TIME + user, 0);
    }

    // Mrmail
    public boolean getFirstLogin() {
        // Defaults to true until setFirstLogin(false) is called.
        return getPrefs().getBoolean(PreferenceKeys.FIRST_LOGIN, true);
    }

    public void setFirstLogin(boolean value) {
        // commit() writes synchronously and returns a success flag, which is discarded here;
        // apply() in other setters returns at once and writes in the background.
        getEditor().putBoolean(PreferenceKeys.FIRST_LOGIN, value).commit();
    }

    public String getLatestUser() {
        // null when no user has been saved.
        return getPrefs().getString(PreferenceKeys.LATEST_LOGIN_USER, null);
    }

    public void setLatestUser(String userSid) {
        getEditor().putString(PreferenceKeys.LATEST_LOGIN_USER, userSid).commit();
    }

    public long getLastUploadLocationTime() {
        // 0 when no upload time has been stored.
        return getPrefs().getLong(PreferenceKeys.LAST_UPLOAD_LOCATION_TIME, 0);
    }

    public void setLastUploadLocationTime(long time) {
        getEditor().putLong(PreferenceKeys.LAST_UPLOAD_LOCATION_TIME, time).commit();
    }
    // Mrmail

    // start enable & disable sound and schedule tips
    public boolean getSoundControl() {
        return getPrefs().getBoolean(PreferenceKeys.SOUND_CONTROL, true);
    }

    public void setSoundControl(boolean value) {
        getEditor().putBoolean(PreferenceKeys.SOUND_CONTROL, value).commit();
    }

    public boolean isClickScheduleTips() {
        // false until setClickScheduleTips(true) is called.
        return getPrefs().getBoolean(PreferenceKeys.KEY_SCHEDULE_TIPS, false);
    }

    public void setClickScheduleTips(boolean value) {
        getEditor().putBoolean(PreferenceKeys.KEY_SCHEDULE_TIPS, value).commit();
    }
    // end enable & disable sound and schedule tips

    public boolean isAlertEnabled() {
        return getPrefs().getBoolean(PreferenceKeys.ENABLE_ALERTS, true);
    }

    public String getRingTone() {
        String ringtone = getPrefs().getString(PreferenceKeys.DEFAULT_RINGTONE, null);
        // With nothing stored, the default name is saved by a synchronous commit, so the first
        // read also writes and every later read returns the stored value.
        if (ringtone == null) {
            ringtone = "ringtone.ogg"; //set default ringtone
            setRingTonePreference(ringtone);
        }
        return ringtone;
    }

    public void setRingTonePreference(String value) {
        getEditor().putString(PreferenceKeys.DEFAULT_RINGTONE, value).commit();
    }

    public boolean shouldShowSystemCalendarEvents() {
        return getPrefs().getBoolean(PreferenceKeys.SHOW_SYSTEM_CALENDAR_EVENTS, true);
    }

    public void setShouldShowSystemCalendarEventsl(boolean value) {
        getEditor().putBoolean(PreferenceKeys.SHOW_SYSTEM_CALENDAR_EVENTS, value).commit();
    }

    public void setNotAllDayRemindText(String value) {
        getEditor().putString(PreferenceKeys.NOT_ALL_DAY_REMIND_TEXT_KEY, value).apply();
    }

    public String getNotAllDayRemindText() {
        // null until setNotAllDayRemindText stores text; getAllDayRemindText behaves the same for
        // its own key.
        return getPrefs().getString(PreferenceKeys.NOT_ALL_DAY_REMIND_TEXT_KEY, null);
    }

    public void setAllDayRemindText(String value) {
        getEditor().putString(PreferenceKeys.ALL_DAY_REMIND_TEXT_KEY, value).apply();
    }

    public String getAllDayRemindText() {
        return getPrefs().getString(PreferenceKeys.ALL_DAY_REMIND_TEXT_KEY, null);
    }

    public int getCalendarWeekStartDay() {
        // 0 when unset; the value is stored as given, without range checks.
        return getPrefs().getInt(PreferenceKeys.CALENDAR_WEEK_START_DAY, 0);
    }

    public void setCalendarWeekStartDay(int startDay) {
        getEditor().putInt(PreferenceKeys.CALENDAR_WEEK_START_DAY, startDay).apply();
    }

    public boolean isShowLunar() {
        return getPrefs().getBoolean(PreferenceKeys.CALENDAR_IS_SHOW_LUNAR, true);
    }

    public void setShowLunar(boolean isShow) {
        getEditor().putBoolean(PreferenceKeys.CALENDAR_IS_SHOW_LUNAR, isShow).apply();
    }

    public int getCalendarMode() {
        // -1 when no mode has been stored.
        return getPrefs().getInt(PreferenceKeys.CALENDAR_MODE, -1);
    }

    public void setCalendarMode(int mode) {
        getEditor().putInt(PreferenceKeys.CALENDAR_MODE, mode).apply();
    }

    public void setCurrentOptionImage(String value) {
        getEditor().putString(PreferenceKeys.CURRENT_OPERATION_IMAGE_KEY, value).apply();
    }

    public String getCurrentOptionImage() {
        // null when unset; getOptionImageList behaves the same.
        return getPrefs().getString(PreferenceKeys.CURRENT_OPERATION_IMAGE_KEY, null);
    }

    public void setOptionImageList(String value) {
        getEditor().putString(PreferenceKeys.OPERATION_IMAGE_LIST_KEY, value).apply();
    }

    public String getOptionImageList() {
        return getPrefs().getString(PreferenceKeys.OPERATION_IMAGE_LIST_KEY, null);
    }

    public void setOperationVisibleTime() {
        // Saves today's date as "yyyy-MM-dd" in the default time zone, dropping the time of day;
        // getOperationVisibleTime returns that string, or null when it was never set.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String operationTime = sdf.format(new Date());
        getEditor().putString(PreferenceKeys.OPERATION_IMAGE_VISIBLE_TIME_KEY, operationTime)
                .apply();
    }

    public String getOperationVisibleTime() {
        return getPrefs()
                .getString(PreferenceKeys.OPERATION_IMAGE_VISIBLE_TIME_KEY, null);
    }

    /**
     * 返回当前日历主页tab标签的索引
     */
    public int getCalendarTab() {
        // Defaults to tab index 0 when nothing has been saved.
        return getPrefs().getInt(PreferenceKeys.CALENDAR_TAB, 0);
    }

    /**
     * 保存当前日历主页tab标签的索引
     * 
     * @param tabIndex tab标签的索引
     */
    public void setCalendarTab(int tabIndex) {
        getEditor().putInt(PreferenceKeys.CALENDAR_TAB, tabIndex).apply();
    }

    public long getLastUsedEventSetId() {
        // 0 when no event set has been recorded.
        return getPrefs().getLong(PreferenceKeys.LAST_USED_EVENT_SET_ID, 0);
    }

    public void setLastUsedEventSetId(long eventSetId) {
        getEditor().putLong(PreferenceKeys.LAST_USED_EVENT_SET_ID, eventSetId).apply();
    }

    /** 设置wps的缓存 */
    public void cacheWpsFileList(List<FileEntry> wpsInfo) {
        // Uses its own preferences file named by PreferenceKeys.WPS_ALL_DOCUMENT in mode 0
        // (private), not the file behind getPrefs(), and stores under a key of the same name.
        SharedPreferences settings = context.getSharedPreferences(PreferenceKeys.WPS_ALL_DOCUMENT, 0);

        // 加解密处理
        JSONObject obj = new JSONObject();
        // Only each entry's mPath is kept; the JSON holds the cache time in milliseconds under
        // WPS_LAST_CACHE_TIME and the path array under WPS_LIST, and a null list throws
        // NullPointerException in this loop.
        JSONArray js = new JSONArray();
        for (FileEntry f : wpsInfo) {
            js.put(f.mPath);
        }

        // If a put fails, the stack trace is printed and whatever fields were already added are
        // still stored below.
        try {
            obj.put(PreferenceKeys.WPS_LAST_CACHE_TIME, System.currentTimeMillis());
            obj.put(PreferenceKeys.WPS_LIST, js);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The JSON text is passed through DESUtil.encode and that result replaces any earlier
        // cached value.
        settings.edit().putString(PreferenceKeys.WPS_ALL_DOCUMENT, DESUtil.encode(obj.toString())).apply();
    }

    public ArrayList<Integer> getInstanceGeneratedYears() {
        ArrayList<Integer> years = new ArrayList<Integer>();
        // Reads a comma list of years, skipping pieces that are not ints, e.g. "1,x,3" gives [1,
        // 3]; a non-empty string whose pieces all fail returns an empty list and seeds nothing.
        String yearsStr = getPrefs().getString(PreferenceKeys.INSTANCE_GENERATED_YEARS,
                null);
        if (!TextUtils.isEmpty(yearsStr)) {
            List<String> list = Splitter.on(YEARS_SEPARATOR).splitToList(yearsStr);
            for (String year : list) {
                try {
                    years.add(Integer.parseInt(year));
                } catch (NumberFormatException e) {
                    // Do nothing here
                }
            }
        } else {
            // With nothing stored, the current year from the default calendar is committed as the
            // only entry and returned, so the next read finds it.
            Calendar calendar = Calendar.getInstance();
            // Only save it into preference
            getEditor()
                    .putString(PreferenceKeys.INSTANCE_GENERATED_YEARS,
                            String.valueOf(calendar.get(Calendar.YEAR)))
                    .commit();
            // Reads YEAR from the same Calendar instance used for the stored value, so the saved
            // and returned year match.
            years.add(calendar.get(Calendar.YEAR));
        }

        return years;
    }

    public void setInstanceGeneratedYears(ArrayList<Integer> years) {
        // A null or empty list is ignored, so this cannot clear the stored years; nulls are
        // skipped, e.g. [1, null, 3] is saved as "1,3", and a list of only nulls joins to "" and
        // writes nothing.
        if (years != null && !years.isEmpty()) {
            String generatedYears = Joiner.on(YEARS_SEPARATOR).skipNulls().join(years);
            if (!TextUtils.isEmpty(generatedYears)) {
                getEditor()
                        .putString(PreferenceKeys.INSTANCE_GENERATED_YEARS, generatedYears.trim())
                        .commit();
            }
        }
    }

    /**
     * LAST_UPDATE_TIME, LAST_TAG_UPDATE_TIME, RESPONSE_FLAG, AUTO_REFRESH_TOKEN_TIME, KEEP_SILENCE
     * and KEEP_SILENCE_LAST_TIME are prefixes to which the methods above append a user
     * (RESPONSE_FLAG also "_" and a server ID); changing any key string leaves values saved under
     * the old string unread.
     */
    public static final class PreferenceKeys {

        public static final String LAST_UPDATE_TIME = "last_update_time_";
        public static final String LAST_TAG_UPDATE_TIME = "last_tag_update_time_";
        public static final String LAST_DAY_INFO_UPDATE_TIME = "last_day_info_update_time_";
        public static final String RESPONSE_FLAG = "response_flag_";
        public static final String AUTO_REFRESH_TOKEN_TIME = "auto_refresh_token_time_";
        // Keys for general settings

        public static final String GENERAL_SETTINGS_CHENGED_FLAG = "general_settings_chenged_flag";
        public static final String GENERAL_SETTINGS_LISTEN_CLIPBOARD_FLAG = "general_settings_listen_clipboard_flag";
        public static final String GENERAL_SETTINGS_HOLDING_IN_NOTIFY_CENTER_FLAG = "general_settings_hold_in_notify_flag";
        public static final String GENERAL_SETTINGS_LAST_COPY_TIMESTAMP = "general_settings_last_copy_timestamp";

        // Key for Mrmail
        public static final String MR_MAIL_HAS_NEW_MESSAGE = "new_message_pushed";

        /**
         * Private keys are reachable only through this class's methods, while public ones can also
         * be read by callers directly.
         */
        private static final String LATEST_USER_SERVER_ID = "latest_user_server_id";

        private static final String LATEST_USER_TOKEN = "lastest_user_token";

        public static final String MIPUSH_REGEISTER_ID = "mipush_regeister_id";
        public static final String MIPUSH_REGEISTER_ALIAS = "mipush_regeister_alias";
        public static final String MIPUSH_WAIT_UNREGISTER = "mipush_wait_unregister";

        // Keys for Mrmail
        private static final String FIRST_LOGIN = "first_login";
        private static final String LATEST_LOGIN_USER = "latest_login_user";
        private static final String LAST_UPLOAD_LOCATION_TIME = "last_upload_location_time";
        private static final String SOUND_CONTROL = "sound_control";
        private static final String SHOW_SYS_CALENDAR = "show_sys_calendar_flag";
        // Keys for Calendar app

        public static final String ENABLE_ALERTS = "enable_alerts";
        public static final String DEFAULT_RINGTONE = "default_ringtone";
        public static final String SHOW_SYSTEM_CALENDAR_EVENTS = "show_system_calendar_event";
        public static final String KEY_UPDATE_PAGE_SIZE = "update_page_size";
        public static final String KEY_UPDATE_CURSOR = "update_cursor";
        public static final String KEY_UPDATE_VERSION = "update_version";
        public static final String KEY_SCHEDULE_TIPS = "schedule_tips";

        public static final String KEEP_SILENCE = "keep_silence_";
        public static final String KEEP_SILENCE_LAST_TIME = "keep_silence_last_time_";

        private static final String NOT_ALL_DAY_REMIND_TEXT_KEY = "not_all_day_remind_text_key";
        private static final String ALL_DAY_REMIND_TEXT_KEY = "all_day_remind_text_key";
        public static final String CALENDAR_WEEK_START_DAY = "calendar_week_start_day";
        public static final String CALENDAR_IS_SHOW_LUNAR = "calendar_is_show_lunar";
        public static final String CALENDAR_MODE = "calendar_mode";
        public static final String CALENDAR_TAB = "calendar_tab";
        private static final String CURRENT_OPERATION_IMAGE_KEY = "current_operation_image_key";
        private static final String OPERATION_IMAGE_LIST_KEY = "operation_image_list_key";
        private static final String OPERATION_IMAGE_VISIBLE_TIME_KEY = "operation_image_visible_time_key";

        // wps key
        public static final String WPS_ALL_DOCUMENT = "wps_all_documents";
        /**
         * WPS_LAST_CACHE_TIME and WPS_LIST are field names inside the JSON built by
         * cacheWpsFileList, not keys in a preferences file.
         */
        public static final String WPS_LAST_CACHE_TIME = "cache_time";
        public static final String WPS_LIST = "wps_list";

        public static final String LAST_USED_EVENT_SET_ID = "last_used_event_set_id";
        public static final String INSTANCE_GENERATED_YEARS = "instance_calculated_years";

        public static final String EVENT_SET_FILTER_IDS = "event_set_filter_ids";

        private static final String HIDE_DONE_ITEMS = "hide-done-items-";

        private static final String IS_SHOW_GUIDE_FIRST_KEY = "is_show_guide_first_key";
        private static final String HAS_SHOWN_SPEECH_GUIDE_KEY = "has_shown_speech_guide_key";
    }

    public boolean getShowSysCalendar() {
        // Reads SHOW_SYS_CALENDAR, a different key from the SHOW_SYSTEM_CALENDAR_EVENTS used by
        // shouldShowSystemCalendarEvents, and defaults to false where that one defaults to true;
        // the two are stored independently.
        return getPrefs().getBoolean(PreferenceKeys.SHOW_SYS_CALENDAR, false);
    }

    public void setShowSysCalendar(boolean value) {
        getEditor().putBoolean(PreferenceKeys.SHOW_SYS_CALENDAR, value).commit();
    }


    // 分享图片提示
    public boolean getIsFirstShowGuide() {
        // true until setIsFirstShowGuider runs; that setter only writes false, so the flag never
        // returns to true through this class.
        return getPrefs().getBoolean(PreferenceKeys.IS_SHOW_GUIDE_FIRST_KEY, true);
    }

    public void setIsFirstShowGuider() {

        getEditor().putBoolean(PreferenceKeys.IS_SHOW_GUIDE_FIRST_KEY, false).apply();
    }

    public boolean hasShownSpeechGuide() {
        // false until setSpeechGuideShown writes true, which nothing in this class undoes.
        return getPrefs().getBoolean(PreferenceKeys.HAS_SHOWN_SPEECH_GUIDE_KEY, false);
    }

    public void setSpeechGuideShown() {
        getEditor().putBoolean(PreferenceKeys.HAS_SHOWN_SPEECH_GUIDE_KEY, true).apply();
    }
}
