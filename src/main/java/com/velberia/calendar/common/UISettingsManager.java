/*
 * Stores calendar UI settings as JSON-encoded UISetting objects in WpsCalendarPrefs, one entry per
 * key. Writes go through updateSetting, which first pushes the raw value into CalendarApplication
 * and then rewrites the stored entry only when its value or etag has changed. saveSetting creates
 * a fresh entry with status 1, saveValue and saveValueWithEtag pass status 2, and markSynced later
 * overwrites only the status. Readers decode the JSON and treat a missing or unparsable entry as
 * absent. Two helpers parse a stored JSON integer array and return its first element, or a
 * default.
 */
package com.velberia.calendar.common;

import android.content.Context;
import android.text.TextUtils;

import com.android.calendar.CalendarApplication;
import com.google.android.collect.Lists;
import com.google.android.collect.Maps;
import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.velberia.calendar.common.SettingConstants.DefaultValues;
import com.velberia.crypto.StringUtils2;
import com.velberia.log.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UISettingsManager {

	/**
	 * These are the only keys getAllSettings reads. A key not listed here can still be written and
	 * read on its own with getSetting, but it is left out of that map.
	 */
	public String[] settingKeys = {
        "google_calendar_is_bind",
        "weekStart",
		"showLunar",
		"hideCompletedEvents",
		"hideDeclinedEvents",
		"showWeekOfYear",
		"remindTimeOfEvent",
                                   "remindTimeOfAllDayEvent",
"reminderMethod",
"allDay"};

	private Context context;

	private static UISettingsManager instance = null;

	/**
	 * Lazily created, and it keeps whichever Context is passed on the first call. The public
	 * constructor also lets callers make separate instances.
	 */
	public static UISettingsManager getInstance(Context context) {
		if (instance == null)
			instance = new UISettingsManager(context);
		return instance;
	}

	public UISettingsManager(Context context) {
		this.context = context;
	}

	/**
	 * get all UISetting on local
	 */
	public Map<String, UISetting> getAllSettings() {
		Map<String, UISetting> uiSettings = Maps.newHashMap();

        for (String settingKey : settingKeys) {
            // An absent key reads as empty text, which Gson decodes to null, so the map then holds
            // null for that key instead of leaving it out.
            String s = WpsCalendarPrefs.getInstance(context).getCalendarSettings(settingKey);
            try {
                uiSettings.put(settingKey, new Gson().fromJson(s, UISetting.class));
            } catch (Exception e) {
                // A parse failure only logs and skips the key, so callers must handle both missing
                // keys and null values.
                LogUtils.warn("UISettingsManager", "invalid setting: " + settingKey);
            }
        }
        return uiSettings;
	}

	/**
	 * save setting on local
	 */
	public void saveSetting(String key, String value, String etag) {
		// An empty key or value does nothing, so this method never stores a blank setting.
		if (this.context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
		UISetting setting = new UISetting();
		setting.setId(key);
		setting.setValue(value);
		// A new entry always starts at status 1, whatever status the caller of updateSetting asked
		// for.
		setting.setStatus(1);
		// A blank etag stays null, and Gson leaves null fields out of the JSON.
		if (!TextUtils.isEmpty(etag))
			setting.setEtag(etag);
		WpsCalendarPrefs.getInstance(context).setCalendarSettings(key, new Gson().toJson(setting));
	}

	public UISetting getSetting(String key) {
		UISetting uiSetting = null;
		// Returns null when the entry is absent or its JSON cannot be parsed.
		String s = WpsCalendarPrefs.getInstance(context).getCalendarSettings(key);
		if (!TextUtils.isEmpty(s)) {
            try {
                uiSetting = new Gson().fromJson(s, UISetting.class);
            } catch (Exception e) {

            }
		}
		return uiSetting;
	}

	/**
	 * Reads the first integer of a JSON array: "[15, 30]" gives 15. Blank input, unparsable text,
	 * "null" and "[]" all give DefaultValues.defaultValue.
	 */
	public int getDefaultedIntSetting(String settingValue) {
		if (StringUtils2.isBlank(settingValue))
			return DefaultValues.defaultValue;
		List<Integer> array = Lists.newArrayList(DefaultValues.defaultValue);
		try {
			Type typeToken = new TypeToken<ArrayList<Integer>>() {
			}.getType();
			array = new Gson().fromJson(settingValue, typeToken);
		} catch (Exception e) {
		}
		// The catch leaves the preset list in place. Parsing "null" succeeds but returns null, so
		// both the null and the empty cases are replaced here before get(0).
		array = array == null || array.size() == 0 ? Lists.newArrayList(DefaultValues.defaultValue) : array;
		return array.get(0);
	}

    /**
     * Parses the same way as getDefaultedIntSetting but falls back to 0: "[5]" gives 5, while
     * blank input or "[]" gives 0.
     */
    public int getZeroDefaultIntSetting(String settingValue) {
        if (StringUtils2.isBlank(settingValue))
            return 0;
        List<Integer> array = Lists.newArrayList(0);
        try {
            Type typeToken = new TypeToken<ArrayList<Integer>>() {
            }.getType();
            array = new Gson().fromJson(settingValue, typeToken);
        } catch (Exception e) {
        }
        array = array == null || array.size() == 0 ? Lists.newArrayList(0) : array;
        return array.get(0);
    }

	/**
	 * save setting key-value pair which has no etag on local. if the UISetting exists on
	 * local, this key-value pair will replace it,or this key-value pair will be
	 * saved the first time.
	 */
	public void saveValue(String key, String value) {
		saveValueWithEtag(key, value, null);
	}

	/**
	 * update setting value on local. if the UISetting exists on local, this value
	 * will replace it,or this value will be saved the first time.
	 */
	public void saveValueWithEtag(String key, String value, String etag) {
		// Passes status 2. markSynced can replace that status later.
		updateSetting(key, value, etag, 2);
	}

	/**
	 * update setting value on local. if the UISetting exists on local, this value
	 * will replace it,or this value will be saved the first time.
	 */
	public void updateSetting(String key, String value, String etag, int status) {
        // The copy in CalendarApplication is updated first and on every call, even when the stored
        // entry turns out unchanged or the value is empty and nothing is stored.
        CalendarApplication.getInstance().putSetting(key, value);
		String data = WpsCalendarPrefs.getInstance(context).getCalendarSettings(key);
		// With no stored entry, saveSetting writes a new one at status 1, ignores the status
		// argument and skips blank values.
		if (TextUtils.isEmpty(data))
			saveSetting(key, value, etag);
		else {
			UISetting uiSetting = null;
            try {
                uiSetting = new Gson().fromJson(data, UISetting.class);
            } catch (Exception e) {

            }
			// Unparsable JSON is replaced by a fresh entry.
			if (uiSetting == null) {
				saveSetting(key, value, etag);
			} else {
				String oldData = Strings.nullToEmpty(uiSetting.getValue());
				// Nulls compare as empty text. Stored value "30" with etag null, written again as
				// "30" with etag "", causes no write. A blank etag never clears a stored one: a
				// stored etag "a" with a null etag still rewrites the entry, keeping "a" but
				// taking the new value and status.
				if (!Strings.nullToEmpty(uiSetting.getEtag()).equals(Strings.nullToEmpty(etag)) || !oldData.equals(value)) {
					uiSetting.setValue(value);
					if (!TextUtils.isEmpty(etag))
						uiSetting.setEtag(etag);
					uiSetting.setStatus(status);
					WpsCalendarPrefs.getInstance(context).setCalendarSettings(key, new Gson().toJson(uiSetting));
				}
			}
		}
	}

	/**
	 * Overwrites only the status of an existing entry that parses. Absent or broken entries are
	 * left alone, so this method never creates an entry.
	 */
	public void markSynced(String key, int statusCode) {
		String data = WpsCalendarPrefs.getInstance(context).getCalendarSettings(key);
		if (!TextUtils.isEmpty(data)) {
			UISetting uiSetting = null;
            try {
                uiSetting = new Gson().fromJson(data, UISetting.class);
            } catch (Exception e) {
            }
			if (uiSetting != null) {
                uiSetting.setStatus(statusCode);
				WpsCalendarPrefs.getInstance(context).setCalendarSettings(key, new Gson().toJson(uiSetting));
			}
		}

	}

	/**
	 * Wipes the whole WpsCalendarPrefs file, not only the settings entries, so the login id, the
	 * token and the version number go too. The two guide flags are read beforehand and restored
	 * afterwards.
	 */
	public void clearAll() {
		if (context != null) {
            WpsCalendarPrefs wpsCalendarPrefs = WpsCalendarPrefs.getInstance(context);
            boolean isFirst = wpsCalendarPrefs.isShowGuideFirstKey();
            boolean hasShownSpeechGuide = wpsCalendarPrefs.hasShownSpeechGuide();
            // The clear is applied before the restoring puts on the shared editor, so the restored
            // flags survive it.
            wpsCalendarPrefs.getPrefs().edit().clear().apply();
            // isShowGuideFirstKey defaults to true, so only a guide that was already dismissed
            // needs writing back. Likewise, only a speech guide that was already shown is marked
            // again.
            if (!isFirst)
                wpsCalendarPrefs.dismissGuideFirstKey();
            if (hasShownSpeechGuide) {
                wpsCalendarPrefs.markSpeechGuideShown();
            }
		}
	}
}
