/*
 * Adds client identity, a timestamp, an optional token and an MD5 signature to a request parameter
 * map. signParams fills those fields and copies only them into a key-sorted map. It joins that
 * map, appends a string chosen by getSignSecret, and hashes the result with md5Hex, which
 * bytesToHex turns into lowercase hex.
 */
package com.velberia.util2;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.velberia.crypto.AppConfig;
import com.velberia.log.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class RequestSigner {
    /**
     * Returns null for a null context; a null params map is replaced by a new one, otherwise the
     * caller's map is modified and returned. Entries the caller supplied are sent but not signed.
     */
    public static Map<String, Object> signParams(Context context,
            Map<String, Object> params, String token) {
        if (context == null) {
            LogUtils.warn("HttpServiceProxy", "Context is invalid!");
            return null;
        }

        if (params == null) {
            params = Maps.newHashMap();
        }

        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }

        long ts = System.currentTimeMillis();
        params.put("client", AppConfig.getScreenType(context));
        params.put("clientVersion", AppConfig.getUserId(context));
        params.put("uuid", AppConfig.getDeviceId(context));
        params.put("time", ts);

        // TreeMap sorts keys, so the joined text has a fixed order:
        // client_A|clientVersion_B|time_T|token_K|uuid_U, with the token pair only when a token
        // was given.
        SortedMap<String, Object> signedParams = new TreeMap<String, Object>();
        signedParams.put("client", params.get("client"));
        signedParams.put("clientVersion", params.get("clientVersion"));
        signedParams.put("uuid", params.get("uuid"));
        signedParams.put("time", params.get("time"));
        if (!TextUtils.isEmpty(token)) {
            signedParams.put("token", params.get("token"));
        }

        Joiner.MapJoiner joiner = Joiner.on("|").withKeyValueSeparator("_");
        String sign = md5Hex(joiner.join(signedParams) + getSignSecret(context));
        params.put("sign", sign);

        return params;
    }

    private static String md5Hex(String text) {
        String result;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes());
            byte[] bytes = md5.digest();
            result = bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the sign falls back to the decimal String.hashCode of the
            // text.
            result = String.valueOf(text.hashCode());
        }
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {

            // Masking with 0xFF maps negative bytes to 0 to 255, and the padding zero keeps every
            // byte two digits, so a 16-byte digest always gives 32 characters.
            String str = Integer.toHexString(bytes[i] & 0xFF);

            if (str.length() == 1) {
                builder.append('0');
            }
            builder.append(str);
        }
        return builder.toString();
    }

    private static String getSignSecret(Context context) {
        // The appended string depends on whether AppConfig reports a debug channel.
        if (AppConfig.isDebugChannel(context)) {
            return "YOUR_DEBUG_SIGN_SECRET";
        } else {
            return "YOUR_RELEASE_SIGN_SECRET";
        }
    }
}
