package cn.com.xy.sms.sdk.net.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Digests of the SDK.
 */
public class HashUtil {

    /** The SHA-256 of the UTF-8 text as lower-case hex; null for null text. */
    public static String hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The digest is always 32 bytes, so the result is 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a negative byte into 0..255, so each byte prints as exactly two
                // digits.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Every Java platform has SHA-256 and UTF-8, so this only wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
