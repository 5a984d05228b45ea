/*
 * Copies a file's bytes to a path in 8 KB chunks and reports success as a boolean. Any IOException
 * is logged and gives false, and both streams are closed on every path.
 */
package com.velberia.crypto;

import com.velberia.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileCopier {

    private FileCopier() {
    }

    /**
     * Copies source to the path, replacing what is there; false when the copy fails.
     */
    public static boolean copyFile(File source, String targetPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // FileOutputStream creates the target or truncates an existing one, so a failure after
            // this point leaves a partial file.
            out = new FileOutputStream(targetPath);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            LogUtils.warnWithThrowable("FileCopier", e, "copy failed: " + targetPath);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Takes null because a stream may never have opened when the copy failed. A close error is
     * swallowed, so the other stream still gets closed and the result stands.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
