package cn.com.xy.sms.sdk.db.entity;

/**
 * SQL helpers of the SDK's DAOs.
 */
public class QueryHelper {

    /** "?,?,?" for count 3: the placeholders of an IN list. */
    public static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        // A count of 0 or less gives an empty string.
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }
}
