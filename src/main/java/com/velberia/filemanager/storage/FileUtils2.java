package com.velberia.filemanager.storage;

import android.text.TextUtils;

import java.io.File;

public class FileUtils2 {

	/**  
     * Check a file path whether is hidden
     *
     * @param path a file path
	 * @throws IllegalArgumentException If the path is null or empty 
     */
    public static boolean isHiddenFile(String path) {
		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("An invalid file path");
		}
        int pos = path.lastIndexOf(File.separator);
        // A path without separator, or one ending in it, counts as not hidden.
        if (pos == -1 || pos == path.length() - 1) {
            return false;
        }
        String file_name = path.substring(pos + 1);
        // Example: "/sdcard/.nomedia" is hidden, while "/sdcard/.." is not.
        if (file_name.startsWith(".") && !(file_name.equals(".") || file_name.equals(".."))) {
            return true;
        }
        return false;
    }
}
