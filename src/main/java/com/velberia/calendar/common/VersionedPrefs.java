/*
 * Base for preference stores that each open one private SharedPreferences file and send all writes
 * through a single shared editor. The constructor calls the subclass's onUpgrade with the stored
 * version, or 0 if none, and the fixed current version 3, then records 3. That check runs before a
 * subclass can use any of its own methods.
 */
package com.velberia.calendar.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.velberia.log.AppName;

public abstract class VersionedPrefs {
    protected final static String logTag = AppName.getAppName();

    public final Context context;
    private final String prefsName;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    /**
     * Called from inside the superclass constructor, before the subclass's field initialisers have
     * run, so implementations must not rely on subclass fields.
     */
    protected abstract void onUpgrade(int oldVersion, int newVersion);

    protected VersionedPrefs(Context context, String prefsName) {
        this.context = context.getApplicationContext();
        // Slashes are turned into backslashes so the name works as a file name: "a/b" becomes
        // "a\b".
        this.prefsName = prefsName.replaceAll("/", "\\\\");
        this.prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        this.editor = prefs.edit();

        // check and upgrade prefs version
        onUpgrade(getStoredVersion(), 3);
        // Written only after onUpgrade returns, so an onUpgrade that throws leaves the old version
        // stored.
        setStoredVersion(3);
    }

    protected SharedPreferences getPrefs() {
        return prefs;
    }

    protected SharedPreferences.Editor getEditor() {
        return editor;
    }

    private int getStoredVersion() {
        return prefs.getInt("prefs-version-number", 0);
    }

    private void setStoredVersion(int versionNumber) {
        getEditor().putInt("prefs-version-number", versionNumber);
        getEditor().apply();
    }
}
