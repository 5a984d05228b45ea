/*
 * Builds the instance start times of a recurring event. expand puts DTSTART, every RRULE line
 * expanded by expandRule, and the RDATE values into one sorted set. It then removes the EXRULE
 * expansions and the EXDATE values, and keeps what falls in the requested window. expandRule walks
 * periods outward from DTSTART, one interval at a time, using one Calendar in the given zone.
 * Per-frequency helpers list each period's candidate days, which are sorted, filtered by BYSETPOS
 * and cut off at UNTIL, COUNT, rangeEnd or MAX_PERIODS. julianDay turns an instant into a local
 * day number.
 */
package com.velberia.calendar.provider;

import android.text.TextUtils;

import com.velberia.calendarcommon.recurrence.RecurrenceRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Expands an event's RRULE, RDATE, EXRULE and EXDATE into the start times of its instances, in
 * the event's time zone (UTC for all-day events).
 */
class RecurrenceExpander {

    /**
     * One day in milliseconds (86,400,000), used by julianDay.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Stops rules that never produce a date (e.g. BYMONTHDAY=31;BYMONTH=2). */
    private static final int MAX_PERIODS = 100000;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus SUNDAY: Sunday gives index 0 and SU, Saturday gives 6
     * and SA. dayIndex maps back the other way.
     */
    private static final int[] RULE_DAYS = {RecurrenceRule.SU, RecurrenceRule.MO, RecurrenceRule.TU,
            RecurrenceRule.WE, RecurrenceRule.TH, RecurrenceRule.FR, RecurrenceRule.SA};

    /**
     * Start times of the instances that begin at or before rangeEnd and end (start + duration)
     * at or after rangeBegin, ascending. DTSTART is always the first instance.
     */
    static List<Long> expand(long dtstart, TimeZone tz, String rrule, String rdate, String exrule,
            String exdate, long duration, long rangeBegin, long rangeEnd) {
        // Moving the start back by the duration keeps instances that began before rangeBegin but
        // still run into it. With rangeBegin at 10:00 and a one-hour duration, a 9:00 start is
        // kept. A negative duration counts as 0.
        long windowBegin = rangeBegin - Math.max(duration, 0);
        // A TreeSet drops duplicate times, for example the same time from an RRULE and an RDATE,
        // and iterates in ascending order.
        TreeSet<Long> times = new TreeSet<Long>();
        times.add(dtstart);
        if (!TextUtils.isEmpty(rrule)) {
            // Several rules are separated by newlines; their instances are combined.
            for (String rule : rrule.split("\n")) {
                expandRule(rule, dtstart, tz, rangeEnd, times);
            }
        }
        times.addAll(parseDates(rdate, tz));
        if (!TextUtils.isEmpty(exrule)) {
            // EXRULE is expanded with the same DTSTART and rangeEnd into its own set, and that set
            // is then subtracted.
            TreeSet<Long> excluded = new TreeSet<Long>();
            for (String rule : exrule.split("\n")) {
                expandRule(rule, dtstart, tz, rangeEnd, excluded);
            }
            times.removeAll(excluded);
        }
        // Removal matches exact milliseconds, so an EXDATE takes out only an instance with the
        // same instant.
        times.removeAll(parseDates(exdate, tz));
        List<Long> result = new ArrayList<Long>();
        for (Long time : times) {
            // Both bounds are inclusive.
            if (time >= windowBegin && time <= rangeEnd) {
                result.add(time);
            }
        }
        return result;
    }

    /**
     * A comma-separated date list, optionally led by "TZID=zone:" or "zone;". Values of 8 digits
     * are dates (midnight), "yyyyMMddTHHmmss" local times of the zone, and a trailing Z means UTC.
     */
    static List<Long> parseDates(String dates, TimeZone tz) {
        List<Long> result = new ArrayList<Long>();
        if (TextUtils.isEmpty(dates)) {
            return result;
        }
        String list = dates.trim();
        // The last colon separates a property head from the values: in "TZID=zone:v1,v2" the head
        // is "TZID=zone" and the list is "v1,v2". Without a colon, the whole text is the list.
        int colon = list.lastIndexOf(':');
        if (colon >= 0) {
            String head = list.substring(0, colon);
            list = list.substring(colon + 1);
            int tzid = head.indexOf("TZID=");
            if (tzid >= 0) {
                // Anything after the zone id's first semicolon is dropped. TimeZone.getTimeZone
                // falls back to GMT for an id it does not know.
                tz = TimeZone.getTimeZone(head.substring(tzid + 5).split(";")[0]);
            }
        }
        int semicolon = list.indexOf(';');
        if (semicolon >= 0) {
            // Second form "zone;v1,v2": the text before the semicolon names the zone and replaces
            // any earlier one.
            tz = TimeZone.getTimeZone(list.substring(0, semicolon));
            list = list.substring(semicolon + 1);
        }
        for (String value : list.split(",")) {
            if (!TextUtils.isEmpty(value.trim())) {
                // endOfDay is false here, so a bare 8-digit date stands for midnight in the zone.
                result.add(parseDate(value.trim(), tz, false));
            }
        }
        return result;
    }

    /** endOfDay: a bare date stands for its last second (UNTIL). */
    private static long parseDate(String value, TimeZone tz, boolean endOfDay) {
        // A trailing Z forces UTC, whatever zone was passed in.
        if (value.endsWith("Z")) {
            tz = TimeZone.getTimeZone("UTC");
            value = value.substring(0, value.length() - 1);
        }
        Calendar c = new GregorianCalendar(tz);
        // clear zeroes every field, milliseconds included, so unset parts do not carry over the
        // current time.
        c.clear();
        // Calendar months are 0-based, hence the minus 1.
        c.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
                Integer.parseInt(value.substring(6, 8)));
        // The 15-character form has a separator at index 8, so hours, minutes and seconds sit at
        // indexes 9-10, 11-12 and 13-14.
        if (value.length() >= 15) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(9, 11)));
            c.set(Calendar.MINUTE, Integer.parseInt(value.substring(11, 13)));
            c.set(Calendar.SECOND, Integer.parseInt(value.substring(13, 15)));
        } else if (endOfDay) {
            // Next midnight minus one second gives 23:59:59 of the date, so an UNTIL given as a
            // date includes that whole day.
            c.add(Calendar.DATE, 1);
            c.add(Calendar.SECOND, -1);
        }
        return c.getTimeInMillis();
    }

    private static void expandRule(String text, long dtstart, TimeZone tz, long rangeEnd,
            TreeSet<Long> out) {
        RecurrenceRule rule = new RecurrenceRule();
        try {
            // A rule that fails to parse adds nothing, and the other rules still run.
            rule.parse(text.trim());
        } catch (IllegalArgumentException e) {
            return;
        }
        // A freq value below SECONDLY yields no times.
        if (rule.freq < RecurrenceRule.SECONDLY) {
            return;
        }
        // An interval of 0 or less is treated as 1.
        int interval = rule.interval > 0 ? rule.interval : 1;
        // No UNTIL leaves the rule bounded only by COUNT, rangeEnd and MAX_PERIODS.
        long until = TextUtils.isEmpty(rule.until) ? Long.MAX_VALUE : parseDate(rule.until, tz, true);
        Calendar start = new GregorianCalendar(tz);
        start.setTimeInMillis(dtstart);
        if (rule.wkst != 0) {
            // dayIndex gives 0 for SU, and Calendar.SUNDAY is 1, so SU maps to SUNDAY and MO to
            // MONDAY. Without a WKST, weeks start on Monday.
            start.setFirstDayOfWeek(dayIndex(rule.wkst) + Calendar.SUNDAY);
        } else {
            start.setFirstDayOfWeek(Calendar.MONDAY);
        }
        // Counts instances across all periods for this rule line only, and only those at or after
        // DTSTART.
        int count = 0;
        for (int period = 0; period < MAX_PERIODS; period++) {
            // Each period is computed from a fresh copy of the start plus period times interval,
            // not by stepping the previous period, so rounding from short months does not build
            // up.
            Calendar base = (Calendar) start.clone();
            List<Long> candidates = new ArrayList<Long>();
            switch (rule.freq) {
                case RecurrenceRule.SECONDLY:
                case RecurrenceRule.MINUTELY:
                case RecurrenceRule.HOURLY:
                    int field = rule.freq == RecurrenceRule.HOURLY ? Calendar.HOUR_OF_DAY
                            : rule.freq == RecurrenceRule.MINUTELY ? Calendar.MINUTE : Calendar.SECOND;
                    // Sub-daily rules move the start by whole hours, minutes or seconds, and the
                    // result is the only candidate.
                    base.add(field, period * interval);
                    addIfMatches(rule, base, candidates);
                    break;
                case RecurrenceRule.DAILY:
                    base.add(Calendar.DATE, period * interval);
                    addIfMatches(rule, base, candidates);
                    break;
                case RecurrenceRule.WEEKLY:
                    // The base stays on the start's weekday; weekCandidates walks back from it to
                    // the week's first day.
                    base.add(Calendar.WEEK_OF_YEAR, period * interval);
                    weekCandidates(rule, start, base, candidates);
                    break;
                case RecurrenceRule.MONTHLY:
                    // Setting day 1 first makes base name the month itself; monthCandidates sets
                    // each candidate's own day.
                    base.set(Calendar.DAY_OF_MONTH, 1);
                    base.add(Calendar.MONTH, period * interval);
                    // BYMONTH filters whole months before any day is examined.
                    if (rule.bymonthCount == 0 || contains(rule.bymonth, rule.bymonthCount,
                            base.get(Calendar.MONTH) + 1)) {
                        monthCandidates(rule, start, base, candidates);
                    }
                    break;
                default:
                    // Covers YEARLY, the only frequency left.
                    base.set(Calendar.DAY_OF_MONTH, 1);
                    base.add(Calendar.YEAR, period * interval);
                    yearCandidates(rule, start, base, candidates);
                    break;
            }
            // Sorting is needed because applySetPos picks by position and the loop below stops at
            // the first time past a bound.
            Collections.sort(candidates);
            candidates = applySetPos(rule, candidates);
            for (long time : candidates) {
                // Times before DTSTART are skipped and do not count toward COUNT.
                if (time < dtstart) {
                    continue;
                }
                // Candidates are sorted and later periods only hold later times, so the first time
                // past UNTIL or rangeEnd, or beyond COUNT, ends the whole rule.
                if (time > until || time > rangeEnd || rule.count > 0 && count >= rule.count) {
                    return;
                }
                count++;
                out.add(time);
            }
            // Stops once even the earliest time this period could hold is past the nearer of UNTIL
            // and rangeEnd. Otherwise empty periods keep the loop going until MAX_PERIODS.
            if (periodStart(rule.freq, base) > Math.min(until, rangeEnd)) {
                return;
            }
        }
    }

    /** The earliest time the period of base can hold. */
    private static long periodStart(int freq, Calendar base) {
        Calendar c = (Calendar) base.clone();
        // For DAILY and the coarser frequencies, the period starts at midnight.
        if (freq >= RecurrenceRule.DAILY) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
        }
        if (freq == RecurrenceRule.WEEKLY) {
            // A week's candidates can begin up to six days before the base, so going back a full
            // seven days gives a bound no candidate precedes.
            c.add(Calendar.DATE, -7);
        } else if (freq == RecurrenceRule.YEARLY) {
            // A year's candidates start on its first day; a MONTHLY base is already on day 1.
            c.set(Calendar.DAY_OF_YEAR, 1);
        }
        return c.getTimeInMillis();
    }

    private static void weekCandidates(RecurrenceRule rule, Calendar start, Calendar base,
            List<Long> out) {
        Calendar day = (Calendar) base.clone();
        // Walks back to the week start set on start; with weeks starting Monday and a Thursday
        // base, it moves back three days.
        while (day.get(Calendar.DAY_OF_WEEK) != start.getFirstDayOfWeek()) {
            day.add(Calendar.DATE, -1);
        }
        for (int i = 0; i < 7; i++) {
            // Without BYDAY only the start's weekday matches. Candidates keep the start's time of
            // day, because base differs from start by whole weeks.
            boolean match = rule.bydayCount == 0
                    ? day.get(Calendar.DAY_OF_WEEK) == start.get(Calendar.DAY_OF_WEEK)
                    : hasWeekDay(rule, day);
            // BYMONTH is checked day by day, so a week that spans two months can keep only the
            // days in a listed month.
            if (match && (rule.bymonthCount == 0
                    || contains(rule.bymonth, rule.bymonthCount, day.get(Calendar.MONTH) + 1))) {
                out.add(day.getTimeInMillis());
            }
            day.add(Calendar.DATE, 1);
        }
    }

    /** Days of base's month by BYDAY / BYMONTHDAY, or the start's day of the month. */
    private static void monthCandidates(RecurrenceRule rule, Calendar start, Calendar base,
            List<Long> out) {
        // Ranges from 28 to 31, depending on the month.
        int days = base.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            Calendar day = atDay(start, base, d);
            boolean match;
            if (rule.bydayCount == 0 && rule.bymonthdayCount == 0) {
                // With neither BYDAY nor BYMONTHDAY, only the start's day of the month matches, so
                // a start on the 31st yields nothing in a 30-day month.
                match = d == start.get(Calendar.DAY_OF_MONTH);
            } else {
                // When both lists are given, a day must satisfy both. BYDAY ordinals count within
                // the month.
                match = (rule.bydayCount == 0 || hasNthWeekDay(rule, day, d, days))
                        && (rule.bymonthdayCount == 0 || hasMonthDay(rule, d, days));
            }
            if (match) {
                out.add(day.getTimeInMillis());
            }
        }
    }

    private static void yearCandidates(RecurrenceRule rule, Calendar start, Calendar base,
            List<Long> out) {
        if (rule.bymonthCount == 0 && rule.bymonthdayCount == 0 && rule.bydayCount > 0) {
            // weekdays of the whole year; an ordinal counts within the year
            int days = base.getActualMaximum(Calendar.DAY_OF_YEAR);
            Calendar day = (Calendar) base.clone();
            day.set(Calendar.DAY_OF_YEAR, 1);
            for (int d = 1; d <= days; d++) {
                // The day Calendar carries the current month, so atDay keeps it and only moves the
                // time to the start's time of day.
                Calendar at = atDay(start, day, day.get(Calendar.DAY_OF_MONTH));
                if (hasNthWeekDay(rule, at, d, days)) {
                    out.add(at.getTimeInMillis());
                }
                day.add(Calendar.DATE, 1);
            }
            return;
        }
        for (int month = 1; month <= 12; month++) {
            // Without BYMONTH only the start's month is expanded, so a plain yearly rule repeats
            // on the start's month and day.
            boolean monthMatch = rule.bymonthCount == 0
                    ? month == start.get(Calendar.MONTH) + 1
                    : contains(rule.bymonth, rule.bymonthCount, month);
            if (!monthMatch) {
                continue;
            }
            Calendar monthBase = (Calendar) base.clone();
            monthBase.set(Calendar.DAY_OF_MONTH, 1);
            monthBase.set(Calendar.MONTH, month - 1);
            // Each selected month is expanded like a MONTHLY period, so BYDAY ordinals count
            // within the month here.
            monthCandidates(rule, start, monthBase, out);
        }
    }

    /** Day d of base's month at the start's time of day. */
    private static Calendar atDay(Calendar start, Calendar base, int d) {
        Calendar day = (Calendar) base.clone();
        day.set(Calendar.DAY_OF_MONTH, d);
        day.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, start.get(Calendar.SECOND));
        // Milliseconds are zeroed so every candidate for a day is the same instant, whichever copy
        // of the Calendar produced it.
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * For DAILY and sub-daily rules, the moved base is the only candidate. It is kept when each BY
     * list that is present allows it; an absent list does not filter.
     */
    private static void addIfMatches(RecurrenceRule rule, Calendar day, List<Long> out) {
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        int d = day.get(Calendar.DAY_OF_MONTH);
        if ((rule.bymonthCount == 0 || contains(rule.bymonth, rule.bymonthCount, day.get(Calendar.MONTH) + 1))
                && (rule.bymonthdayCount == 0 || hasMonthDay(rule, d, days))
                && (rule.bydayCount == 0 || hasWeekDay(rule, day))) {
            out.add(day.getTimeInMillis());
        }
    }

    private static boolean hasWeekDay(RecurrenceRule rule, Calendar day) {
        // Ordinals are ignored here; any listed weekday matches.
        int ruleDay = RULE_DAYS[day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
        for (int i = 0; i < rule.bydayCount; i++) {
            if (rule.byday[i] == ruleDay) {
                return true;
            }
        }
        return false;
    }

    /** d is the day's number in a span of days days (month or year); ordinals count in it. */
    private static boolean hasNthWeekDay(RecurrenceRule rule, Calendar day, int d, int days) {
        int ruleDay = RULE_DAYS[day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
        for (int i = 0; i < rule.bydayCount; i++) {
            if (rule.byday[i] != ruleDay) {
                continue;
            }
            int num = rule.bydayNum == null ? 0 : rule.bydayNum[i];
            // A positive n matches days (n-1)*7+1 to n*7 of the span: for 2, days 8-14, and d=10
            // gives 9/7+1=2. A negative n counts from the end: with 31 days, -1 matches days
            // 25-31, since (31-25)/7+1=1. 0 matches every occurrence.
            if (num == 0 || num > 0 && (d - 1) / 7 + 1 == num || num < 0 && (days - d) / 7 + 1 == -num) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMonthDay(RecurrenceRule rule, int d, int days) {
        for (int i = 0; i < rule.bymonthdayCount; i++) {
            int md = rule.bymonthday[i];
            // A negative value counts back from the last day: -1 in a 30-day month gives
            // 30-1+1=30.
            if (md == d || md < 0 && days + md + 1 == d) {
                return true;
            }
        }
        return false;
    }

    private static List<Long> applySetPos(RecurrenceRule rule, List<Long> candidates) {
        if (rule.bysetposCount == 0) {
            return candidates;
        }
        List<Long> result = new ArrayList<Long>();
        int size = candidates.size();
        for (int i = 0; i < rule.bysetposCount; i++) {
            int pos = rule.bysetpos[i];
            // Positions are 1-based from the front or negative from the back. With 5 candidates, 1
            // gives index 0 and -2 gives index 3. Out-of-range positions are skipped, and a
            // candidate picked twice is added once.
            int index = pos > 0 ? pos - 1 : size + pos;
            if (index >= 0 && index < size && !result.contains(candidates.get(index))) {
                result.add(candidates.get(index));
            }
        }
        Collections.sort(result);
        return result;
    }

    private static boolean contains(int[] list, int count, int value) {
        // Only the first count entries are examined, so the array may be longer than the list it
        // holds.
        for (int i = 0; i < count; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    private static int dayIndex(int ruleDay) {
        for (int i = 0; i < RULE_DAYS.length; i++) {
            if (RULE_DAYS[i] == ruleDay) {
                return i;
            }
        }
        // An unknown day falls back to index 1, MO.
        return 1;
    }

    /** The Julian day of an instant in a zone. */
    static int julianDay(long millis, TimeZone tz) {
        // Adding the zone offset makes days change at local midnight, and floor keeps instants
        // before epoch 0 on the right day. 2440588 is the Julian day number of the day holding
        // epoch 0, so millis 0 in UTC gives 2440588, and so does DAY - 1.
        return (int) Math.floor((millis + tz.getOffset(millis)) / (double) DAY) + 2440588;
    }
}
