package com.velberia.calendar.utils;

import android.content.Context;

import com.velberia.util.CalendarDateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers of the older screens; the shared rules come from com.velberia.util.CalendarDateUtil.
 */
public final class CalendarDateUtils {

    private CalendarDateUtils() {
    }

    /** 00:00 of the day that holds millis, in the device's zone. */
    public static long toMidnightOfDay(long millis) {
        // Reads the device's zone at call time, so the result shifts if the zone changes.
        return CalendarDateUtil.startOfDayMillis(millis, TimeZone.getDefault().getID());
    }

    public static void clearTime(Calendar calendar) {
        com.android.utils.CalendarDateUtils.clearTime(calendar);
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return CalendarDateUtil.isSameDay(c1, c2);
    }

    public static boolean isSameMonth(Calendar c1, Calendar c2) {
        // The year is compared too, so the same month of two years differs.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
    }

    /** The number of months from the month of from to the month of to. */
    public static int getMonthGap(Calendar from, Calendar to) {
        // Calendar.MONTH counts from 0 in both, so the offset cancels. E.g. November (10) to
        // February (1) of the next year: 12 + 1 - 10 = 3. The result is negative when to is
        // earlier.
        return (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
    }

    /** Sets the day of month, kept to the last day of a shorter month. */
    public static void savelySetDayOfMonth(Calendar calendar, int dayOfMonth) {
        // The maximum is taken from the month the calendar holds now, so set the month before the
        // day. E.g. 31 in a 30-day month gives 30.
        calendar.set(Calendar.DAY_OF_MONTH,
                Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /** "今天", "明天", "昨天" near today, else the date. */
    public static String getRelativeDay(Context context, long millis) {
        return CalendarDateUtil.formatSmartDate(context, millis, TimeZone.getDefault().getID());
    }

    /** The date of the day, e.g. "3月5日". */
    public static String getDateString(Context context, long millis) {
        // Month and day in the device's zone, the same on any device locale.
        return new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(millis));
    }

    /** When an event starts: its day and time of day. */
    public static String getStartTimeString(Context context, long millis) {
        return getRelativeDay(context, millis) + " " + CalendarDateUtil.formatTimeOnly(context, millis,
                TimeZone.getDefault().getID());
    }

    /** When an event reminds: its day and time of day. */
    public static String getRemindTimeString(Context context, long millis) {
        return getStartTimeString(context, millis);
    }

    /** Day and time of the event; a deleted one shows only its day. */
    public static String getTimestampString(Context context, long millis, boolean deleted) {
        return deleted ? getRelativeDay(context, millis) : getStartTimeString(context, millis);
    }

    /** The repeat text of an event; an event without a rule shows "不重复". */
    public static String getRecurrenceDisplayString(String description) {
        return android.text.TextUtils.isEmpty(description) ? "不重复" : description;
    }

    /** How long before the start a reminder rings, e.g. "提前1小时30分钟". */
    public static String formatRemindAdvanceTime(Context context, int minutes) {
        // Zero or negative minutes read as on time.
        if (minutes <= 0) {
            return "准时";
        }
        StringBuilder text = new StringBuilder("提前");
        // A day is 1440 minutes. E.g. 1530 gives 1天 with 90 left, then 1小时 with 30 left:
        // "提前1天1小时30分钟".
        if (minutes >= 1440) {
            text.append(minutes / 1440).append("天");
            minutes %= 1440;
        }
        if (minutes >= 60) {
            text.append(minutes / 60).append("小时");
            minutes %= 60;
        }
        // Whole hours or days add no minutes part; e.g. 120 gives "提前2小时".
        if (minutes > 0) {
            text.append(minutes).append("分钟");
        }
        return text.toString();
    }
}
