package cn.com.xy.sms.sdk.util;

/**
 * String helpers of the SDK.
 */
public class StringUtils {

    /** True for null, empty or blank text and for the text "null". */
    public static boolean isNull(String text) {
        // Blank text and any case of "null" count as null, so a value stored as the word null
        // reads as missing.
        return text == null || text.trim().length() == 0 || "null".equalsIgnoreCase(text.trim());
    }
}
