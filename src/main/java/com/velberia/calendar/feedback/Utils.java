package com.velberia.calendar.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velberia.email.statistics.AppDeviceInfoBasic;

import java.util.Locale;

public class Utils {

    /**
     * Reference: {@link android.content.Intent#normalizeMimeType(String)}.
     *
     * @param type
     *            mime type to normalize
     * @return normalized mime type, or null if the input was null
     */
    public static String normalizeMimeType(String type) {
        if (type == null) {
            return null;
        }

        // Lowercasing uses Locale.US so that locale-specific rules, such as the Turkish dotless i,
        // cannot change the result.
        type = type.trim().toLowerCase(Locale.US);

        // Drops parameters such as charset. For example, " Text/HTML; charset=UTF-8" becomes
        // "text/html".
        final int semicolonIndex = type.indexOf(';');
        if (semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }
        return type;
    }

    /**
     * Makes a URI have a lower case scheme, to make string comparisons
     * easier.
     *
     * @param uri
     *            uniform resouce identifer
     * @return input, but with a lower case scheme name
     */
    public static Uri normalizeUri(final Uri uri) {
        final String scheme = uri.getScheme();
        if (scheme != null) {
            final String lowerScheme = scheme.toLowerCase(Locale.US);
            // The original Uri is returned unchanged when the scheme is already lowercase or
            // absent. Only the scheme is lowercased, not the host.
            if (!scheme.equals(lowerScheme)) {
                return uri.buildUpon().scheme(lowerScheme).build();
            }
        }

        return uri;
    }

    /**
     * Reference: {@link android.content.Intent#setDataAndTypeAndNormalize}.
     */
    public static Intent setIntentDataAndTypeAndNormalize(final Intent intent,
            final Uri data, final String type) {
        return intent.setDataAndType(normalizeUri(data),
                normalizeMimeType(type));
    }

	public static boolean isExp(Context con) {

		AppDeviceInfoBasic mAppDeviceInfoBasic = AppDeviceInfoBasic
				.getTheAppDeviceInfoBasic(con);
		String sAppUpgradeChannel = mAppDeviceInfoBasic.getAppChannelName();

		// Channel comparison ignores case, and a null channel name yields false.
		return "exp".equalsIgnoreCase(sAppUpgradeChannel);
	}
}
