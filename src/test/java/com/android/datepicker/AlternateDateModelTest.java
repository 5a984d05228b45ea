/*
 * Checks the lunar date model behind the alternate date wheels, in the Asia/Shanghai zone. It
 * moves through a year with a leap month, into a year without one, and across the lunar new year,
 * in both directions. Each step sets one wheel and compares the resulting instant against a
 * Gregorian date built by millis. The time of day 09:30 from millis is expected to survive every
 * move.
 */
package com.android.datepicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class AlternateDateModelTest {

    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // Pins the zone so that local midnights, and so the lunar dates, are the same on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static long millis(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months are 0-based, so this takes a 1-based month; for example, millis(2023, 3,
        // 10) is 10 March 2023 at 09:30 local time.
        c.set(year, month - 1, day, 9, 30);
        return c.getTimeInMillis();
    }

    @Test
    public void wheelsMoveThroughLunarMonthsAndYears() {
        AlternateDateModel model = new AlternateDateModel(null, null, TimeZone.getDefault());
        model.setCurrentMillis(millis(2023, 3, 10)); // 癸卯年二月十九
        // The leap second month makes 13 months in that lunar year. The month index 1 is the
        // second month, and the leap month sits at index 2.
        assertEquals(13, model.getMonthCount());
        assertEquals(1, model.getMonthIndex());
        assertEquals(19, model.getDayIndex());
        assertEquals("闰二月", model.getMonthFormatter().format(2));
        assertEquals("2023癸卯年", model.getYearFormatter().format(model.getYearIndex()));

        model.setMonth(2); // 闰二月十九
        assertEquals(millis(2023, 4, 9), model.getCurrentMillis());
        model.setYear(model.getYearIndex() + 1); // 2024 has no leap month: 二月十九
        // Moving a year ahead from the leap month lands on the plain second month on the same day,
        // and the month count falls to 12.
        assertEquals(millis(2024, 3, 28), model.getCurrentMillis());
        assertEquals(12, model.getMonthCount());

        model.setCurrentMillis(millis(2024, 2, 9)); // 腊月三十: the day wheel wraps into 正月初一
        model.setDay(1);
        // Day 1 after the last day of the twelfth month gives the first day of the next year, one
        // Gregorian day later.
        assertEquals(millis(2024, 2, 10), model.getCurrentMillis());
        model.setMonth(11); // back from 正月 wraps to the previous year's 腊月
        // Going back from the first month wraps to the twelfth month of the previous lunar year,
        // keeping day 1 from the step before.
        assertEquals(millis(2024, 1, 11), model.getCurrentMillis());
    }
}
