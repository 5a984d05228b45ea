package com.velberia.crypto;

import android.util.Base64;

import com.velberia.util.CommonUtil;

import java.io.UnsupportedEncodingException;

/**
 * Packs the feedback parameters for the server: the text travels Base64-encoded and carries the
 * MD5 of that encoding as its signature (the code holds no key).
 */
public final class StringEncryptor {

    private StringEncryptor() {
    }

    /** Base64 (no line breaks) of the UTF-8 text. */
    public static String encrypt(String text) {
        try {
            // NO_WRAP keeps the value on one line so it fits in a request parameter.
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of the encoded data. */
    public static String signWithKey(String data) {
        // Signs the Base64 text, not the raw text, so the server must hash the same encoded form.
        return CommonUtil.md5(data);
    }
}
