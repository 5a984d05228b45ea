package com.velberia.calendarcommon.recurrence;

import android.text.TextUtils;
import android.text.format.Time;

import com.velberia.lunar.LunarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An RFC 2445 / 5545 RRULE (FREQ, UNTIL, COUNT, INTERVAL, WKST, BYDAY, BYMONTHDAY, BYMONTH,
 * BYSETPOS), parsed from and written back to its text form, plus the helpers the event editor
 * uses to build rules and the lunar yearly repeat, which is stored as an RDATE list.
 */
public class RecurrenceRule {

    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    /**
     * Each day is its own bit, so a set of days can be ORed into one int.
     */
    public static final int SU = 0x010000;
    public static final int MO = 0x020000;
    public static final int TU = 0x040000;
    public static final int WE = 0x080000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    /**
     * Indexed by the frequency constant; slot 0 is empty because freq 0 means no repeat.
     */
    private static final String[] FREQ_NAMES = {"", "SECONDLY", "MINUTELY", "HOURLY", "DAILY",
            "WEEKLY", "MONTHLY", "YEARLY"};
    /** Indexed by Time.weekDay (0 = Sunday). */
    private static final int[] DAYS = {SU, MO, TU, WE, TH, FR, SA};
    private static final String[] DAY_CODES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final String[] DAY_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /** The first instance; not part of the rule text. */
    public Time startDate;
    /** 0 = none, -1 = lunar (kept as RDATEs), else SECONDLY to YEARLY. */
    public int freq;
    /**
     * Kept as the rule text gives it, upper-cased; toString writes it back unchanged.
     */
    public String until;
    /**
     * 0 means no count; COUNT is written only when above 0.
     */
    public int count;
    /**
     * 0 and 1 both mean every period; INTERVAL is written only above 1.
     */
    public int interval;
    /**
     * A day flag (SU to SA), or 0 when unset; 0 is never written.
     */
    public int wkst;

    public int[] byday;
    /** Ordinal of each BYDAY entry: 0 = every, 2 = second, -1 = last. */
    public int[] bydayNum;
    /**
     * The counts, not the array lengths, bound every loop over these lists.
     */
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    public int[] bymonth;
    public int bymonthCount;
    public int[] bysetpos;
    public int bysetposCount;

    public void setStartDate(Time date) {
        startDate = date;
    }

    /** The start as a Calendar, as the older recurrence dialog keeps it. */
    public void setStartDate(Calendar date) {
        // Built in the Calendar's own zone so the wall-clock time stays the same.
        Time time = new Time(date.getTimeZone().getID());
        time.set(date.getTimeInMillis());
        startDate = time;
    }

    /**
     * Reads an RRULE, with or without the "RRULE:" prefix. Every rule part is reset first;
     * startDate is kept. Throws IllegalArgumentException for a malformed rule.
     */
    public void parse(String recur) {
        // Reset first so parts absent from this rule keep nothing from an earlier parse.
        resetRule();
        // Locale.US keeps upper-casing independent of the device locale, e.g. the Turkish dotless
        // i.
        if (recur.toUpperCase(Locale.US).startsWith("RRULE:")) {
            // 6 is the length of "RRULE:".
            recur = recur.substring(6);
        }
        // Values are upper-cased too, so "byday=mo" parses as MO.
        String[] parts = TextUtils.split(recur.toUpperCase(Locale.US), ";");
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            int eq = part.indexOf('=');
            // eq 0 means an empty name, e.g. "=DAILY".
            if (eq <= 0) {
                throw new IllegalArgumentException("Missing = in " + part);
            }
            String name = part.substring(0, eq);
            String value = part.substring(eq + 1);
            if (name.equals("FREQ")) {
                freq = parseFreq(value);
            } else if (name.equals("UNTIL")) {
                until = value;
            } else if (name.equals("COUNT")) {
                count = parseInt(value, 0, Integer.MAX_VALUE);
            } else if (name.equals("INTERVAL")) {
                // INTERVAL must be at least 1, while COUNT may be 0.
                interval = parseInt(value, 1, Integer.MAX_VALUE);
            } else if (name.equals("WKST")) {
                wkst = parseDay(value);
            } else if (name.equals("BYDAY")) {
                parseByDay(value);
            } else if (name.equals("BYMONTHDAY")) {
                // Zero is rejected in these signed lists; see parseInt.
                bymonthday = parseList(value, -31, 31);
                bymonthdayCount = bymonthday.length;
            } else if (name.equals("BYMONTH")) {
                bymonth = parseList(value, 1, 12);
                bymonthCount = bymonth.length;
            } else if (name.equals("BYSETPOS")) {
                bysetpos = parseList(value, -366, 366);
                bysetposCount = bysetpos.length;
            } else {
                throw new IllegalArgumentException("Unsupported rule part " + name);
            }
        }
        // An empty string, or a rule with only other parts, fails here.
        if (freq == 0) {
            throw new IllegalArgumentException("Missing FREQ in " + recur);
        }
    }

    /** The RRULE text, or "" when the rule does not repeat (freq 0) or is lunar. */
    @Override
    public String toString() {
        // Covers freq 0 (no repeat) and -1 (lunar repeats are written as RDATEs, not as a rule).
        if (freq < SECONDLY || freq > YEARLY) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        s.append("FREQ=").append(FREQ_NAMES[freq]);
        if (!TextUtils.isEmpty(until)) {
            s.append(";UNTIL=").append(until);
        }
        if (count > 0) {
            s.append(";COUNT=").append(count);
        }
        if (interval > 1) {
            s.append(";INTERVAL=").append(interval);
        }
        if (wkst != 0) {
            s.append(";WKST=").append(dayCode(wkst));
        }
        if (bydayCount > 0) {
            s.append(";BYDAY=");
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) {
                    s.append(',');
                }
                // Ordinal 0 is left out, e.g. ordinals {2, 0} with days {MO, FR} give
                // BYDAY=2MO,FR.
                if (bydayNum != null && bydayNum[i] != 0) {
                    s.append(bydayNum[i]);
                }
                s.append(dayCode(byday[i]));
            }
        }
        appendList(s, ";BYMONTHDAY=", bymonthday, bymonthdayCount);
        appendList(s, ";BYMONTH=", bymonth, bymonthCount);
        appendList(s, ";BYSETPOS=", bysetpos, bysetposCount);
        return s.toString();
    }

    /** True for a weekly rule on exactly Monday to Friday, every week. */
    public boolean repeatsOnEveryWeekDay() {
        // Interval 0 and 1 both count as every week.
        if (freq != WEEKLY || interval > 1 || bydayCount != 5) {
            return false;
        }
        int days = 0;
        for (int i = 0; i < bydayCount; i++) {
            // An ordinal such as "1MO" limits the day to some weeks, so it is not every weekday.
            if (bydayNum != null && bydayNum[i] != 0) {
                return false;
            }
            days |= byday[i];
        }
        // ORing makes the order irrelevant; a duplicate such as MO,MO,TU,WE,TH leaves FR unset and
        // fails.
        return days == (MO | TU | WE | TH | FR);
    }

    private void resetRule() {
        freq = 0;
        until = null;
        count = 0;
        interval = 0;
        wkst = 0;
        byday = null;
        bydayNum = null;
        bydayCount = 0;
        bymonthday = null;
        bymonthdayCount = 0;
        bymonth = null;
        bymonthCount = 0;
        bysetpos = null;
        bysetposCount = 0;
    }

    private static int parseFreq(String value) {
        for (int i = SECONDLY; i <= YEARLY; i++) {
            if (FREQ_NAMES[i].equals(value)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Bad FREQ " + value);
    }

    private static int parseInt(String value, int min, int max) {
        int n;
        try {
            // A leading '+' is stripped, so "+2" reads as 2.
            n = Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad number " + value);
        }
        // For signed ranges (min < 0) zero is out of range, e.g. BYMONTHDAY=0 fails while COUNT=0
        // passes.
        if (n < min || n > max || n == 0 && min < 0) {
            throw new IllegalArgumentException("Out of range " + value);
        }
        return n;
    }

    private static int[] parseList(String value, int min, int max) {
        String[] items = TextUtils.split(value, ",");
        int[] list = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            list[i] = parseInt(items[i], min, max);
        }
        return list;
    }

    private static int parseDay(String code) {
        for (int i = 0; i < DAY_CODES.length; i++) {
            if (DAY_CODES[i].equals(code)) {
                return DAYS[i];
            }
        }
        throw new IllegalArgumentException("Bad day " + code);
    }

    private void parseByDay(String value) {
        String[] items = TextUtils.split(value, ",");
        byday = new int[items.length];
        bydayNum = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            // The day code is always the last two characters and anything before it is the
            // ordinal, e.g. "-1FR" gives -1 and FR.
            int split = item.length() - 2;
            if (split < 0) {
                throw new IllegalArgumentException("Bad BYDAY " + item);
            }
            byday[i] = parseDay(item.substring(split));
            // A bare day such as "MO" gets ordinal 0.
            bydayNum[i] = split == 0 ? 0 : parseInt(item.substring(0, split), -53, 53);
        }
        bydayCount = items.length;
    }

    private static void appendList(StringBuilder s, String name, int[] list, int count) {
        if (count > 0) {
            s.append(name);
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    s.append(',');
                }
                s.append(list[i]);
            }
        }
    }

    private static String dayCode(int day) {
        return DAY_CODES[dayIndex(day)];
    }

    /** 0 = SU to 6 = SA. */
    private static int dayIndex(int day) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i] == day) {
                return i;
            }
        }
        throw new IllegalArgumentException("Bad day " + day);
    }

    /** Display name of a rule day (SU to SA), e.g. 周一. */
    public static String dayToString(int day) {
        return DAY_NAMES[dayIndex(day)];
    }

    /** Time.weekDay (0 = Sunday) to a rule day. */
    public static int timeDay2Day(int timeDay) {
        if (timeDay < 0 || timeDay > 6) {
            throw new IllegalArgumentException("Bad week day " + timeDay);
        }
        return DAYS[timeDay];
    }

    /** Calendar.SUNDAY to SATURDAY to a rule day. */
    public static int calendarDay2Day(int calendarDay) {
        // Calendar.SUNDAY is 1, so Calendar.MONDAY (2) gives index 1, MO.
        return timeDay2Day(calendarDay - Calendar.SUNDAY);
    }

    /** A rule day to Calendar.SUNDAY to SATURDAY. */
    public static int day2CalendarDay(int day) {
        return dayIndex(day) + Calendar.SUNDAY;
    }

    /** The "weekStart" setting (0 = Sunday, 1 = Monday) as a WKST day. */
    public static int toWeekStart(int weekStartSetting) {
        // Only 0 to 6 are accepted; anything else throws.
        return timeDay2Day(weekStartSetting);
    }

    /** Julian day of the date the instant falls on in the default time zone. */
    public static long toJulianDay(long timeInMillis) {
        return LunarDate.toJulianDay(timeInMillis, TimeZone.getDefault());
    }

    /** The same wall-clock date and time in UTC, e.g. 2024-02-10 09:00 +08:00 to 09:00 UTC. */
    public static long toUtcStart(long timeInMillis) {
        // Adding the zone offset makes the UTC fields read like the local ones, e.g. +08:00 adds
        // 28,800,000 ms.
        return timeInMillis + TimeZone.getDefault().getOffset(timeInMillis);
    }

    /**
     * UNTIL, WKST and startDate are left as they are; everything else is cleared so a preset does
     * not mix with the old rule.
     */
    private static void resetParts(RecurrenceRule r, int freq) {
        r.freq = freq;
        r.count = 0;
        r.interval = 0;
        r.byday = null;
        r.bydayNum = null;
        r.bydayCount = 0;
        r.bymonthday = null;
        r.bymonthdayCount = 0;
        r.bymonth = null;
        r.bymonthCount = 0;
        r.bysetpos = null;
        r.bysetposCount = 0;
    }

    /** Every day; UNTIL and WKST are kept. */
    public static void setDaily(RecurrenceRule r) {
        resetParts(r, DAILY);
    }

    /** Every week on the given Calendar days, or on the start's weekday when null. */
    public static void setWeekly(RecurrenceRule r, int[] calendarDays) {
        resetParts(r, WEEKLY);
        // Without BYDAY the rule names no day, so instances fall on the start's weekday.
        if (calendarDays != null) {
            setByDay(r, calendarDays);
        }
    }

    /** Every month on the given day, or on the start's day when 0. */
    public static void setMonthly(RecurrenceRule r, int monthDay) {
        resetParts(r, MONTHLY);
        if (monthDay != 0) {
            r.bymonthday = new int[] {monthDay};
            r.bymonthdayCount = 1;
        }
    }

    /** Every year on the given month (1-12) and day, or on the start's when 0. */
    public static void setYearly(RecurrenceRule r, int month, int monthDay) {
        resetParts(r, YEARLY);
        if (month != 0) {
            r.bymonth = new int[] {month};
            r.bymonthCount = 1;
        }
        if (monthDay != 0) {
            r.bymonthday = new int[] {monthDay};
            r.bymonthdayCount = 1;
        }
    }

    /** A weekly repeat on the given Calendar days (Calendar.SUNDAY to SATURDAY). */
    public static void setByDay(RecurrenceRule r, int[] calendarDays) {
        // Sets freq but leaves the other parts; setWeekly calls resetParts first.
        r.freq = WEEKLY;
        r.byday = new int[calendarDays.length];
        // All ordinals stay 0, meaning every week.
        r.bydayNum = new int[calendarDays.length];
        for (int i = 0; i < calendarDays.length; i++) {
            r.byday[i] = calendarDay2Day(calendarDays[i]);
        }
        r.bydayCount = calendarDays.length;
    }

    /**
     * The yearly lunar repeat of a date: one date a lunar year on the same lunar month and day,
     * from startJulianDay to the last year LunarDate covers. In later years a leap month is taken
     * as the ordinary month, and day 30 as the 29th where the month is short. Timed dates keep the
     * lunar date's time of day; all-day dates are UTC days.
     */
    public static ArrayList<Time> buildLunarDates(LunarDate lunar, boolean allDay, long startJulianDay) {
        ArrayList<Time> dates = new ArrayList<Time>();
        // Only the time of day of the lunar date is used, read in the default zone.
        Calendar timeOfDay = Calendar.getInstance();
        timeOfDay.setTimeInMillis(lunar.getTimeInMillis());
        for (int year = lunar.getYear(); year <= LunarDate.MAX_YEAR; year++) {
            int julianDay;
            // The first year takes the given date as it is, leap month included.
            if (year == lunar.getYear()) {
                julianDay = lunar.getJulianDay();
            } else {
                // getMonthDays with false is the ordinary month's length, so the capped day always
                // exists.
                int day = Math.min(lunar.getDay(), LunarDate.getMonthDays(year, lunar.getMonth(), false));
                julianDay = LunarDate.toJulianDay(year, lunar.getMonth(), day, false);
            }
            // Years that fall before startJulianDay are skipped; later years are still produced.
            if (julianDay < startJulianDay) {
                continue;
            }
            // All-day dates are held in UTC so their yyyyMMdd value is the same in every zone.
            Time date = new Time(allDay ? Time.TIMEZONE_UTC : TimeZone.getDefault().getID());
            date.setJulianDay(julianDay);
            if (allDay) {
                date.allDay = true;
            } else {
                date.hour = timeOfDay.get(Calendar.HOUR_OF_DAY);
                date.minute = timeOfDay.get(Calendar.MINUTE);
                date.second = timeOfDay.get(Calendar.SECOND);
                // normalize(true) recomputes the remaining fields without using the DST flag.
                date.normalize(true);
            }
            dates.add(date);
        }
        return dates;
    }

    /** buildLunarDates from the day of utcStart (see toUtcStart), as RDATE values. */
    public static ArrayList<String> buildLunarRules(LunarDate lunar, boolean allDay, long utcStart) {
        // utcStart already carries the local wall clock, so its UTC day is the local start day.
        long startJulianDay = LunarDate.toJulianDay(utcStart, TimeZone.getTimeZone("UTC"));
        ArrayList<String> values = new ArrayList<String>();
        for (Time date : buildLunarDates(lunar, allDay, startJulianDay)) {
            values.add(formatDate(date));
        }
        return values;
    }

    /** The RDATE column value: all-day dates as yyyyMMdd, timed ones as yyyyMMddTHHmmssZ. */
    public static String formatRdate(List<Time> dates) {
        ArrayList<String> values = new ArrayList<String>();
        for (Time date : dates) {
            values.add(formatDate(date));
        }
        return joinDates(values);
    }

    private static String formatDate(Time date) {
        if (date.allDay) {
            return date.format2445();
        }
        // Copied so the caller's Time keeps its zone; the UTC form ends in Z.
        Time utc = new Time(date);
        utc.switchTimezone(Time.TIMEZONE_UTC);
        return utc.format2445();
    }

    public static String joinDates(List<String> dates) {
        // Comma-separated, as a single RDATE value holds several dates, e.g. "a,b".
        return TextUtils.join(",", dates);
    }
}
