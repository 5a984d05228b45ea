package com.android.utils;

import android.content.Context;
import android.text.format.Time;

import com.velberia.util.CalendarDateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class CalendarDateUtils {

    private CalendarDateUtils() {
    }

    /** Sets the calendar to 00:00:00.000 of its day. */
    public static void clearTime(Calendar calendar) {
        // HOUR_OF_DAY rather than HOUR, so an afternoon time goes to midnight and not to noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** The Julian day of the instant in the device's time zone. */
    public static int toJuliaDay(long millis) {
        // getOffset gives milliseconds and includes daylight saving at that instant, while
        // getJulianDay wants seconds. For example, an offset of 28800000 ms becomes 28800.
        long offsetSeconds = TimeZone.getDefault().getOffset(millis) / 1000;
        return Time.getJulianDay(millis, offsetSeconds);
    }

    /** The time of day in the zone, "14:05" on 24-hour devices, else "2:05 下午". */
    public static String getAutoHourFormatString(Context context, long millis, String timezone) {
        return CalendarDateUtil.formatTimeOnly(context, millis, timezone);
    }

    /** Parses the text with the pattern in the device's zone; null when it does not parse. */
    public static Date StringToDate(String text, String pattern) {
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. parse reads
            // from the start and may stop before the end of the text.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The UTC instant that shows the wall-clock time millis shows in the zone. */
    public static long convertLocalToUTC(Calendar calendar, long millis, String timezone) {
        return CalendarDateUtil.getTimeZoneOffsetDiff(calendar, millis, timezone, "UTC");
    }
}
