/*
 * Keeps sync cursors and tokens in a private SharedPreferences file named "syncs", reached through
 * one lazily created instance built on the application context. Each setter writes through the
 * editor shared from VersionedPrefs and applies it, so the disk write happens in the background.
 * Getters return null, or 0 for the message version, when nothing has been stored. Building the
 * instance runs the version check first, so a stored version above 3 throws before any value can
 * be read.
 */
package com.velberia.calendar.common;

import android.content.Context;

public final class SyncPrefs extends VersionedPrefs {
	private static SyncPrefs instance;

	public static SyncPrefs getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so that the long-lived instance never holds on to an
			// Activity.
			instance = new SyncPrefs(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	protected void onUpgrade(int oldVersion, int newVersion) {
		// Only a downgrade is rejected. Upgrades and a first run, where the stored version reads
		// as 0, need no migration.
		if(oldVersion > newVersion){
			throw new IllegalStateException("You appear to have downgraded your app. Please clear app data.");
		}
	}

	private SyncPrefs(Context context) {
		super(context, "syncs");
	}
	
	private static final String COLORS_KEY = "colors";

	public void setColors(String syncToken) {
		getEditor().putString(COLORS_KEY, syncToken).apply();
	}
	
	public String getColors(){
		return getPrefs().getString(COLORS_KEY, null);
	}

    private static final String CALENDARS_KEY = "calendars";

    public void setCalendars(String syncToken) {
        getEditor().putString(CALENDARS_KEY, syncToken).apply();
    }

    public String getCalendars() {
        return getPrefs().getString(CALENDARS_KEY, null);
    }

	private static final String MESSAGE_VERSION_KEY = "message_version";
	public void setMessageVersion(long version){
		getEditor().putLong(MESSAGE_VERSION_KEY, version).apply();
	}

	public long getMessageVersion() {
		return getPrefs().getLong(MESSAGE_VERSION_KEY, 0);
	}

	private static final String MESSAGE_CURSOR_KEY = "message_cursor";
	public void setMessageCursor(String cursor){
		getEditor().putString(MESSAGE_CURSOR_KEY, cursor).apply();
	}

	public String getMessageCursor() {
		return getPrefs().getString(MESSAGE_CURSOR_KEY, null);
	}

    /**
     * Removes every key in the file, the stored version number included. The version is written
     * back as 3 only when a new instance is constructed.
     */
    public void clear() {
        getPrefs().edit().clear().apply();
    }
}
