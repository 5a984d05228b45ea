package com.velberia.calendar.utils;

import com.velberia.lunar.LunarDate;

import java.util.Calendar;

/**
 * The lunar texts of one calendar day (by Julian day or instant) for the month and day views:
 * lunar month and day names and the festival of the day, lunar or solar.
 */
public class Lunar {

    /** The week start the month grid is laid out with (0 = Sunday, 1 = Monday). */
    public static int sFirstDayOfWeek = 0;

    /** Lunar festivals as month * 100 + day. */
    private static final int[] LUNAR_FESTIVAL_DAYS = {101, 115, 505, 707, 715, 815, 909, 1208, 1223};
    /**
     * Same order as LUNAR_FESTIVAL_DAYS: entry i names day i.
     */
    private static final String[] LUNAR_FESTIVALS = {"春节", "元宵节", "端午节", "七夕", "中元节", "中秋节",
            "重阳节", "腊八节", "小年"};
    /** Solar festivals as month (1-12) * 100 + day. */
    private static final int[] SOLAR_FESTIVAL_DAYS = {101, 214, 308, 312, 401, 501, 504, 601, 701, 801,
            910, 1001, 1224, 1225};
    /**
     * Same order as SOLAR_FESTIVAL_DAYS: entry i names day i.
     */
    private static final String[] SOLAR_FESTIVALS = {"元旦", "情人节", "妇女节", "植树节", "愚人节", "劳动节",
            "青年节", "儿童节", "建党节", "建军节", "教师节", "国庆节", "平安夜", "圣诞节"};

    private final LunarDate lunarDate;
    private final int solarMonth;
    private final int solarDay;
    private String festival;
    /**
     * Needed beside festival because null also means "no festival"; without it a plain day would
     * be looked up on every call.
     */
    private boolean festivalChecked;

    public Lunar(int julianDay) {
        this(LunarDate.fromJulianDay(julianDay));
    }

    public Lunar(long timeInMillis) {
        this(new LunarDate(timeInMillis));
    }

    private Lunar(LunarDate lunarDate) {
        this.lunarDate = lunarDate;
        // The solar month and day are read in the default time zone, as the day cell shows them.
        Calendar solar = Calendar.getInstance();
        solar.setTimeInMillis(lunarDate.getTimeInMillis());
        solarMonth = solar.get(Calendar.MONTH) + 1;
        solarDay = solar.get(Calendar.DAY_OF_MONTH);
    }

    /** The festival of the day is worked out on the first call and kept. */
    public boolean isFestival() {
        if (!festivalChecked) {
            festival = findFestival();
            festivalChecked = true;
        }
        return festival != null;
    }

    private String findFestival() {
        // A day of a leap month has no lunar festival, so 初五 of a leap fifth month is not 端午节; it
        // still gets its solar festival.
        if (!lunarDate.isLeapMonth()) {
            int month = lunarDate.getMonth();
            int day = lunarDate.getDay();
            // 除夕 is the last day of the twelfth month, the 29th or the 30th
            if (month == 12 && day == LunarDate.getMonthDays(lunarDate.getYear(), 12, false)) {
                return "除夕";
            }
            // E.g. the 15th of the 8th month gives 815, 中秋节.
            int key = month * 100 + day;
            for (int i = 0; i < LUNAR_FESTIVAL_DAYS.length; i++) {
                if (LUNAR_FESTIVAL_DAYS[i] == key) {
                    return LUNAR_FESTIVALS[i];
                }
            }
        }
        // Reached only without a lunar festival, so on a day that has both, the lunar one is
        // shown.
        int key = solarMonth * 100 + solarDay;
        for (int i = 0; i < SOLAR_FESTIVAL_DAYS.length; i++) {
            if (SOLAR_FESTIVAL_DAYS[i] == key) {
                return SOLAR_FESTIVALS[i];
            }
        }
        return null;
    }

    /** e.g. 正月, 闰二月. */
    public String getLunarMonthString() {
        return lunarDate.getMonthName();
    }

    /** e.g. 初一, 廿三. */
    public String getLunarDayString() {
        return lunarDate.getDayName();
    }

    /** The text a day cell shows: the festival, else the month name on day 1, else the day name. */
    public String getDisplayLunarString() {
        if (isFestival()) {
            return festival;
        }
        // The first of a lunar month shows the month name (e.g. 二月) instead of 初一.
        return lunarDate.getDay() == 1 ? getLunarMonthString() : getLunarDayString();
    }
}
