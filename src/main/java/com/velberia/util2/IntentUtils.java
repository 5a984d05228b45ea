/*
 * Normalizes intent data: URI schemes and MIME types are lower-cased with Locale.US, so the result
 * does not depend on the device language, and MIME parameters after ';' are dropped.
 * setDataAndTypeNormalized applies both to an Intent.
 */
package com.velberia.util2;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

public class IntentUtils {
    public static Uri normalizeScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null) {
            String lowerCase = scheme.toLowerCase(Locale.US);
            if (!scheme.equals(lowerCase)) {
                uri = uri.buildUpon().scheme(lowerCase).build();
            }
        }
        return uri;
    }

    /**
     * Example: " Text/HTML; charset=UTF-8" becomes "text/html". A null type stays null.
     */
    public static String normalizeMimeType(String mimeType) {
        String normalized = null;
        if (mimeType != null) {
            // Lower-case the type and drop any parameters after ';'
            normalized = mimeType.trim().toLowerCase(Locale.US);
            int index = normalized.indexOf(';');
            if (index != -1) {
                normalized = normalized.substring(0, index);
            }
        }
        return normalized;
    }

    public static Intent setDataAndTypeNormalized(Intent intent, Uri data, String type) {
        return intent.setDataAndType(normalizeScheme(data), normalizeMimeType(type));
    }
}
