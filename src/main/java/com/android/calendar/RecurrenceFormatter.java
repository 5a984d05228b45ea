/*
 * Turns a RecurrenceRule, or a recurrence string whose first entry starts with a date, into
 * readable text, and works out an end time for a rule. describeRecurrence first builds an optional
 * end clause. It then picks a localized pattern by frequency and appends that clause. Its monthly
 * nth-weekday case reads names that loadNthNames caches in two static arrays shared across calls.
 * getLunarRecurrence parses the leading date into millis and formats it as a lunar month and day.
 * getUntilMillis returns the rule's until time or, if that cannot be parsed, a horizon computed
 * from a given end.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.calendar.R;
import com.velberia.lunar.LunarDate;
import com.velberia.util.CalendarDateUtil;

import java.util.Calendar;

/**
 * Creates a string that describes a time-based recurrence.
 */
public class RecurrenceFormatter {
    /**
     * Resource IDs of the nth-weekday name arrays, indexed by Time weekday with 0 as Sunday;
     * filled once by loadNthNames.
     */
    private static int[] nthRepeatArrayIds = null;
    /**
     * Per-weekday string arrays loaded lazily; weekdayNthNames[d][n] names the (n+1)th weekday d
     * of a month.
     */
    private static String[][] weekdayNthNames = null;

    /**
     * Converts a recurrence rule into a summary string such as "Weekly on Tuesday".
     *
     * @param context A Context used to load resources or format dates.
     * @param res Resources object to load strings from.
     * @param r RecurrenceRule to describe.
     * @param hasEndDate Whether an end condition should be appended to the output.
     * @param hasEndCondition Whether the until date is included in the end condition.
     */
    public static String describeRecurrence(Context context, Resources res, RecurrenceRule r,
                                            boolean hasEndDate, boolean hasEndCondition) {
        // Stays empty unless hasEndDate, so each frequency string below ends with either nothing
        // or the end clause.
        String endCondition = "";
        if (hasEndDate) {
            StringBuilder foreverString = new StringBuilder();
            // The until clause needs both a non-null until and hasEndCondition; when count is also
            // positive, both clauses are appended one after the other.
            if (r.until != null && hasEndCondition) {
                try {
                    Time endDate = new Time();
                    // parse throws TimeFormatException on bad text, caught below so the count
                    // clause can still be added.
                    endDate.parse(r.until);
                    String dateStr = DateUtils.formatDateTime(context, endDate.toMillis(false),
                            DateUtils.FORMAT_NUMERIC_DATE);
                    foreverString.append(res.getString(R.string.endByDate, dateStr));
                } catch (TimeFormatException e) {
                    // An unparsable until date is left out of the summary.
                }
            }
            if (r.count > 0) {
                // count is passed twice: once to pick the plural form, once as the format
                // argument.
                foreverString.append(res.getQuantityString(R.plurals.endByCount,
                        r.count, r.count));
            }
            endCondition = foreverString.toString();
        }
        // Intervals of 0, 1 or below all read as 1, so an interval of 0 yields the plain daily
        // text.
        int interval = 1;
        if (r.interval > 1) {
            interval = r.interval;
        }

        String freqString = null;
        // Any frequency not handled below leaves freqString null, and null is what the method
        // returns.
        switch (r.freq) {
            case RecurrenceRule.DAILY:
                if (interval > 1)
                    freqString = String.format(res.getString(R.string.dayly_interval), interval)
                            + endCondition;
                else
                    freqString = res.getString(R.string.dayly) + endCondition;
                break;
            case RecurrenceRule.WEEKLY:
                if (r.repeatsOnEveryWeekDay()) {
                    freqString = res.getString(R.string.every_weekday) + endCondition;
                } else {
                    // Joins the listed days with ", ": for bydayCount 3 the first two are appended
                    // with a separator and the last (index 2 after the decrement) without one,
                    // giving "A, B, C".
                    StringBuilder dayString = new StringBuilder();
                    int dayCount = r.bydayCount;
                    if (dayCount > 0) {
                        dayCount--;
                        for (int i = 0 ; i < dayCount ; i++) {
                            dayString.append(RecurrenceRule.dayToString(
                                    r.byday[i]));
                            dayString.append(", ");
                        }
                        dayString.append(RecurrenceRule.dayToString(
                                r.byday[dayCount]));
                    } else if (r.startDate != null) {
                        // With no BYDAY entries the start date's weekday is used, converted from a
                        // Time weekday to the rule's day constant before naming it.
                        int weekDay = RecurrenceRule.timeDay2Day(r.startDate.weekDay);
                        dayString.append(RecurrenceRule.dayToString(weekDay));
                    } else {
                        // Neither days nor a start date: leaves the switch with freqString still
                        // null.
                        break;
                    }

                    // interval picks the plural form and fills the first placeholder; the joined
                    // day list fills the second.
                    freqString = res.getQuantityString(R.plurals.weekly, interval, interval,
                            dayString.toString()) + endCondition;
                }
                break;
            case RecurrenceRule.MONTHLY:
                // Exactly one BYDAY entry selects the nth-weekday wording; any other count, zero
                // or several, uses the day-of-month wording.
                if (r.bydayCount == 1) {
                    // The event will appear on a fixed weekday within the month.
                    int weekDay = r.startDate.weekDay;
                    loadNthNames(res, weekDay);
                    // Week-of-month index from the day number: days 1 to 7 give 0, days 8 to 14
                    // give 1, and day 29 gives (29-1)/7 = 4, the fifth entry.
                    int nthIndex = (r.startDate.monthDay - 1) / 7;
                    freqString = res.getString(R.string.monthly) + " (" +
                            weekdayNthNames[weekDay][nthIndex] + ")" + endCondition;
                } else {
                    if (interval > 1) {
                        freqString = String.format(
                                res.getString(R.string.monthly_with_day_interval), interval, r.startDate.monthDay) + endCondition;
                    } else {
                        freqString = String.format(
                                res.getString(R.string.monthly_with_day), r.startDate.monthDay) + endCondition;
                    }
                }
                break;
            case RecurrenceRule.YEARLY:
                if (interval > 1) {
                    // Time months are 0-based, hence month + 1: a start in month 0 on day 5
                    // formats as 1 and 5.
                    freqString =
                            String.format(res
                                            .getString(R.string.yearly_with_month_and_day_interval), interval,
                                    (r.startDate.month + 1), (r.startDate.monthDay)) + endCondition;
                } else {
                    freqString =
                            String.format(res.getString(R.string.yearly_with_month_and_day),
                                    (r.startDate.month + 1), (r.startDate.monthDay)) + endCondition;
                }

                break;

            default:
                break;
        }
        return freqString;
    }

    /**
     * 获取event的农历重复信息
     */
    public static String getLunarRecurrence(Context context, boolean allDay, String recurrence,
                                            String timezoneId) {
        // Null or empty input skips parsing and returns an empty string.
        if (!TextUtils.isEmpty(recurrence)) {

            String str = "";
            // 将event的重复信息切割开来
            String temp = recurrence.split(",")[0];
            String yearStr = "";
            String monthStr = "";
            String dayStr = "";
            String hourStr = "";
            String minitueStr = "";
            String secondStr = "";
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int minitue = 0;
            int second = 0;
            LunarDate lunarDate = null;
            try {
                // Characters 0-3, 4-5 and 6-7 must be the year, month and day digits; a shorter or
                // non-numeric entry throws, and the catch returns an empty string.
                yearStr = temp.substring(0, 4);
                monthStr = temp.substring(4, 6);
                dayStr = temp.substring(6, 8);
                year = Integer.parseInt(yearStr);
                month = Integer.parseInt(monthStr);
                day = Integer.parseInt(dayStr);
                if (!allDay) {
                    // Timed events need a "T" followed by at least six digits, read two at a time
                    // as hour, minute and second; all-day events keep hour and minute at 0.
                    String timeTemp[] = temp.split("T");
                    hourStr = timeTemp[1].substring(0, 2);
                    minitueStr = timeTemp[1].substring(2, 4);
                    secondStr = timeTemp[1].substring(4, 6);
                    hour = Integer.parseInt(hourStr);
                    minitue = Integer.parseInt(minitueStr);
                    second = Integer.parseInt(secondStr);
                }

                Calendar cal = Calendar.getInstance();
                // 注意:对calendar来说，month是从0开始的，这意味着当他的值为0时对应的是一月
                cal.set(year, month - 1, day, hour, minitue);
                long ms = cal.getTimeInMillis();
                if (!allDay) {
                    // Only timed values are shifted through CalendarDateUtil.getUtcOffsetDiff with
                    // the event's time zone id before the lunar conversion; all-day dates are
                    // converted as parsed.
                    ms = CalendarDateUtil.getUtcOffsetDiff(null, ms, timezoneId);
                }
                lunarDate = new LunarDate(ms);
                if (lunarDate != null) {
                    // Fills the lunar_recurrence pattern with the lunar month and day names; the
                    // result then has any 闰 character stripped.
                    str = String.format(
                            context.getResources().getString(R.string.lunar_recurrence),
                            lunarDate.getMonthName(), lunarDate.getDayName());
                    if (str.contains("闰")) {
                        str = str.replace("闰", "");
                    }
                    return str;
                } else {
                    return "";
                }
            } catch (Exception e) {
                // Any parse or conversion failure is logged and yields an empty string instead of
                // propagating.
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Lazily fills the ID table and the string array for one weekday, so each array is read from
     * Resources at most once per process and later calls only do null checks; weekDay must be 0 to
     * 6 or indexing throws.
     */
    private static void loadNthNames(Resources res, int weekDay) {
        if (nthRepeatArrayIds == null) {
            nthRepeatArrayIds = new int[7];
            nthRepeatArrayIds[0] = R.array.repeat_by_nth_sun;
            nthRepeatArrayIds[1] = R.array.repeat_by_nth_mon;
            nthRepeatArrayIds[2] = R.array.repeat_by_nth_tues;
            nthRepeatArrayIds[3] = R.array.repeat_by_nth_wed;
            nthRepeatArrayIds[4] = R.array.repeat_by_nth_thurs;
            nthRepeatArrayIds[5] = R.array.repeat_by_nth_fri;
            nthRepeatArrayIds[6] = R.array.repeat_by_nth_sat;
        }

        if (weekdayNthNames == null) {
            weekdayNthNames = new String[7][];
        }
        // Only the requested weekday is loaded; the other slots stay null until asked for.
        if (weekdayNthNames[weekDay] == null) {
            weekdayNthNames[weekDay] = res.getStringArray(nthRepeatArrayIds[weekDay]);
        }
    }

    /**
     * 获取该RecurrenceRule规则的截至时间，如果until中有时间，则使用until时间，如果没有，则需要根据rule中的重复频率从end算出一个时间
     */
    public static long getUntilMillis(RecurrenceRule r, Calendar end) {
        // A null rule returns -1 as a sentinel instead of a time.
        if (r == null) {
            return -1;
        }
        Calendar cal = Calendar.getInstance();
        try {
            Time until = new Time();
            until.parse(r.until);
            // toMillis(true) lets Time work out daylight saving itself instead of using its isDst
            // field.
            long ms = until.toMillis(true);
            return ms;
        } catch (Exception e) {
            // until为空或格式错误时，根据频率推算截至时间
            cal.setTimeInMillis(end.getTimeInMillis());
            switch (r.freq) {
                case RecurrenceRule.DAILY:
                    cal.add(Calendar.DAY_OF_YEAR, 7);
                    break;
                case RecurrenceRule.WEEKLY:
                    // Calendar clamps month overflow: a 31st plus one month lands on the last day
                    // of a shorter month.
                    cal.add(Calendar.MONTH, 1);
                    break;
                case RecurrenceRule.MONTHLY:
                    cal.add(Calendar.MONTH, 3);
                    break;
                case RecurrenceRule.YEARLY:
                    cal.add(Calendar.YEAR, 3);
                    break;
                default:
                    break;
            }
            return cal.getTimeInMillis();
        }
    }

}
