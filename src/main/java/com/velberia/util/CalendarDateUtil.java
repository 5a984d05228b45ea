package com.velberia.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.velberia.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic, names and the time-zone list of the calendar screens.
 */
public final class CalendarDateUtil {

    private static final String[] MONTH_NAMES = {"一月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "十一月", "十二月"};
    private static final String[] MONTH_SHORT_NAMES = {"1月", "2月", "3月", "4月", "5月", "6月",
            "7月", "8月", "9月", "10月", "11月", "12月"};
    /** Index 0 is Sunday, as in Time.weekDay. */
    private static final String[] WEEKDAY_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private CalendarDateUtil() {
    }

    /** A time zone of the picker lists: its id, the place shown for it and its GMT offset text. */
    public static class TimeZoneEntry {
        private String id;
        private String country;
        private String gmtOffset;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getGmtOffset() {
            return gmtOffset;
        }

        public void setGmtOffset(String gmtOffset) {
            this.gmtOffset = gmtOffset;
        }
    }

    /** The entries getTimeZones lists. */
    public static class TimeZoneInfo extends TimeZoneEntry {
    }

    /** Same local day, e.g. 00:10 and 23:50 of one date. */
    public static boolean isSameJulianDay(long millis1, long millis2) {
        return toJulianDay(millis1) == toJulianDay(millis2);
    }

    private static int toJulianDay(long millis) {
        // The offset at that instant, daylight saving included, in seconds as Time.getJulianDay
        // takes it.
        long offsetSeconds = TimeZone.getDefault().getOffset(millis) / 1000;
        return Time.getJulianDay(millis, offsetSeconds);
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        // Each calendar is read in its own zone.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDayTime(Time t1, Time t2) {
        return t1.year == t2.year && t1.month == t2.month && t1.monthDay == t2.monthDay;
    }

    public static boolean isSameMonthTime(Time t1, Time t2) {
        return t1.year == t2.year && t1.month == t2.month;
    }

    public static boolean isThisYear(long millis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Sets the time to 00:00:00 of its day. */
    public static void clearTimeOfDay(Time time) {
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        // normalize(true) recomputes isDst for the new time rather than keeping the old flag.
        time.normalize(true);
    }

    /** Whole months from the month of "from" to the month of "to", e.g. Jan 1970 to Mar 1971 = 14. */
    public static int countMonthsBetween(Time from, Time to) {
        // Days are ignored, so Jan 31 to Feb 1 is 1. The result is negative when "to" is earlier.
        return (to.year - from.year) * 12 + (to.month - from.month);
    }

    /** Sets the day of month, clamped to the month's last day (31 in a 30-day month gives 30). */
    public static void setMonthDaySafe(Time time, int monthDay) {
        // Sets day 1 first, so normalizing after a month change cannot roll a day like 31 into the
        // next month before the maximum is read. February with day 31 would become early March.
        time.monthDay = 1;
        time.normalize(true);
        int max = time.getActualMaximum(Time.MONTH_DAY);
        time.monthDay = Math.min(monthDay, max);
        time.normalize(true);
    }

    /** 00:00 of the day that holds millis in the zone. */
    public static long startOfDayMillis(long millis, String timezone) {
        // An unknown id gives GMT.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Moves a UTC wall-clock time to the same wall-clock time in the zone, e.g. an all-day
     * event's UTC midnight to local midnight.
     */
    public static long getUtcOffsetDiff(Calendar calendar, long millis, String timezoneId) {
        return getTimeZoneOffsetDiff(calendar, millis, "UTC", timezoneId);
    }

    /**
     * The instant that shows in toZone the wall-clock time millis shows in fromZone. A given
     * calendar is set to the result too.
     */
    public static long getTimeZoneOffsetDiff(Calendar calendar, long millis, String fromZone, String toZone) {
        TimeZone from = TimeZone.getTimeZone(fromZone);
        TimeZone to = TimeZone.getTimeZone(toZone);
        // The wall-clock reading in fromZone, written as if it were UTC.
        long wallClock = millis + from.getOffset(millis);
        // The offset of toZone depends on the instant being sought, so it is taken at wallClock
        // minus the raw offset. Example: UTC to Asia/Shanghai (+8:00) with millis 0 gives
        // -28,800,000, which is 1970-01-01 00:00 there.
        long result = wallClock - to.getOffset(wallClock - to.getRawOffset());
        if (calendar != null) {
            calendar.setTimeInMillis(result);
        }
        return result;
    }

    /** The zones of the pickers, in the order of the resource list. */
    public static List<TimeZoneInfo> getTimeZones(Context context) {
        Resources res = context.getResources();
        // ids and names are parallel arrays; a zone without a name shows its id.
        String[] ids = res.getStringArray(R.array.timezone_ids);
        String[] names = res.getStringArray(R.array.timezone_names);
        List<TimeZoneInfo> zones = new ArrayList<TimeZoneInfo>(ids.length);
        // One instant for all zones, so every offset, daylight saving included, is the one in
        // force now.
        long now = System.currentTimeMillis();
        for (int i = 0; i < ids.length; i++) {
            TimeZone zone = TimeZone.getTimeZone(ids[i]);
            TimeZoneInfo info = new TimeZoneInfo();
            info.setId(ids[i]);
            info.setCountry(i < names.length ? names[i] : ids[i]);
            info.setGmtOffset(formatGmtOffset(zone.getOffset(now)));
            zones.add(info);
        }
        return zones;
    }

    /** e.g. 28800000 gives "GMT+08:00". */
    static String formatGmtOffset(int offsetMillis) {
        // The sign is taken before splitting, so it appears once: -12,600,000 gives 210 minutes,
        // "GMT-03:30".
        int minutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "GMT%s%02d:%02d", offsetMillis < 0 ? "-" : "+",
                minutes / 60, minutes % 60);
    }

    /**
     * "全天" for an all-day item, else its date and time; the place follows when there is one.
     */
    public static String formatDateOrAllDay(Context context, long millis, boolean allDay, String location) {
        String text;
        if (allDay) {
            text = "全天";
        } else {
            // Read in the default time zone, not the item's zone.
            text = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(millis));
        }
        // A blank location adds nothing.
        if (location != null && location.trim().length() > 0) {
            text = text + "  " + location.trim();
        }
        return text;
    }

    /**
     * "今天", "明天", "昨天" near today, "M月d日" within this year, "yyyy年M月d日" otherwise; read in
     * the zone.
     */
    public static String formatSmartDate(Context context, long millis, String timezone) {
        TimeZone zone = TimeZone.getTimeZone(timezone);
        Calendar day = Calendar.getInstance(zone);
        day.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance(zone);
        // Days from today to the date, positive for the future.
        int diff = dayDiff(today, day);
        if (diff == 0) {
            return "今天";
        } else if (diff == 1) {
            return "明天";
        } else if (diff == -1) {
            return "昨天";
        }
        SimpleDateFormat format = new SimpleDateFormat(
                today.get(Calendar.YEAR) == day.get(Calendar.YEAR) ? "M月d日" : "yyyy年M月d日",
                Locale.CHINA);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    private static int dayDiff(Calendar from, Calendar to) {
        // Works on clones, so the caller's calendars are left unchanged.
        Calendar a = (Calendar) from.clone();
        Calendar b = (Calendar) to.clone();
        for (Calendar c : new Calendar[]{a, b}) {
            // Sets both to noon, so a 23- or 25-hour day across a daylight-saving change still
            // rounds to a whole day: 23 h gives 0.96, which rounds to 1.
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS);
    }

    /** The time of day in the zone, "14:05" on 24-hour devices, else "2:05 下午". */
    public static String formatTimeOnly(Context context, long millis, String timezone) {
        SimpleDateFormat format = new SimpleDateFormat(
                android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone(timezone));
        return format.format(new Date(millis));
    }

    public static String[] getMonthNames(Context context) {
        // Returns copies, so callers cannot change the shared arrays.
        return MONTH_NAMES.clone();
    }

    public static String[] getMonthShortNames(Context context) {
        return MONTH_SHORT_NAMES.clone();
    }

    public static String[] getWeekdayNames(Context context) {
        return WEEKDAY_NAMES.clone();
    }

    /** 1 = January. */
    static String monthName(int month) {
        // month is 1 to 12.
        return MONTH_NAMES[month - 1];
    }
}
