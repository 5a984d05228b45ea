package com.android.utils;

import android.content.Context;
import android.text.format.Time;

import com.velberia.util.CalendarDateUtil;

import java.util.Calendar;
import java.util.TimeZone;

public final class CalendarDateUtils {

    private CalendarDateUtils() {
    }

    /** Sets the calendar to 00:00:00.000 of its day. */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** The Julian day of the instant in the device's time zone. */
    public static int toJuliaDay(long millis) {
        long offsetSeconds = TimeZone.getDefault().getOffset(millis) / 1000;
        return Time.getJulianDay(millis, offsetSeconds);
    }

    /** The time of day in the zone, "14:05" on 24-hour devices, else "2:05 下午". */
    public static String getAutoHourFormatString(Context context, long millis, String timezone) {
        return CalendarDateUtil.formatTimeOnly(context, millis, timezone);
    }
}
