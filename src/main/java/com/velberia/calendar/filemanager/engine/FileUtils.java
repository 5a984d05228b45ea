package com.velberia.calendar.filemanager.engine;

import android.text.TextUtils;

import java.io.File;

/**
 * Provides some static methods for manipulating with files.
 */
public class FileUtils {

    /**
     * Returns a {@code true} if the file represented by filePath is hidden, {@code false} otherwise.
     *
     * @param filePath the absolute path of the file.
     * @return {@code true} if the file is hidden, {@code false} - otherwise.
     * @throws IllegalArgumentException if the filePath is {@code null} or empty.
     */
    public static boolean isHidden(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("An invalid file path");
        }

        // Only the last component is tested, so "/a/.b/c" is not hidden but "/a/b/.c" is.
        int fsPos = filePath.lastIndexOf(File.separator);
        // a separator has been found and the path does not end with it
        if(fsPos != -1 && fsPos != filePath.length() - 1) {
            String fileName = filePath.substring(fsPos + 1);
            // The "." and ".." directory entries start with a dot but are not hidden files.
            if(fileName.startsWith(".") && !fileName.equals(".") && !fileName.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
