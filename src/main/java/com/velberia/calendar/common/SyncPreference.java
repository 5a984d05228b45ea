/*
 * Keeps sync payloads and the message sync cursor and version in a second named preferences store,
 * through one lazily created shared SyncPreference. String getters return null and
 * getMessageVersion returns 0 until a value is saved, and Clear empties the whole store.
 */
package com.velberia.calendar.common;

import android.content.Context;

public final class SyncPreference extends VersionedPrefs {

    private static final String PREFS_NAME = "syncs";

    private static SyncPreference sInstance;

    private SyncPreference(Context c) {
        super(c, PREFS_NAME);
    }

    /**
     * Builds the instance from the application context on first call and returns the same one
     * afterwards, whatever context later callers pass.
     */
    public static SyncPreference get(Context c) {
        if (sInstance == null) {
            sInstance = new SyncPreference(c.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Throws only on a downgrade; equal or newer versions pass with no migration.
     */
    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
        // No upgrades, yet
        if (oldVersion > newVersion) {
            throw new IllegalStateException(
                    "You appear to have downgraded your app. Please clear app data.");
        }
    }

    public void setColorSync(String sync) {
        getEditor().putString(SyncPreferenceKeys.COLORS, sync).apply();
    }

    public String getColorSync() {
        return getPrefs().getString(SyncPreferenceKeys.COLORS, null);
    }

    public void setRuleSync(String sync) {
        getEditor().putString(SyncPreferenceKeys.RULE, sync).apply();
    }

    public String getRuleSync() {
        return getPrefs().getString(SyncPreferenceKeys.RULE, null);
    }

    public void setCalendarsSync(String sync) {
        getEditor().putString(SyncPreferenceKeys.CALENDARS, sync).apply();
    }

    public String getCalendarsSync() {
        return getPrefs().getString(SyncPreferenceKeys.CALENDARS, null);
    }

    public long getMessageVersion() {
        return getPrefs().getLong(SyncPreferenceKeys.KEY_MESSAGE_VERSION, 0);
    }

    public void setMessageVersion(long version) {
        getEditor().putLong(SyncPreferenceKeys.KEY_MESSAGE_VERSION, version).apply();
    }

    public String getMessageCursor() {
        return getPrefs().getString(SyncPreferenceKeys.KEY_MESSAGE_CURSOR, null);
    }

    public void setMessageCursor(String cursor) {
        getEditor().putString(SyncPreferenceKeys.KEY_MESSAGE_CURSOR, cursor).apply();
    }

    /**
     * Removes every key in this store, so all getters fall back to their defaults; commit()
     * finishes the write before returning.
     */
    public void Clear() { getPrefs().edit().clear().commit(); }

    /**
     * Key names inside the "syncs" store; renaming one leaves values saved under the old name
     * unread.
     */
    public static final class SyncPreferenceKeys {

        public static final String COLORS = "colors";
        public static final String RULE = "rule";
        public static final String CALENDARS = "calendars";

        public static final String KEY_MESSAGE_VERSION = "message_version";
        public static final String KEY_MESSAGE_CURSOR = "message_cursor";
    }

}
