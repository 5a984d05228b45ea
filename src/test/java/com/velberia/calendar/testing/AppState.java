/*
 * Resets process-wide state between Robolectric tests. resetSingletons nulls each static field
 * whose type is the class itself, for a fixed list of classes, and clears the support
 * FileProvider's static cache. wipe removes accounts, clears each shared-preferences file except
 * app_config, and deletes the rows of every user table in each database file while keeping the
 * schema.
 */
package com.velberia.calendar.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's process-wide state in tests. {@link #resetSingletons()} forgets the singletons a
 * previous test built on its own application; {@link #wipe(Context)} makes this run a freshly
 * installed device (no accounts, preferences or rows), as a second device of the same user is.
 */
public final class AppState {
    /**
     * Fully qualified class names; a class that cannot be loaded is skipped, so the list may name
     * classes absent from the classpath.
     */
    private static final String[] SINGLETONS = {
            "com.velberia.calendar.common.WpsCalendarPrefs",
            "com.velberia.calendar.common.SyncPrefs",
            "com.velberia.calendar.common.CalendarPreference",
            "com.velberia.calendar.common.UISettingsManager",
            "com.velberia.calendar.service.CalendarApiClient",
            "com.velberia.modle.FeedbackModel",
            "com.velberia.feedback.FeedbackClient",
            "com.velberia.upgradelibrary.utils.VersionUpgradePref",
            "com.android.calendar.WorkStateCache",
    };

    private AppState() {
    }

    /**
     * Only static fields whose declared type is exactly the listed class are set to null; fields
     * of a subtype or interface type stay as they are. A failed set throws an
     * IllegalStateException, and so does any reflective failure on FileProvider, so that class and
     * its sCache field must exist.
     */
    public static void resetSingletons() {
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in this build
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // the file provider keeps the folders of the test that first used it
        try {
            Field roots = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clears accounts, every preferences file (keeping the server setting) and every table. */
    public static void wipe(Context context) {
        // Every account the AccountManager reports is removed, not only the app's own type.
        AccountManager accounts = AccountManager.get(context);
        for (Account account : accounts.getAccounts()) {
            accounts.removeAccountExplicitly(account);
        }
        // list() returns null when the folder does not exist, in which case nothing is cleared.
        // Names are stripped of .xml to get the preferences name, and the cleared values are
        // written with commit(), which returns only after the write.
        File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        String[] files = prefsDir.list();
        if (files != null) {
            for (String file : files) {
                String name = file.endsWith(".xml") ? file.substring(0, file.length() - 4) : file;
                if (!name.equals("app_config")) {
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        // databaseList also reports the journal, WAL and shared-memory side files, which cannot be
        // opened as databases and are skipped.
        for (String dbName : context.databaseList()) {
            if (dbName.endsWith("-journal") || dbName.endsWith("-wal") || dbName.endsWith("-shm")) {
                continue;
            }
            SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            try {
                // Tables named sqlite_% and android_% are skipped, among them sqlite_sequence, so
                // AUTOINCREMENT counters keep counting after the wipe. Each table name is
                // double-quoted in the DELETE statement.
                Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                        + " AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);
                try {
                    while (tables.moveToNext()) {
                        db.execSQL("DELETE FROM \"" + tables.getString(0) + "\"");
                    }
                } finally {
                    tables.close();
                }
            } finally {
                db.close();
            }
        }
    }
}
