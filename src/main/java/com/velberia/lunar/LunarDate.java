/*
 * Converts a solar day to its Chinese lunar year, month, day and leap flag by counting days. The
 * instant or Julian day becomes an offset from the first lunar day of 1900. Whole lunar years are
 * then taken off with getYearDays, and months with getMonthDays, both of which read lengths from
 * the packed LUNAR_INFO table. The static toJulianDay(year, month, day, leap) runs the same walk
 * the other way. The name methods turn the fields, set only by the constructor, into Chinese text.
 */
package com.velberia.lunar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A day of the Chinese lunar calendar, converted from a solar date in the default time zone.
 * Covers the lunar years 1900 to 2100 (solar 1900-01-31 to early 2101).
 */
public class LunarDate {

    /**
     * LUNAR_INFO holds one entry for each year in this range, indexed by year minus MIN_YEAR, so
     * the static helpers need a year in the range or the array index fails.
     */
    public static final int MIN_YEAR = 1900;
    public static final int MAX_YEAR = 2100;

    /** Julian day of 1900-01-31, the first day of the lunar year 1900. */
    private static final int BASE_JULIAN_DAY = 2415051;
    /** Julian day of 1970-01-01. */
    private static final int EPOCH_JULIAN_DAY = 2440588;
    /**
     * A long, so that a day count multiplied by it does not overflow int.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * One entry per lunar year from 1900: bits 0-3 the leap month (0 = none), bit 16 - m set when
     * month m has 30 days (else 29), bit 16 set when the leap month has 30 days.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x18da3, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x1b0b6, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04db0, 0x025b0, 0x18573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x1ad47, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096e5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0bca4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x05270, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4f0, 0x05260, 0x0ea65, 0x0d520,
            0x0daa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
            0x092d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
            0x0d520,    };

    private static final String[] STEMS = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] BRANCHES = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /**
     * The instant given, or local midnight of the date for fromJulianDay; the lunar fields are
     * worked out from julianDay alone.
     */
    private final long timeInMillis;
    private final int julianDay;
    private int year;
    private int month;
    private int day;
    private boolean leapMonth;

    public LunarDate(long timeInMillis) {
        this(timeInMillis, toJulianDay(timeInMillis, TimeZone.getDefault()));
    }

    public LunarDate(Date date) {
        this(date.getTime());
    }

    private LunarDate(long timeInMillis, int julianDay) {
        this.timeInMillis = timeInMillis;
        this.julianDay = julianDay;
        // Days since the first lunar day of 1900; offset 0 gives lunar 1900, month 1, day 1.
        int offset = julianDay - BASE_JULIAN_DAY;
        if (offset < 0) {
            throw new IllegalArgumentException("before lunar year " + MIN_YEAR + ": " + julianDay);
        }
        int y = MIN_YEAR;
        // Takes off whole lunar years until offset falls inside year y; getYearDays is called
        // twice per step, once for the test and once to subtract.
        while (offset >= getYearDays(y)) {
            offset -= getYearDays(y);
            y++;
            // Checked after y++, so a day in the last table year still resolves, while anything
            // past it fails here instead of indexing beyond LUNAR_INFO.
            if (y > MAX_YEAR) {
                throw new IllegalArgumentException("after lunar year " + MAX_YEAR + ": " + julianDay);
            }
        }
        int leap = getLeapMonth(y);
        int m = 1;
        boolean isLeap = false;
        // Walks the months in calendar order; with leap month 4 the order is 1, 2, 3, 4, leap 4, 5
        // and so on. The loop ends because offset is below the year's total days, which are
        // exactly these months.
        while (true) {
            int days = getMonthDays(y, m, isLeap);
            if (offset < days) {
                break;
            }
            offset -= days;
            // the leap month follows the ordinary month of the same number
            if (!isLeap && m == leap) {
                isLeap = true;
            } else {
                isLeap = false;
                m++;
            }
        }
        year = y;
        month = m;
        // The remaining offset counts from 0, so the day is 1-based.
        day = offset + 1;
        leapMonth = isLeap;
    }

    /** The lunar date of a Julian day (the day count of android.text.format.Time). */
    public static LunarDate fromJulianDay(int julianDay) {
        // Reads the solar date of the Julian day in UTC, where its midnight is exactly (julianDay
        // - EPOCH_JULIAN_DAY) days of millis; 2440588 gives 0, which is 1970-01-01.
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis((julianDay - EPOCH_JULIAN_DAY) * DAY_MILLIS);
        // clear() zeroes the time fields, so the result is local midnight of that same date; the
        // given Julian day is passed on as is, not recomputed from those millis.
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return new LunarDate(local.getTimeInMillis(), julianDay);
    }

    /** Julian day of the solar date that the instant falls on in the given zone. */
    public static int toJulianDay(long timeInMillis, TimeZone timeZone) {
        // Wall-clock millis in the zone. Flooring keeps instants before 1970 on the right day:
        // local -1 ms gives day -1, Julian 2440587, where plain integer division would give day 0.
        long local = timeInMillis + timeZone.getOffset(timeInMillis);
        return (int) Math.floor(local / (double) DAY_MILLIS) + EPOCH_JULIAN_DAY;
    }

    /** Julian day of the lunar date; a leap month is taken only where the year has it. */
    public static int toJulianDay(int year, int month, int day, boolean leap) {
        int jd = BASE_JULIAN_DAY;
        // The inverse of the constructor's walk; year must lie in the table range, and day is not
        // checked against the month's length.
        for (int y = MIN_YEAR; y < year; y++) {
            jd += getYearDays(y);
        }
        int leapOfYear = getLeapMonth(year);
        for (int m = 1; m < month; m++) {
            jd += getMonthDays(year, m, false);
            // The leap month comes right after the ordinary month of the same number, so it is
            // added once the loop passes that month.
            if (m == leapOfYear) {
                jd += getMonthDays(year, m, true);
            }
        }
        // For the leap month itself, the ordinary month of the same number is counted first; if
        // the year's leap month is a different one, leap is ignored and the ordinary month is
        // meant.
        if (leap && month == leapOfYear) {
            jd += getMonthDays(year, month, false);
        }
        return jd + day - 1;
    }

    /** The leap month of the lunar year, 0 if it has none. */
    public static int getLeapMonth(int year) {
        // The low four bits of the year's entry.
        return LUNAR_INFO[year - MIN_YEAR] & 0xf;
    }

    public static int getMonthDays(int year, int month, boolean leap) {
        int info = LUNAR_INFO[year - MIN_YEAR];
        if (leap) {
            return (info & 0x10000) != 0 ? 30 : 29;
        }
        // Month 1 tests bit 15 (0x8000) and month 12 tests bit 4, so the month bits never overlap
        // the leap-month bits 0 to 3 or the leap-length bit 16.
        return (info & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    public static int getYearDays(int year) {
        int days = 0;
        // Twelve months of 29 or 30 days plus an optional leap month, so a year has 348 to 390
        // days.
        for (int m = 1; m <= 12; m++) {
            days += getMonthDays(year, m, false);
        }
        if (getLeapMonth(year) != 0) {
            days += getMonthDays(year, getLeapMonth(year), true);
        }
        return days;
    }

    /** The sexagenary name of a lunar year, e.g. 甲辰年 for 2024. */
    public static String getYearText(int year) {
        // The stem and branch cycles are counted from year 4; 2024 gives 2020 % 10 = 0 and 2020 %
        // 12 = 4.
        return STEMS[(year - 4) % 10] + BRANCHES[(year - 4) % 12] + "年";
    }

    /** e.g. 正月, 冬月, 闰二月. */
    public static String getMonthName(int month, boolean leap) {
        // month must be 1 to 12, since MONTH_NAMES is indexed from 0.
        return (leap ? "闰" : "") + MONTH_NAMES[month - 1] + "月";
    }

    /** e.g. 初一, 十五, 廿三, 三十. */
    public static String getDayName(int day) {
        // Days 1 to 10 take the 初 prefix, 11 to 19 take 十, and 21 to 29 take 廿; 20 and 30 are
        // whole words. For example, 15 gives DAY_DIGITS[4] and 23 gives DAY_DIGITS[2]. A day of 0
        // or less fails on the array index.
        if (day <= 10) {
            return "初" + DAY_DIGITS[day - 1];
        } else if (day < 20) {
            return "十" + DAY_DIGITS[day - 11];
        } else if (day == 20) {
            return "二十";
        } else if (day < 30) {
            return "廿" + DAY_DIGITS[day - 21];
        }
        return "三十";
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public int getJulianDay() {
        return julianDay;
    }

    public int getYear() {
        return year;
    }

    /** 1 to 12; see isLeapMonth. */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public boolean isLeapMonth() {
        return leapMonth;
    }

    public String getYearText() {
        return getYearText(year);
    }

    public String getMonthText() {
        // Gives the same text as getMonthName.
        return getMonthName();
    }

    public String getDayText() {
        return getDayName();
    }

    public String getMonthName() {
        return getMonthName(month, leapMonth);
    }

    public String getDayName() {
        return getDayName(day);
    }

    /** e.g. 甲辰年正月初一. */
    public String getFullName() {
        return getYearText() + getMonthName() + getDayName();
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
