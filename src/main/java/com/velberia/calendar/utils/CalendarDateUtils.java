package com.velberia.calendar.utils;

import android.content.Context;

import com.velberia.util.CalendarDateUtil;

import java.util.TimeZone;

/**
 * Date helpers of the older screens; the shared rules come from com.velberia.util.CalendarDateUtil.
 */
public final class CalendarDateUtils {

    private CalendarDateUtils() {
    }

    /** 00:00 of the day that holds millis, in the device's zone. */
    public static long toMidnightOfDay(long millis) {
        return CalendarDateUtil.startOfDayMillis(millis, TimeZone.getDefault().getID());
    }

    /** "今天", "明天", "昨天" near today, else the date. */
    public static String getRelativeDay(Context context, long millis) {
        return CalendarDateUtil.formatSmartDate(context, millis, TimeZone.getDefault().getID());
    }

    /** The repeat text of an event; an event without a rule shows "不重复". */
    public static String getRecurrenceDisplayString(String description) {
        return android.text.TextUtils.isEmpty(description) ? "不重复" : description;
    }

    /** How long before the start a reminder rings, e.g. "提前1小时30分钟". */
    public static String formatRemindAdvanceTime(Context context, int minutes) {
        if (minutes <= 0) {
            return "准时";
        }
        StringBuilder text = new StringBuilder("提前");
        if (minutes >= 1440) {
            text.append(minutes / 1440).append("天");
            minutes %= 1440;
        }
        if (minutes >= 60) {
            text.append(minutes / 60).append("小时");
            minutes %= 60;
        }
        if (minutes > 0) {
            text.append(minutes).append("分钟");
        }
        return text.toString();
    }
}
