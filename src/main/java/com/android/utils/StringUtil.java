/*
 * Static string helpers in a class that cannot be instantiated.
 */
package com.android.utils;

public final class StringUtil {

    private StringUtil() {
    }

    /** Joins the parts in order; null parts are skipped. */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public static boolean isNotEmpty(String text) {
        // Only null and zero length count as empty; a string of spaces is not empty.
        return text != null && text.length() > 0;
    }
}
