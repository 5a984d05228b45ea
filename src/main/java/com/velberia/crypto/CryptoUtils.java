/*
 * Turns text into the lower-case hex digest of its UTF-8 bytes. sha1Hex is the SHA-1 entry point,
 * and digestHex does the work for any algorithm name that MessageDigest accepts.
 */
package com.velberia.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CryptoUtils {

    private CryptoUtils() {
    }

    /** Lower-case hex SHA-1 of the UTF-8 text; null when text is null. */
    public static String sha1Hex(String text) {
        return digestHex("SHA-1", text);
    }

    static String digestHex(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // b & 0xFF turns the signed byte into 0 to 255. A one-digit result gets a leading
                // zero, so each byte becomes two characters, e.g. 0x0A gives "0a".
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm or encoding becomes an unchecked IllegalStateException instead
            // of a null result.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
