/*
 * Deletes single files and, recursively, whole directory trees.
 */
package cn.norvavio.note.base.util;

import java.io.File;

public class FileHelper {
    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /** Deletes the directory and everything in it. */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // listFiles gives null for a non-directory or on an I/O error, and then only dir itself is
        // deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // The result covers dir alone; any child left behind makes this false.
        return dir.delete();
    }
}
