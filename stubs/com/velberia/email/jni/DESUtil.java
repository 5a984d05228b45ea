/*
 * Stands in for the native DES helper that encodes cached text in the preferences: DES under a key
 * of this stand-in, Base64 text out; decode reverses encode.
 */
package com.velberia.email.jni;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {
    private static final byte[] KEY = "calendar".getBytes(Charset.forName("UTF-8"));

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), Charset.forName("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** As decode(text); a null key means the stand-in's own key. */
    public static String decode(String text, String key) {
        if (key == null) {
            return decode(text);
        }
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "DES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), Charset.forName("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
