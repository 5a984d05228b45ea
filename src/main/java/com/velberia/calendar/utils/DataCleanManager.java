package com.velberia.calendar.utils;

import android.content.Context;

import java.io.File;

/**
 * Clears what a signed-out user leaves in the app's caches (internal and external cache
 * folders); the calendar data itself is reset by LogoutHelper.
 */
public class DataCleanManager {

    public static void cleanApplicationData(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        // getExternalCacheDir() is null without mounted storage, and listFiles() is null for a
        // non-folder or a read error; either way nothing is deleted.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Emptied first because delete() fails on a non-empty folder; the two cache roots
                // themselves are kept.
                deleteContents(child);
            }
            child.delete();
        }
    }
}
