package cn.com.xy.sms.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the SDK.
 */
public class DateUtils {

    /** The time formatted with the pattern, e.g. ("yyyyMMdd", now) gives "20240325". */
    public static String getTimeString(String pattern, long millis) {
        // Locale.US keeps the digits ASCII on any device. The date is in the device's default time
        // zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
