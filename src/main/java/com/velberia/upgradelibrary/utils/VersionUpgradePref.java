/*
 * Stores the newest known app version name and code and the last check time in one private
 * preferences file, reached through a single lazily built instance.
 */
package com.velberia.upgradelibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionUpgradePref {
	private static final String PREFS_NAME = "versionPref";

	/**
	 * Stored data is read back by these exact key strings, so renaming them loses earlier values.
	 */
	private static final String LATEST_VERSION_NAME = "lastest_version_name";
	private static final String LATEST_VERSION_CODE = "lastest_version_code";
	private static final String LAST_CHECK_TIME = "last_check_time";

	private static VersionUpgradePref versionPreference = null;
	Context context;
	SharedPreferences sp;

	/**
	 * Built once from the application context; later calls reuse it whatever context they pass.
	 */
	public static VersionUpgradePref get(Context c) {
		if (versionPreference == null) {
			versionPreference = new VersionUpgradePref(c
					.getApplicationContext());
		}
		return versionPreference;
	}

	private VersionUpgradePref(Context c) {
		context = c;
		sp = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	public void setLatestVersionName(String versionName) {
		sp.edit().putString(LATEST_VERSION_NAME, versionName).apply();
	}
	public void setLatestVersionCode(int versionCode) {
		sp.edit().putInt(LATEST_VERSION_CODE, versionCode).apply();
	}
	public String getLatestVersionName() {
		// Until a name is stored this yields "1.0.0"; the code and check time read 0.
		return sp.getString(LATEST_VERSION_NAME, "1.0.0");
	}
	public int getLatestVersionCode() {
		return sp.getInt(LATEST_VERSION_CODE, 0);
	}
	public void setLastCheckTime(long time) {
		sp.edit().putLong(LAST_CHECK_TIME, time).apply();
	}
	public long getLastCheckTime() {
		return sp.getLong(LAST_CHECK_TIME, 0);
	}
}
