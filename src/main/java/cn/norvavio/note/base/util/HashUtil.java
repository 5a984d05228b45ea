/*
 * Hashes text to a lowercase hex MD5 digest of its UTF-8 bytes.
 */
package cn.norvavio.note.base.util;

import java.security.MessageDigest;

public class HashUtil {
    /** MD5 of the text as 32 hex digits. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0 to 255; for example, byte -1 becomes 255 and prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions leave as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
