/*
 * Stands in for the app server's time analysis (GET /timenlp/analysis/time): reads the date, time,
 * period of day and repetition out of a Chinese or English phrase and leaves the rest as the title.
 */
package com.velberia.stubserver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One analysis of one phrase. Use {@link #analyze(String, long, TimeZone)}; the fields then hold
 * what the phrase said. {@link #startTime}/{@link #endTime} are "yyyy-MM-dd HH:mm:ss" in the given
 * zone (null when the phrase names no date or time), {@link #content} the phrase without its time
 * words, {@link #freq} one of daily, weekly, monthly, yearly, workday (or null).
 */
public class TimeAnalyzer {
    public String startTime;
    public String endTime;
    public boolean allDay;
    public String freq;
    public int interval = 1;
    public String repeat;
    public String content;
    public String oraContent;

    private static final String N = "[0-9零〇一二两三四五六七八九十]+";
    private static final String WD = "[一二三四五六日天1-7]";
    private static final String EN_WD = "(monday|tuesday|wednesday|thursday|friday|saturday|sunday|mon|tue|tues|wed|thu|thur|thurs|fri|sat|sun)";
    private static final String EN_MONTH = "(january|february|march|april|may|june|july|august|september|october|november|december|jan|feb|mar|apr|jun|jul|aug|sep|sept|oct|nov|dec)";

    private static final Pattern CN_REPEAT = Pattern.compile("每(?:隔)?(" + N + ")?个?(天|日|周|星期|礼拜|月|年)(" + WD + ")?|(?:每个)?工作日");
    private static final Pattern EN_REPEAT = Pattern.compile("\\b(?:every (other |\\d+ )?(days?|weeks?|months?|years?|weekdays?|" + EN_WD + ")|daily|weekly|monthly|yearly|annually|on weekdays)\\b");
    private static final Pattern CN_FULL_DATE = Pattern.compile("(?:(" + N + ")年)?(" + N + ")月(" + N + ")[日号]?");
    private static final Pattern ISO_DATE = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})");
    private static final Pattern SLASH_DATE = Pattern.compile("\\b(\\d{1,2})/(\\d{1,2})\\b");
    private static final Pattern CN_DAY_OF_MONTH = Pattern.compile("(" + N + ")[号]");
    private static final Pattern EN_MONTH_DAY = Pattern.compile("\\b(?:on )?" + EN_MONTH + "\\.? (\\d{1,2})(?:st|nd|rd|th)?\\b");
    private static final Pattern EN_DAY_MONTH = Pattern.compile("\\b(?:on )?(?:the )?(\\d{1,2})(?:st|nd|rd|th)? (?:of )?" + EN_MONTH + "\\b");
    private static final Pattern CN_REL = Pattern.compile("大后天|后天|明天|明日|明早|明晚|今天|今日|今早|今晚|昨天|前天");
    private static final Pattern EN_REL = Pattern.compile("\\b(?:the day after tomorrow|tomorrow|today|tonight|yesterday)\\b");
    private static final Pattern CN_WEEKDAY = Pattern.compile("(下下|下|这|本|上)?个?(?:周|星期|礼拜)(" + WD + ")");
    private static final Pattern EN_WEEKDAY = Pattern.compile("\\b(?:on )?(next |this )?" + EN_WD + "\\b");
    private static final Pattern CN_TIME = Pattern.compile("(?:(凌晨|早上|早晨|上午|中午|下午|傍晚|晚上|夜里|夜晚)?(" + N + ")(?:点|时)(半|一刻|三刻|(" + N + ")分?)?|(\\d{1,2})[:：](\\d{2}))");
    private static final Pattern EN_TIME = Pattern.compile("\\b(?:at |from )?(\\d{1,2})(?::(\\d{2}))? ?(am|pm|a\\.m\\.|p\\.m\\.|o'clock)|\\b(?:at |from )?(\\d{1,2}):(\\d{2})\\b|\\bat (\\d{1,2})\\b");
    private static final Pattern CN_PERIOD = Pattern.compile("凌晨|早上|早晨|上午|中午|下午|傍晚|晚上|夜里|夜晚");
    private static final Pattern EN_PERIOD = Pattern.compile("\\b(?:in the )?(morning|afternoon|evening|night|noon|midnight)\\b");
    private static final Pattern ALL_DAY = Pattern.compile("全天|整天|一整天|\\ball day\\b");
    private static final Pattern RANGE_SEP = Pattern.compile("^\\s*(到|至|-|~|～|to|until|till)\\s*");
    private static final String[] LEADS = {"提醒我", "帮我", "记得", "remind me to ", "remind me ", "please "};

    private final StringBuilder rest = new StringBuilder();

    /**
     * Reads the phrase relative to now (milliseconds) in the zone.
     */
    public static TimeAnalyzer analyze(String text, long now, TimeZone zone) {
        TimeAnalyzer a = new TimeAnalyzer();
        a.run(text == null ? "" : text, now, zone);
        return a;
    }

    private void run(String text, long now, TimeZone zone) {
        oraContent = text;
        rest.append(text);
        Calendar today = Calendar.getInstance(zone, Locale.US);
        today.setTimeInMillis(now);
        clearTime(today);

        Calendar date = null;
        int weeklyDay = -1;
        // repetition
        Matcher m = CN_REPEAT.matcher(rest.toString());
        if (m.find()) {
            repeat = m.group();
            if (repeat.contains("工作日")) {
                freq = "workday";
            } else {
                if (m.group(1) != null) {
                    interval = Math.max(1, cnNumber(m.group(1)));
                }
                String unit = m.group(2);
                freq = "天".equals(unit) || "日".equals(unit) ? "daily" : "月".equals(unit) ? "monthly"
                        : "年".equals(unit) ? "yearly" : "weekly";
                if (m.group(3) != null) {
                    weeklyDay = cnWeekday(m.group(3));
                    freq = "weekly";
                }
            }
            cut(m);
        } else {
            m = EN_REPEAT.matcher(lower());
            if (m.find()) {
                repeat = m.group();
                String word = m.group();
                if (word.contains("weekday")) {
                    freq = "workday";
                } else if (word.equals("daily") || (m.group(2) != null && m.group(2).startsWith("day"))) {
                    freq = "daily";
                } else if (word.contains("month")) {
                    freq = "monthly";
                } else if (word.contains("year") || word.contains("annual")) {
                    freq = "yearly";
                } else {
                    freq = "weekly";
                }
                if (m.group(3) != null) {
                    weeklyDay = enWeekday(m.group(3));
                    freq = "weekly";
                }
                if (m.group(1) != null) {
                    interval = "other ".equals(m.group(1)) ? 2 : Integer.parseInt(m.group(1).trim());
                }
                cut(m);
            }
        }

        // dates
        if ((m = find(ISO_DATE, false)) != null) {
            date = dateOf(today, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            cut(m);
        } else if ((m = find(CN_FULL_DATE, false)) != null) {
            int year = m.group(1) != null ? cnNumber(m.group(1)) : -1;
            date = dateOf(today, year, cnNumber(m.group(2)), cnNumber(m.group(3)));
            cut(m);
        } else if ((m = find(EN_MONTH_DAY, true)) != null) {
            date = dateOf(today, -1, enMonth(m.group(1)), Integer.parseInt(m.group(2)));
            cut(m);
        } else if ((m = find(EN_DAY_MONTH, true)) != null) {
            date = dateOf(today, -1, enMonth(m.group(2)), Integer.parseInt(m.group(1)));
            cut(m);
        } else if ((m = find(SLASH_DATE, false)) != null) {
            date = dateOf(today, -1, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            cut(m);
        }
        String period = null;
        if (date == null && (m = find(CN_REL, false)) != null) {
            String w = m.group();
            int add = w.startsWith("大后") ? 3 : w.startsWith("后") ? 2 : w.startsWith("明") ? 1
                    : w.startsWith("昨") ? -1 : w.startsWith("前") ? -2 : 0;
            period = w.endsWith("早") ? "早上" : w.endsWith("晚") ? "晚上" : null;
            date = (Calendar) today.clone();
            date.add(Calendar.DAY_OF_MONTH, add);
            cut(m);
        } else if (date == null && (m = find(EN_REL, true)) != null) {
            String w = m.group();
            int add = w.contains("after") ? 2 : w.equals("tomorrow") ? 1 : w.equals("yesterday") ? -1 : 0;
            period = w.equals("tonight") ? "evening" : null;
            date = (Calendar) today.clone();
            date.add(Calendar.DAY_OF_MONTH, add);
            cut(m);
        }
        if (date == null && (m = find(CN_WEEKDAY, false)) != null) {
            date = weekday(today, cnWeekday(m.group(2)), m.group(1) == null ? 0
                    : m.group(1).equals("下下") ? 2 : m.group(1).equals("下") ? 1 : m.group(1).equals("上") ? -1 : 3);
            cut(m);
        } else if (date == null && (m = find(EN_WEEKDAY, true)) != null) {
            date = weekday(today, enWeekday(m.group(2)), m.group(1) == null ? 0 : m.group(1).startsWith("next") ? 1 : 3);
            cut(m);
        }
        if (date == null && weeklyDay > 0) {
            date = weekday(today, weeklyDay, 0);
        }
        if (date == null && "monthly".equals(freq) && (m = find(CN_DAY_OF_MONTH, false)) != null) {
            date = dateOf(today, -1, today.get(Calendar.MONTH) + 1, cnNumber(m.group(1)));
            cut(m);
        }

        // times of day
        int[] start = readTime(period);
        int[] end = null;
        if (start != null) {
            Matcher sep = RANGE_SEP.matcher(rest.substring(lastCut));
            if (sep.find()) {
                int at = lastCut + sep.end();
                String saved = rest.toString();
                blank(lastCut, at);
                end = readTimeAt(at, start[2] == 1 ? "下午" : null);
                if (end == null) {
                    rest.setLength(0);
                    rest.append(saved);
                }
            }
        }
        if (start == null) {
            if ((m = find(CN_PERIOD, false)) != null) {
                period = m.group();
                cut(m);
            } else if ((m = find(EN_PERIOD, true)) != null) {
                period = m.group(1);
                cut(m);
            }
            if (period != null) {
                start = new int[]{periodHour(period), 0, 0, 1};
            }
        }

        if ((m = find(ALL_DAY, true)) != null) {
            cut(m);
        }
        if (date == null && start != null && start[0] < 12 && start[3] == 0) {
            // a bare hour with no date is the next such hour from now: "3点" at 10:00 is 15:00
            Calendar at = Calendar.getInstance(zone, Locale.US);
            at.setTimeInMillis(now);
            if (start[0] * 60 + start[1] <= at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)) {
                start[0] += 12;
                if (end != null && end[0] < 12) {
                    end[0] += 12;
                }
            }
        }
        if (date == null && start == null && freq == null) {
            content = clean(rest.toString());
            return;
        }
        if (date == null) {
            date = (Calendar) today.clone();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        Calendar begin = (Calendar) date.clone();
        if (start == null) {
            allDay = true;
            Calendar next = (Calendar) begin.clone();
            next.add(Calendar.DAY_OF_MONTH, 1);
            startTime = format.format(begin.getTime());
            endTime = format.format(next.getTime());
        } else {
            begin.set(Calendar.HOUR_OF_DAY, start[0]);
            begin.set(Calendar.MINUTE, start[1]);
            Calendar finish = (Calendar) date.clone();
            if (end != null) {
                finish.set(Calendar.HOUR_OF_DAY, end[0]);
                finish.set(Calendar.MINUTE, end[1]);
                if (!finish.after(begin)) {
                    finish.add(Calendar.DAY_OF_MONTH, 1);
                }
            } else {
                finish = (Calendar) begin.clone();
                finish.add(Calendar.HOUR_OF_DAY, 1);
            }
            startTime = format.format(begin.getTime());
            endTime = format.format(finish.getTime());
        }
        content = clean(rest.toString());
    }

    private int lastCut;

    /** Reads a time at the first match; returns {hour, minute, pm?1:0} or null. */
    private int[] readTime(String period) {
        Matcher cn = CN_TIME.matcher(rest.toString());
        Matcher en = EN_TIME.matcher(lower());
        boolean hasCn = cn.find();
        boolean hasEn = en.find();
        if (hasCn && (!hasEn || cn.start() <= en.start())) {
            return cnTime(cn, period);
        } else if (hasEn) {
            return enTime(en, period);
        }
        return null;
    }

    private int[] readTimeAt(int at, String period) {
        Matcher cn = CN_TIME.matcher(rest.toString());
        if (cn.find(at) && cn.start() == at) {
            return cnTime(cn, period);
        }
        Matcher en = Pattern.compile("(\\d{1,2})(?::(\\d{2}))? ?(am|pm|a\\.m\\.|p\\.m\\.|o'clock)?").matcher(lower());
        if (en.find(at) && en.start() == at && en.group(1) != null) {
            int hour = Integer.parseInt(en.group(1));
            int minute = en.group(2) != null ? Integer.parseInt(en.group(2)) : 0;
            String ampm = en.group(3);
            if (ampm != null && ampm.startsWith("p") && hour < 12) {
                hour += 12;
            } else if (ampm == null && "下午".equals(period) && hour < 12) {
                hour += 12;
            }
            cut(en);
            return new int[]{hour, minute, hour >= 12 ? 1 : 0, ampm != null || period != null ? 1 : 0};
        }
        return null;
    }

    private int[] cnTime(Matcher m, String period) {
        int hour;
        int minute = 0;
        if (m.group(5) != null) {
            hour = Integer.parseInt(m.group(5));
            minute = Integer.parseInt(m.group(6));
        } else {
            hour = cnNumber(m.group(2));
            String part = m.group(3);
            if ("半".equals(part)) {
                minute = 30;
            } else if ("一刻".equals(part)) {
                minute = 15;
            } else if ("三刻".equals(part)) {
                minute = 45;
            } else if (m.group(4) != null) {
                minute = cnNumber(m.group(4));
            }
        }
        cut(m);
        if (m.group(1) != null) {
            period = m.group(1);
        } else if (period == null) {
            // a period of day apart from the hour, e.g. "下午 3点" or "3点 下午"
            Matcher p = CN_PERIOD.matcher(rest.toString());
            if (p.find()) {
                period = p.group();
                blank(p.start(), p.end());
            }
        }
        return shift(hour, minute, period);
    }

    private int[] enTime(Matcher m, String period) {
        int hour;
        int minute = 0;
        String ampm = null;
        if (m.group(1) != null) {
            hour = Integer.parseInt(m.group(1));
            minute = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
            ampm = m.group(3);
        } else if (m.group(4) != null) {
            hour = Integer.parseInt(m.group(4));
            minute = Integer.parseInt(m.group(5));
        } else {
            hour = Integer.parseInt(m.group(6));
        }
        cut(m);
        if (period == null) {
            Matcher p = EN_PERIOD.matcher(lower());
            if (p.find()) {
                period = p.group(1);
                cut(p);
            }
        }
        if (ampm != null && ampm.startsWith("p") && hour < 12) {
            hour += 12;
        } else if (ampm != null && ampm.startsWith("a") && hour == 12) {
            hour = 0;
        } else if (ampm == null || ampm.startsWith("o")) {
            return shift(hour, minute, period);
        }
        return new int[]{hour, minute, hour >= 12 ? 1 : 0, 1};
    }

    private static int[] shift(int hour, int minute, String period) {
        if (period != null) {
            boolean afternoon = period.equals("下午") || period.equals("傍晚") || period.equals("晚上")
                    || period.equals("夜里") || period.equals("夜晚") || period.equals("afternoon")
                    || period.equals("evening") || period.equals("night");
            if (afternoon && hour < 12) {
                hour += 12;
            } else if ((period.equals("中午") || period.equals("noon")) && hour < 6) {
                hour += 12;
            }
        }
        if (hour == 12 && period != null && (period.equals("晚上") || period.equals("夜里") || period.equals("night"))) {
            hour = 24;
        }
        return new int[]{hour, minute, hour >= 12 ? 1 : 0, period != null ? 1 : 0};
    }

    private static int periodHour(String period) {
        if (period.equals("凌晨")) return 5;
        if (period.equals("早上") || period.equals("早晨") || period.equals("上午") || period.equals("morning")) return 9;
        if (period.equals("中午") || period.equals("noon")) return 12;
        if (period.equals("下午") || period.equals("afternoon")) return 14;
        if (period.equals("傍晚")) return 18;
        if (period.equals("midnight")) return 0;
        if (period.equals("夜里") || period.equals("夜晚") || period.equals("night")) return 21;
        return 19;
    }

    private Matcher find(Pattern p, boolean lowerCase) {
        Matcher m = p.matcher(lowerCase ? lower() : rest.toString());
        return m.find() ? m : null;
    }

    private String lower() {
        return rest.toString().toLowerCase(Locale.US);
    }

    /** Blanks the match out of the text; the positions of the other words stay as they were. */
    private void cut(Matcher m) {
        blank(m.start(), m.end());
        lastCut = m.end();
    }

    private void blank(int start, int end) {
        for (int i = start; i < end; i++) {
            rest.setCharAt(i, ' ');
        }
    }

    private static String clean(String s) {
        String t = s.replaceAll("\\s+", " ").trim();
        for (String lead : LEADS) {
            if (t.toLowerCase(Locale.US).startsWith(lead)) {
                t = t.substring(lead.length()).trim();
            }
        }
        t = t.replaceAll("^(的|在|于|,|，|、|on |at |in |by )+", "").trim();
        t = t.replaceAll("( on| at| in| by| from| to|的|在|,|，|、)+$", "").trim();
        t = t.replaceAll("^[,，、\\s]+|[,，、\\s]+$", "");
        return t;
    }

    private static void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static Calendar dateOf(Calendar today, int year, int month, int day) {
        Calendar c = (Calendar) today.clone();
        c.set(Calendar.YEAR, year > 0 ? year : today.get(Calendar.YEAR));
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        if (year <= 0 && c.before(today)) {
            c.add(Calendar.YEAR, 1);
        }
        return c;
    }

    /**
     * week 0: the next such day from today on; 1: that day of next week; 2: the week after; -1:
     * last week; 3: this week (Monday-based).
     */
    private static Calendar weekday(Calendar today, int calendarDay, int week) {
        Calendar c = (Calendar) today.clone();
        if (week == 0) {
            while (c.get(Calendar.DAY_OF_WEEK) != calendarDay) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            return c;
        }
        int fromMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -fromMonday);
        c.add(Calendar.DAY_OF_MONTH, (calendarDay + 5) % 7);
        if (week != 3) {
            c.add(Calendar.DAY_OF_MONTH, 7 * week);
        }
        return c;
    }

    static int cnNumber(String s) {
        if (s.matches("\\d+")) {
            return Integer.parseInt(s);
        }
        String digits = "零一二三四五六七八九";
        int value = 0;
        int current = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '十') {
                value += (current == 0 ? 1 : current) * 10;
                current = 0;
            } else if (ch == '两') {
                current = 2;
            } else if (ch == '〇') {
                current = 0;
            } else {
                int d = digits.indexOf(ch);
                current = d >= 0 ? current * 10 + d : current;
            }
        }
        return value + current;
    }

    private static int cnWeekday(String s) {
        int i = "日一二三四五六".indexOf(s);
        if ("天".equals(s) || "7".equals(s)) {
            return Calendar.SUNDAY;
        }
        if (i < 0) {
            i = Integer.parseInt(s);
        }
        return i + 1;
    }

    private static int enWeekday(String s) {
        String[] names = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        for (int i = 0; i < names.length; i++) {
            if (s.startsWith(names[i])) {
                return i + 1;
            }
        }
        return Calendar.MONDAY;
    }

    private static int enMonth(String s) {
        String[] names = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
        for (int i = 0; i < names.length; i++) {
            if (s.startsWith(names[i])) {
                return i + 1;
            }
        }
        return 1;
    }
}
