/*
 * Holds the app's main preferences in their own private file behind a lazily created instance
 * built on the application context. It stores the logged-in user's server id and token, sync
 * tokens, display and alarm flags, and the JSON settings entries that UISettingsManager keeps
 * under a calendar_settings: prefix. Most setters write through the shared editor and apply, while
 * setFirstLogin and setShowSysCalendar commit synchronously. The static login helpers differ:
 * ensureLoggedInWithCallback needs only a non-empty server id, while isLoggedIn also needs a
 * token.
 */
package com.velberia.calendar.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.velberia.calendar.wxapi.WXEntryActivity;
import com.velberia.util.Task;

public final class WpsCalendarPrefs extends VersionedPrefs {
	private static WpsCalendarPrefs instance;

	public static WpsCalendarPrefs getInstance(Context context) {
		if (instance == null) {
			instance = new WpsCalendarPrefs(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	protected void onUpgrade(int oldVersion, int newVersion) {
		// Only a downgrade is rejected. Stored versions 0 to 3 pass with no migration.
		if (oldVersion > newVersion) {
			throw new IllegalStateException("You appear to have downgraded your app. Please clear app data.");
		}
	}

	private WpsCalendarPrefs(Context context) {
		super(context, "WPSCalendar");
	}

	private static final String LATEST_USER_SERVER_ID_KEY = "latest_user_server_id";

    public String getLatestUserServerId() {
		return getPrefs().getString(LATEST_USER_SERVER_ID_KEY, null);
	}


	public void setLatestUserServerId(String serverId) {
		// Writes only when the id differs ignoring case. With "Ab12" stored, setting "ab12" leaves
		// "Ab12" in place.
		if (!Strings.nullToEmpty(getLatestUserServerId()).equalsIgnoreCase(serverId)) {
			getEditor().putString(LATEST_USER_SERVER_ID_KEY, serverId).apply();
		}
	}

    private static final String PREFS_SYNC_TOKEN_KEY = "memo_sync_token";

    public void setMemoSyncToken(String token) {
        // Skips the write for a value that differs only in case, the same way
        // setLatestUserServerId does.
        if (!Strings.nullToEmpty(getMemoSyncToken()).equalsIgnoreCase(token)) {
            getEditor().putString(PREFS_SYNC_TOKEN_KEY, token).apply();
        }
    }

    public String getMemoSyncToken() {
        return getPrefs().getString(PREFS_SYNC_TOKEN_KEY, null);
    }

	/**
	 * Parses the stored server id as a long. "12345" gives 12345, while a missing, empty or
	 * non-numeric id throws NumberFormatException, which is caught, so 0 is returned.
	 */
	public long getLatestUserIdLong() {
		long userId = 0;
		try {

			userId = Long.valueOf(Strings.nullToEmpty(getInstance(context).getLatestUserServerId()));
		} catch (NumberFormatException e) {
		}
		return userId;
	}

	private static final String GOOGLE_LIST_IS_VISIBLE_KEY = "google_list_is_visible";

	public void setGoogleListVisible(int isVisible) {
		getEditor().putInt(GOOGLE_LIST_IS_VISIBLE_KEY, isVisible).apply();
	}

	public Integer getGoogleListVisible() {
		// -1 means the value was never set. getInt's int result is boxed into the Integer return.
		return getPrefs().getInt(GOOGLE_LIST_IS_VISIBLE_KEY, -1);
	}

	private static final String BIND_GOOGLE_EMAIL_KEY = "bind_google_email";

	public void setBindGoogleEmail(String email) {
		getEditor().putString(BIND_GOOGLE_EMAIL_KEY, email).apply();
	}

	public String getBindGoogleEmail() {
		return getPrefs().getString(BIND_GOOGLE_EMAIL_KEY, null);
	}

    private static final String LATEST_USER_TOKEN_KEY = "lastest_user_token";

    public String getLatestUserToken() {
        return getPrefs().getString(LATEST_USER_TOKEN_KEY, null);
    }

    public void setLatestUserToken(String token) {
        getEditor().putString(LATEST_USER_TOKEN_KEY, token).apply();
    }

	private static final String IS_LISTEN_CLIPBOARD_KEY = "general_settings_listen_clipboard_flag";

	public boolean isListenClipboard() {
		// Defaults to true, so listening stays on until a false value is stored.
		return getPrefs().getBoolean(IS_LISTEN_CLIPBOARD_KEY, true);
	}

	private static final String LAST_COPY_TIMESTAMP_KEY = "general_settings_last_copy_timestamp";

	public long getLastCopyTimestamp() {
		return getPrefs().getLong(LAST_COPY_TIMESTAMP_KEY, 0);
	}

	public void setLastCopyTimestamp(long timestamp) {
		getEditor().putLong(LAST_COPY_TIMESTAMP_KEY, timestamp).apply();
	}

	private static final String LATEST_MIPUSH_REGISTER_ID = "mipush_regeister_id";

	public void setMipushRegisterId(String registerId) {
		getEditor().putString(LATEST_MIPUSH_REGISTER_ID, registerId).apply();
	}

	public void setLastUpdateTime(String calendarId, Long lastUpdateTime) {
		// Uses one key per calendar id: id "7" uses last_update_time_7. A null Long fails when it
		// is unboxed for putLong.
		getEditor().putLong("last_update_time_" + calendarId, lastUpdateTime).apply();
	}
    private static final String IS_FIRST_LOGIN_KEY = "first_login";


	public void setLastDayInfoUpdateTime(long lastUpdateTime) {
		// Writes a single key, unlike last_update_time_, which takes a calendar id suffix.
		getEditor().putLong("last_day_info_update_time_", lastUpdateTime).apply();
	}

    private static final String KEEP_SILENCE_KEY = "keep_silence_";

    /**
     * Builds a per-calendar key by appending the id to keep_silence_, and returns 0 when it is
     * unset.
     */
    public int getKeepSilence(String calendarId) {
        return getPrefs().getInt(KEEP_SILENCE_KEY + calendarId, 0);
    }

    private static final String KEEP_SILENCE_LAST_TIME_KEY = "keep_silence_last_time_";

    public long getKeepSilenceLastTime(String finalCalendarId) {
        return getPrefs().getLong(KEEP_SILENCE_LAST_TIME_KEY + finalCalendarId, 0);
    }

	public void setFirstLogin(boolean isFirstLogin) {
		// commit writes synchronously, unlike the apply used by most setters here. Its boolean
		// result is not checked.
		getEditor().putBoolean(IS_FIRST_LOGIN_KEY, isFirstLogin).commit();
	}




    private static final String SOUND_CONTROL = "sound_control";

    public boolean isSoundControl() {
        return getPrefs().getBoolean(SOUND_CONTROL, true);
    }

    private static final String WEEKSTARTDAY_KEY = "calendar_week_start_day";

    public void setCalendarWeekStartDay(int displaySetting) {
        getEditor().putInt(WEEKSTARTDAY_KEY, displaySetting).apply();
    }

    private static final String CALENDAR_SETTINGS = "calendar_settings:";

    public String getCalendarSettings(String key) {
        // Prefixes the key, so weekStart is stored as calendar_settings:weekStart. An absent key
        // reads as empty text, not null.
        return getPrefs().getString(CALENDAR_SETTINGS + key, "");
    }

    public void setCalendarSettings(String key, String value) {
        getEditor().putString(CALENDAR_SETTINGS + key, value).apply();
    }

    public static final String IS_NEED_MOVE_BACK_CHECK_VIEW_KEY = "is_need_move_back_check_view";

    public void setNeedMoveBackCheckView(boolean isNeedMoveBack) {
        getEditor().putBoolean(IS_NEED_MOVE_BACK_CHECK_VIEW_KEY, isNeedMoveBack).apply();
    }

    public boolean isNeedMoveBackCheckView() {
        return getPrefs().getBoolean(IS_NEED_MOVE_BACK_CHECK_VIEW_KEY, false);
    }

    public static final String SHOW_SYS_CALENDAR_KEY = "show_sys_calendar_flag";

    public void setShowSysCalendar(boolean showSysCalendar) {
        getEditor().putBoolean(SHOW_SYS_CALENDAR_KEY, showSysCalendar).commit();
    }

    public boolean isShowSysCalendar() {
        return getPrefs().getBoolean(SHOW_SYS_CALENDAR_KEY, false);
    }

    public static final String IS_SHOW_GUIDE_FIRST_KEY = "is_show_guide_first_key";

    public boolean isShowGuideFirstKey() {
        // Defaults to true. dismissGuideFirstKey stores false, and UISettingsManager.clearAll
        // keeps that value across a wipe.
        return getPrefs().getBoolean(IS_SHOW_GUIDE_FIRST_KEY, true);
    }

	public void dismissGuideFirstKey() {
		getEditor().putBoolean(IS_SHOW_GUIDE_FIRST_KEY, false).apply();
	}

    private static final String LAST_LAUNCH_TIME_KEY = "last_launch_time";

    public long getLastLaunchTime() {
        return getPrefs().getLong(LAST_LAUNCH_TIME_KEY, 0);
    }

    public void setLastLaunchTime(long timestamp) {
        getEditor().putLong(LAST_LAUNCH_TIME_KEY, timestamp).apply();
    }

	private static final String IS_VIBRATE = "is_vibrate";

	public boolean isVibrate() {
		return getPrefs().getBoolean(IS_VIBRATE, true);
	}

	public void setVibrate(boolean vibrate) {
		getEditor().putBoolean(IS_VIBRATE, vibrate).apply();
	}

	private static final String RINGTONE_ALARM = "ringtone_alarm";

	public void setRingtoneAlarm(String ringtoneUrlWithNoEncoded) {
		getEditor().putString(RINGTONE_ALARM, ringtoneUrlWithNoEncoded).apply();
	}

	public String getRingtoneAlarm() {
		// Falls back to the system notification sound URI when no ringtone has been stored.
		return getPrefs().getString(RINGTONE_ALARM, "content://settings/system/notification_sound");
	}

	private static final String HAS_SHOWN_SPEECH_GUIDE = "has_shown_speech_guide_key";

	public boolean hasShownSpeechGuide() {
		return getPrefs().getBoolean(HAS_SHOWN_SPEECH_GUIDE, false);
	}

	public void markSpeechGuideShown() {
		getEditor().putBoolean(HAS_SHOWN_SPEECH_GUIDE, true).apply();
	}

    public static boolean ensureLoggedIn(Context context) {
        // Never finishes the caller. The three-argument form passes finish and a task.
        return ensureLoggedIn(context, false);

    }

    public static boolean ensureLoggedIn(Context context, boolean finish) {
        return ensureLoggedInWithCallback(context, finish, null);
    }

    public static boolean isLoggedIn(Context context) {
        // Needs both a server id and a token, which is stricter than ensureLoggedInWithCallback,
        // which checks only the id.
        return !TextUtils.isEmpty(WpsCalendarPrefs.getInstance(context).getLatestUserServerId()) && !TextUtils.isEmpty(WpsCalendarPrefs.getInstance(context).getLatestUserToken());
    }

    public static boolean ensureLoggedInWithCallback(Context context, boolean finish, final Task task) {
        // Without a server id, this starts login from the given context, finishes it if asked and
        // if it is an Activity, calls task.execute() right after starting login rather than after
        // any login result, and returns false.
        if (TextUtils.isEmpty(WpsCalendarPrefs.getInstance(context).getLatestUserServerId())) {
            WXEntryActivity.startLogin(context);
            // finish has no effect when the context is not an Activity, such as the application
            // context.
            if (finish && context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.finish();
            }

            if (task != null) {
                task.execute();
            }
            return false;
        } else {
            return true;
        }
    }
}
