/*
 * Checks the Gregorian-to-lunar conversion in LunarDate: year and month names, a leap month and
 * the Julian-day round trip. It also checks the festival or day text that Lunar shows for a date.
 * Each test pins the default zone to Asia/Shanghai and restores it afterwards.
 */
package com.velberia.lunar;

import com.velberia.calendar.utils.Lunar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LunarDateTest {

    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Month is 1-based here and shifted for Calendar; noon keeps the instant well inside the
     * intended local day.
     */
    private static long millis(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void convertsKnownDates() {
        LunarDate newYear = new LunarDate(millis(2024, 2, 10));
        assertEquals("甲辰年正月初一", newYear.getFullName());
        assertFalse(newYear.isLeapMonth());
        assertEquals("癸卯年腊月三十", new LunarDate(millis(2024, 2, 9)).getFullName());
        assertEquals("己酉年冬月廿四", new LunarDate(millis(1970, 1, 1)).getFullName());
        assertEquals("庚寅年冬月廿九", new LunarDate(millis(2070, 12, 31)).getFullName());

        LunarDate leap = new LunarDate(millis(2023, 3, 22));
        assertTrue(leap.isLeapMonth());
        assertEquals("闰二月", leap.getMonthName());
        assertEquals("初一", leap.getDayName());
        // The leap month 闰二月 still holds on 19 April 2023 (day 廿九), and 20 April starts 三月, the
        // next ordinary month.
        assertEquals("闰二月廿九", new LunarDate(millis(2023, 4, 19)).getMonthName()
                + new LunarDate(millis(2023, 4, 19)).getDayName());
        assertEquals("三月初一", new LunarDate(millis(2023, 4, 20)).getMonthName()
                + new LunarDate(millis(2023, 4, 20)).getDayName());

        // toJulianDay takes a lunar year, month, day and leap flag; true selects the leap second
        // month rather than the ordinary one.
        assertEquals(newYear.getJulianDay(), LunarDate.toJulianDay(2024, 1, 1, false));
        assertEquals(leap.getJulianDay(), LunarDate.toJulianDay(2023, 2, 1, true));
        // fromJulianDay inverts getJulianDay: the rebuilt date carries the same full name.
        assertEquals(leap.getFullName(), LunarDate.fromJulianDay(leap.getJulianDay()).getFullName());
    }

    @Test
    public void festivalsOfTheDay() {
        // A festival name wins when the day has one, whether lunar (中秋节) or Gregorian (国庆节 on 1
        // October). Otherwise the first day of a month shows the month name (2024-03-10 gives 二月),
        // and any other day shows the day name.
        Lunar eve = new Lunar(millis(2024, 2, 9));
        assertTrue(eve.isFestival());
        assertEquals("除夕", eve.getDisplayLunarString());
        assertEquals("中秋节", new Lunar(millis(2024, 9, 17)).getDisplayLunarString());
        assertEquals("国庆节", new Lunar(millis(2024, 10, 1)).getDisplayLunarString());
        Lunar plain = new Lunar(millis(2024, 3, 10));
        assertFalse(plain.isFestival());
        assertEquals("二月", plain.getDisplayLunarString());
        assertEquals("初二", new Lunar(millis(2024, 3, 11)).getDisplayLunarString());
    }
}
