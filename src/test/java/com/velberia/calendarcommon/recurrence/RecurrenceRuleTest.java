/*
 * Exercises RecurrenceRule. It round-trips the rule strings the editor writes, checks the setters
 * that switch frequency, refuses malformed rules and expands a lunar date into one Gregorian date
 * per lunar year. The tests run under Robolectric with the default zone pinned to Asia/Shanghai,
 * so the UTC and Julian-day conversions give fixed results.
 */
package com.velberia.calendarcommon.recurrence;

import com.velberia.lunar.LunarDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecurrenceRuleTest {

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

    @Test
    public void editorRulesSurviveParseAndFormat() {
        // Each string must come back from toString unchanged, so its keys must already be in the
        // order toString writes them.
        String[] rules = {
                "FREQ=WEEKLY;WKST=MO;BYDAY=MO,WE,FR",
                "FREQ=MONTHLY;WKST=SU;BYDAY=2TU",
                "FREQ=MONTHLY;BYMONTHDAY=15",
                "FREQ=YEARLY;UNTIL=20251231T155959Z;WKST=SU",
                "FREQ=DAILY;COUNT=10;INTERVAL=2"};
        // One instance is reparsed for every rule, so these assertions also show that nothing from
        // the previous rule is left behind.
        RecurrenceRule r = new RecurrenceRule();
        for (String rule : rules) {
            r.parse(rule);
            assertEquals(rule, r.toString());
        }
        // An RRULE: prefix is accepted, and BYDAY=-1FR splits into the day FR with the ordinal -1,
        // the last Friday of the month.
        r.parse("RRULE:FREQ=MONTHLY;BYDAY=-1FR");
        assertEquals(RecurrenceRule.MONTHLY, r.freq);
        assertEquals(RecurrenceRule.FR, r.byday[0]);
        assertEquals(-1, r.bydayNum[0]);
        assertEquals(Calendar.FRIDAY, RecurrenceRule.day2CalendarDay(r.byday[0]));
    }

    @Test
    public void settersBuildTheEditorsRules() {
        RecurrenceRule r = new RecurrenceRule();
        // toWeekStart(1) gives MO, as the WKST=MO below shows, yet with only a week start set
        // toString yields an empty string.
        r.wkst = RecurrenceRule.toWeekStart(1);
        assertEquals("", r.toString());

        RecurrenceRule.setWeekly(r, new int[] {Calendar.MONDAY, Calendar.WEDNESDAY});
        assertEquals("FREQ=WEEKLY;WKST=MO;BYDAY=MO,WE", r.toString());
        // A null day list keeps FREQ=WEEKLY and drops BYDAY.
        RecurrenceRule.setWeekly(r, null);
        assertEquals("FREQ=WEEKLY;WKST=MO", r.toString());

        r.parse("FREQ=DAILY;UNTIL=20250101T000000Z;INTERVAL=3;WKST=MO");
        // Switching to monthly or yearly keeps UNTIL and WKST but drops INTERVAL=3.
        RecurrenceRule.setMonthly(r, 0);
        assertEquals("FREQ=MONTHLY;UNTIL=20250101T000000Z;WKST=MO", r.toString());
        RecurrenceRule.setYearly(r, 0, 0);
        assertEquals("FREQ=YEARLY;UNTIL=20250101T000000Z;WKST=MO", r.toString());

        RecurrenceRule workdays = new RecurrenceRule();
        // Days 2 to 6 are Calendar.MONDAY to FRIDAY, so the rule counts as every weekday until an
        // interval of 2 makes it skip weeks.
        RecurrenceRule.setByDay(workdays, new int[] {2, 3, 4, 5, 6});
        assertTrue(workdays.repeatsOnEveryWeekDay());
        workdays.interval = 2;
        assertFalse(workdays.repeatsOnEveryWeekDay());
    }

    @Test
    public void malformedRulesAreRefused() {
        // An unknown frequency, a missing FREQ, an unknown day code and a non-numeric COUNT must
        // each throw IllegalArgumentException.
        String[] bad = {"FREQ=FORTNIGHTLY", "BYDAY=MO", "FREQ=WEEKLY;BYDAY=XX", "FREQ=DAILY;COUNT=x"};
        for (String rule : bad) {
            try {
                new RecurrenceRule().parse(rule);
                fail(rule);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void lunarRepeatIsOneDatePerLunarYear() {
        Calendar start = Calendar.getInstance();
        start.clear();
        // 9:00 in Shanghai (UTC+8) is 01:00 UTC, hence the T010000Z stamps below.
        start.set(2024, Calendar.FEBRUARY, 10, 9, 0);
        long millis = start.getTimeInMillis();
        LunarDate lunar = new LunarDate(millis);

        // Timed entries are UTC stamps of the start time on each year's matching lunar date, one
        // per year from 2024 to LunarDate.MAX_YEAR inclusive; in 2025 the same date falls on 29
        // January.
        ArrayList<String> timed = RecurrenceRule.buildLunarRules(lunar, false, RecurrenceRule.toUtcStart(millis));
        assertEquals("20240210T010000Z", timed.get(0));
        assertEquals("20250129T010000Z", timed.get(1));
        assertEquals(LunarDate.MAX_YEAR - 2024 + 1, timed.size());

        // All-day entries are built from the Julian day, and formatRdate joins them into
        // comma-separated yyyyMMdd values.
        String allDay = RecurrenceRule.formatRdate(
                RecurrenceRule.buildLunarDates(lunar, true, RecurrenceRule.toJulianDay(millis)));
        assertTrue(allDay, allDay.startsWith("20240210,20250129,20260217,"));

        // 2023-03-22 is 闰二月初一: later years repeat on the ordinary 二月初一
        start.set(2023, Calendar.MARCH, 22, 0, 0);
        ArrayList<String> leap = RecurrenceRule.buildLunarRules(new LunarDate(start.getTimeInMillis()), true,
                RecurrenceRule.toUtcStart(start.getTimeInMillis()));
        // The first entry keeps the leap-month start itself; only the later years move to the
        // ordinary month.
        assertEquals("20230322", leap.get(0));
        assertEquals("20240310", leap.get(1));
    }
}
