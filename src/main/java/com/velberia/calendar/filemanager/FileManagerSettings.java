/*
 * Eagerly created process-wide singleton that maps option names to filter flags. read returns
 * FLAG_FILTER_HIDDEN for SHOW_FILE_OPTION in any letter case. It returns FLAG_FILTER_INVALID for
 * null, empty or any other name.
 */
package com.velberia.calendar.filemanager;

import android.text.TextUtils;

public class FileManagerSettings {

    public static final String SHOW_FILE_OPTION = "showFileOption";

    public static final int FLAG_FILTER_INVALID = -1;

    public static final int FLAG_FILTER_NONE = 0;

    public static final int FLAG_FILTER_HIDDEN = 1;

    private static final String TAG = "FileManagerSettings";

    private static final FileManagerSettings mInstance = new FileManagerSettings();

    private FileManagerSettings() {

    }

    public static FileManagerSettings getInstance() {
        return mInstance;
    }

    public int read(String option) {
        if (!TextUtils.isEmpty(option)) {
            if (option.equalsIgnoreCase(SHOW_FILE_OPTION)) {
                return FLAG_FILTER_HIDDEN;
            }
        }
        return FLAG_FILTER_INVALID;
    }

    public void write(String option, int value) {

    }

}
