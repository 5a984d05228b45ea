/*
 * Filesystem helpers for note files: recursive deletion, byte-for-byte copying, parsing of path
 * names and extensions, and locating the directory that holds a note's pictures. delete and
 * deleteDir call each other, so a tree is removed depth first and each directory is emptied before
 * it is itself deleted. deleteFile and deleteRecursively pass straight to delete, and copyFile
 * passes straight to copy.
 */
package cn.norvavio.note.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils2 {

    /** Deletes a file, or a directory with everything in it. */
    public static boolean delete(File file) {
        // A null or missing path gives false, so the caller cannot tell "nothing to delete" from a
        // failed delete.
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            return deleteDir(file);
        }
        return file.delete();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // listFiles returns null when the directory cannot be listed; the loop is then skipped and
        // dir.delete alone decides the result.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Results for children are not collected, so the return value only reports whether
                // this directory itself was removed.
                delete(child);
            }
        }
        return dir.delete();
    }

    public static boolean deleteRecursively(File file) {
        return delete(file);
    }

    /** Copies a file, creating the target's directory when needed. */
    public static void copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(from);
        try {
            // Passing false for append truncates an existing target, so the copy replaces it
            // rather than adding to it.
            OutputStream out = new FileOutputStream(to, false);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        copy(from, to);
    }

    public static String getFileName(String path) {
        return path == null ? null : new File(path).getName();
    }

    /** The extension with its dot, e.g. ".png", or "" when there is none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // The dot must come after the first character: "a.tar.gz" gives ".gz", while "photo" and
        // ".nomedia" both give "".
        return dot > 0 ? name.substring(dot) : "";
    }

    /** Pictures of a note live beside its note file. */
    public static String getImageDir(String noteKey) {
        if (noteKey == null) {
            return null;
        }
        // For "notes/n1.txt" this is the "notes" directory; a bare name such as "n1.txt" has no
        // parent and gives null. Asking for the directory also creates it when it is missing.
        File dir = new File(noteKey).getParentFile();
        if (dir == null) {
            return null;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
