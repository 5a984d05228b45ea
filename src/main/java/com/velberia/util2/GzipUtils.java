/*
 * Gzips a string's bytes in the platform default charset and returns them as an ISO-8859-1 string,
 * one char per compressed byte; null or empty input is returned unchanged.
 */
package com.velberia.util2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
    public static String gzipCompress(String uncompressedStr) throws IOException {
        if ((uncompressedStr == null) || (uncompressedStr.length() == 0)) {
            return uncompressedStr;
        }
        else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(uncompressedStr.getBytes());
            gzip.close();
            return out.toString("ISO-8859-1");
        }
     }
}
