/*
 * Draws one month page as a seven-by-six day grid under a row of weekday names, and turns taps and
 * vertical flings into date selection, navigation requests and listener callbacks. setDate derives
 * baseJulianDay, the Julian day of the first cell, from the selected date and the configured week
 * start; every cell index is an offset from it. Events loaded by EventLoader into events are laid
 * out by computeEventRelations into per-row copies with pixel bounds from MonthMetrics, and onDraw
 * paints the header, cells, grid lines and those copies. Lunar text comes from LunarInfoLoader's
 * static cache, filled while the view is attached, and work/rest days and festivals come from a
 * per-year DayInfo map. MonthMetrics must be sized (onSizeChanged or onDraw) before any of its
 * position math runs, since its cell sizes start at zero.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.android.calendar.state.CalendarLayoutCache;
import com.velberia.calendar.R;
import com.velberia.calendar.utils.Lunar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * One month page: a row of weekday names, then six weeks of seven days from the configured
 * week start, with week numbers, lunar dates, festivals and work/rest days (day info) and the
 * month's events laid out per week row.
 */
public class CalendarMonthView extends View implements MonthViewDelegate, GestureDetector.OnGestureListener {

    private static final int ROWS = 6;
    private static final int COLUMNS = 7;
    /**
     * Forty-two cells always hold a whole month: the first day sits at most six cells in, and 6 +
     * 31 = 37 ≤ 42.
     */
    private static final int CELLS = ROWS * COLUMNS;

    public interface CalendarViewListener {
        /** A day of the month was tapped; days is the day's midnight in millis. */
        void onDateSelected(CalendarMonthView monthView, long days);

        void onSwipeDown();

        void onSwipeUp();
    }

    /**
     * Geometry of the grid, shared with the drag overlay and the layout cache. Cell rectangles
     * leave out the week number column; x positions given to getCellIndexAt include it.
     */
    public static class MonthMetrics {
        /**
         * Static, so they are shared by every MonthMetrics; each CalendarMonthView constructor
         * overwrites them from resources.
         */
        public static float roundRadiusX;
        public static float roundRadiusY;
        public static int weekColumnWidth;
        public static int dayHeaderHeight;
        public static float borderWidth;

        private int cellWidth;
        private int cellHeight;
        private boolean showWeekNumbers;
        private final TextPaint headerTextPaint;

        MonthMetrics(TextPaint headerTextPaint) {
            this.headerTextPaint = headerTextPaint;
        }

        /**
         * Integer division drops the remainder to the right and bottom; e.g. width 720, height
         * 900, week column 60 and header 60 give cells of 660 / 7 = 94 by 840 / 6 = 140 pixels.
         * The floor of 1 keeps the divisions in getRowAt and getCellIndexAt away from zero.
         */
        void setSize(int width, int height, boolean showWeekNumbers) {
            this.showWeekNumbers = showWeekNumbers;
            int gridWidth = width - (showWeekNumbers ? weekColumnWidth : 0);
            cellWidth = Math.max(1, gridWidth / COLUMNS);
            cellHeight = Math.max(1, (height - dayHeaderHeight) / ROWS);
        }

        public int getRowAt(int y) {
            // Relies on setSize having run; a y above the header gives a row of zero or below,
            // which the clamp turns into row 0.
            int row = (y - dayHeaderHeight) / cellHeight;
            return Math.max(0, Math.min(ROWS - 1, row));
        }

        public int getCellIndexAt(int x, int y) {
            // With the sizes above and week numbers shown, a touch at (250, 400) gives gridX 190,
            // column 2 and row (400 - 60) / 140 = 2, hence index 16.
            int gridX = x - (showWeekNumbers ? weekColumnWidth : 0);
            int column = Math.max(0, Math.min(COLUMNS - 1, gridX / cellWidth));
            return getRowAt(y) * COLUMNS + column;
        }

        public Rect getCellRect(int index) {
            int row = index / COLUMNS;
            int column = index % COLUMNS;
            // Left is grid-relative, starting at 0; callers that draw add getGridLeft themselves.
            int left = column * cellWidth;
            int top = dayHeaderHeight + row * cellHeight;
            return new Rect(left, top, left + cellWidth, top + cellHeight);
        }

        public TextPaint getHeaderTextPaint() {
            return headerTextPaint;
        }

        int getCellWidth() {
            return cellWidth;
        }

        int getCellHeight() {
            return cellHeight;
        }

        int getGridLeft() {
            return showWeekNumbers ? weekColumnWidth : 0;
        }
    }

    private final CalendarController controller;
    private CalendarViewListener listener;
    private final GestureDetector gestureDetector;
    private final MonthMetrics metrics;

    private final Time selectedDate = new Time();
    private final Time baseCellDate = new Time();
    /**
     * Julian day of cell 0; cell i is day baseJulianDay + i.
     */
    private int baseJulianDay;
    /**
     * Recomputed on every draw, so the today mark moves past midnight on the next redraw.
     */
    private int todayJulianDay;
    private int weekStart;
    private boolean showLunar;
    private boolean showWeekNumbers;

    /**
     * Events as loaded for all 42 cells; eventArray holds the laid-out per-row copies.
     */
    private final ArrayList<EventItem> events = new ArrayList<EventItem>();
    private final ArrayList<ArrayList<EventItem>> eventArray = new ArrayList<ArrayList<EventItem>>();
    /**
     * Per cell, the number of events that found no free lane and were not drawn.
     */
    private final int[] hiddenCounts = new int[CELLS];
    /**
     * Number of loaded events that touch at least one day of the selected month.
     */
    private int eventTotals;
    private EventItem pickedEvent;
    /**
     * Keyed by each day's local midnight in millis and loaded for the single year in dayInfoYear.
     */
    private Map<Long, DayInfo> dayInfos;
    private int dayInfoYear;

    private EventLoader eventLoader;
    private LunarInfoLoader lunarLoader;

    private final TextPaint headerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint datePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final RectF tempRect = new RectF();
    private final String[] weekdayNames;

    private final int eventTop;
    private final int eventHeight;
    private final int eventGap;
    private final int cellPadding;
    private final int normalTextColor;
    private final int otherMonthTextColor;
    private final int todayColor;
    private final int selectedColor;
    private final int festivalColor;
    private final int lunarColor;
    private final int workColor;
    private final int restColor;
    private final int gridLineColor;
    private final String workText;
    private final String restText;
    private final int swipeVelocity;

    /**
     * Handed to the lunar loader, which runs it once lunar data is in its cache.
     */
    private final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Handed to the event loader; the layout must be redone before drawing because events has
     * changed.
     */
    private final Runnable eventsLoadedTask = new Runnable() {
        @Override
        public void run() {
            computeEventRelations();
            invalidate();
        }
    };

    public CalendarMonthView(Context context, Time time, CalendarController controller) {
        super(context);
        this.controller = controller;
        Resources res = context.getResources();
        // These static metrics are written before any MonthMetrics exists, so a new page resets
        // them for all pages.
        MonthMetrics.roundRadiusX = res.getDimension(R.dimen.ui_2_dp);
        MonthMetrics.roundRadiusY = res.getDimension(R.dimen.ui_2_dp);
        MonthMetrics.weekColumnWidth = res.getDimensionPixelSize(R.dimen.month_view_week_column_width);
        MonthMetrics.dayHeaderHeight = res.getDimensionPixelSize(R.dimen.month_view_day_header_height);
        MonthMetrics.borderWidth = res.getDimension(R.dimen.calendar_common_border_width);
        eventTop = res.getDimensionPixelSize(R.dimen.calendar_month_event_top);
        eventHeight = res.getDimensionPixelSize(R.dimen.ui_15_dp);
        eventGap = res.getDimensionPixelSize(R.dimen.ui_2_dp);
        cellPadding = res.getDimensionPixelSize(R.dimen.ui_4_dp);
        normalTextColor = res.getColor(R.color.month_day_text_color);
        otherMonthTextColor = res.getColor(R.color.month_other_month_text_color);
        todayColor = res.getColor(R.color.month_today_color);
        selectedColor = res.getColor(R.color.month_shade_color);
        festivalColor = res.getColor(R.color.month_festival_text_color);
        lunarColor = res.getColor(R.color.month_lunar_text_color);
        workColor = res.getColor(R.color.month_work_day_color);
        restColor = res.getColor(R.color.month_rest_day_color);
        gridLineColor = res.getColor(R.color.month_grid_line_color);
        workText = res.getString(R.string.month_work_day);
        restText = res.getString(R.string.month_rest_day);
        weekdayNames = res.getStringArray(R.array.month_weekday_names);

        headerPaint.setTextSize(res.getDimension(R.dimen.month_view_header_text_size));
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setColor(otherMonthTextColor);
        datePaint.setTextSize(res.getDimension(R.dimen.month_view_date_text_size));
        datePaint.setTextAlign(Paint.Align.CENTER);
        smallPaint.setTextSize(res.getDimension(R.dimen.month_view_lunar_text_size));
        smallPaint.setTextAlign(Paint.Align.CENTER);
        eventTextPaint.setTextSize(res.getDimension(R.dimen.month_view_event_text_size));
        eventTextPaint.setColor(res.getColor(R.color.white));
        linePaint.setColor(gridLineColor);
        linePaint.setStrokeWidth(MonthMetrics.borderWidth);
        swipeVelocity = res.getDimensionPixelSize(R.dimen.month_view_swipe_velocity);

        metrics = new MonthMetrics(headerPaint);
        gestureDetector = new GestureDetector(context, this);
        // Six row lists must exist before layout, since computeEventRelations fetches them by row
        // index.
        for (int i = 0; i < ROWS; i++) {
            eventArray.add(new ArrayList<EventItem>());
        }
        // Settings go first because setDate's first-cell offset depends on weekStart.
        readSettings();
        setDate(time);
    }

    private void readSettings() {
        CalendarApplication app = CalendarApplication.getInstance();
        Object start = app.getSetting("weekStart");
        // A missing or non-Integer setting falls back to 0; the flags are false unless the setting
        // is Boolean.TRUE.
        weekStart = start instanceof Integer ? (Integer) start : 0;
        showLunar = Boolean.TRUE.equals(app.getSetting("showLunar"));
        showWeekNumbers = Boolean.TRUE.equals(app.getSetting("showWeekOfYear"));
    }

    @Override
    public void setCalendarViewListener(CalendarViewListener listener) {
        this.listener = listener;
    }

    @Override
    public Time getSelectedDate() {
        // A copy, so callers cannot move the page's selection without going through setDate.
        return new Time(selectedDate);
    }

    @Override
    public void setDate(Time time) {
        // Compared before selectedDate is overwritten; afterwards the old month is gone.
        boolean monthChanged = selectedDate.year != time.year || selectedDate.month != time.month;
        int previousBaseJulianDay = baseJulianDay;
        selectedDate.set(time);
        selectedDate.normalize(true);
        Time first = new Time(selectedDate);
        first.monthDay = 1;
        first.hour = 0;
        first.minute = 0;
        first.second = 0;
        first.normalize(true);
        // Step back to the configured first day of the week (0 Sunday, 1 Monday).
        int offset = (first.weekDay - weekStart + COLUMNS) % COLUMNS;
        // E.g. a month starting on a Wednesday (weekDay 3) steps back (3 - 1 + 7) % 7 = 2 days to
        // Monday when weekStart is 1, or 3 days to Sunday when it is 0.
        baseCellDate.set(first);
        baseCellDate.monthDay -= offset;
        baseCellDate.normalize(true);
        baseJulianDay = Time.getJulianDay(baseCellDate.toMillis(true), baseCellDate.gmtoff);
        // Selecting another day within the same month keeps the loaded events and only redraws;
        // lunar data is requested only while the view is attached, as the loader exists only then.
        if (monthChanged || baseJulianDay != previousBaseJulianDay) {
            clearEvents();
            loadDayInfo();
            if (lunarLoader != null) {
                lunarLoader.loadLunarInBackground(baseJulianDay, CELLS, redrawTask);
            }
        }
        invalidate();
    }

    @Override
    public Time getBaseCellDate() {
        return baseCellDate;
    }

    @Override
    public MonthMetrics getHelper() {
        return metrics;
    }

    @Override
    public ArrayList<ArrayList<EventItem>> getEventArray() {
        return eventArray;
    }

    @Override
    public int getEventTotals() {
        return eventTotals;
    }

    @Override
    public void notifyChanged() {
        reloadEvents();
    }

    @Override
    public void reloadEvents() {
        int previousWeekStart = weekStart;
        // Also picks up changed lunar and week-number flags, which take effect on the next draw
        // when onDraw resizes the metrics.
        readSettings();
        if (weekStart != previousWeekStart) {
            // The first cell moves with the first day of the week.
            setDate(new Time(selectedDate));
        }
        if (eventLoader == null) {
            eventLoader = new EventLoader(getContext());
        }
        eventLoader.startLoading();
        // Loads into the shared events list for all 42 cells starting at baseJulianDay;
        // eventsLoadedTask then lays them out.
        eventLoader.loadEvents(CELLS, events, baseJulianDay, eventsLoadedTask, null);
    }

    @Override
    public void clearEvents() {
        // pickedEvent is dropped as well, since it may belong to the events just removed.
        events.clear();
        for (ArrayList<EventItem> row : eventArray) {
            row.clear();
        }
        eventTotals = 0;
        pickedEvent = null;
        invalidate();
    }

    @Override
    public void redraw() {
        computeEventRelations();
        invalidate();
    }

    /**
     * Marks the event the user is touching in the drag overlay; null clears the mark.
     */
    @Override
    public void addEvent(EventItem event) {
        pickedEvent = event;
        invalidate();
    }

    private void loadDayInfo() {
        // The year is taken from cell 21 rather than cell 0, so a January page that starts in late
        // December still loads the January year.
        Time middle = new Time(baseCellDate);
        middle.monthDay += CELLS / 2;
        middle.normalize(true);
        // The year map is reloaded only when that year differs from the one held.
        if (dayInfos == null || dayInfoYear != middle.year) {
            dayInfoYear = middle.year;
            dayInfos = WorkStateCache.getInstance(getContext()).loadYear(dayInfoYear);
        }
    }

    private DayInfo getDayInfo(int julianDay) {
        if (dayInfos == null) {
            return null;
        }
        // The map is keyed by local midnight millis, so the Julian day is turned back into that
        // instant.
        Time time = new Time();
        time.setJulianDay(julianDay);
        return dayInfos.get(time.toMillis(false));
    }

    /**
     * Lays the loaded events out per week row: each event takes the lowest lane free on all the
     * days it covers in the row; multi-day events go first. Events beyond the lanes a cell has
     * room for are counted per cell.
     */
    public void computeEventRelations() {
        for (ArrayList<EventItem> row : eventArray) {
            row.clear();
        }
        // Both outputs are rebuilt from scratch, so repeated calls do not stack up.
        java.util.Arrays.fill(hiddenCounts, 0);
        ArrayList<EventItem> sorted = new ArrayList<EventItem>(events);
        // Order: longer span first, then all-day before timed, then earlier start; long bars thus
        // claim the low lanes before single days fill them.
        Collections.sort(sorted, new Comparator<EventItem>() {
            @Override
            public int compare(EventItem a, EventItem b) {
                int spanA = a.endDay - a.startDay;
                int spanB = b.endDay - b.startDay;
                if (spanA != spanB) {
                    return spanB - spanA;
                }
                if (a.allDay != b.allDay) {
                    return a.allDay ? -1 : 1;
                }
                return a.startMillis < b.startMillis ? -1 : (a.startMillis == b.startMillis ? 0 : 1);
            }
        });
        int cellWidth = metrics.getCellWidth();
        int cellHeight = metrics.getCellHeight();
        // E.g. cell height 140, eventTop 40, bar 15 and gap 2 give (140 - 40) / 17 = 5 lanes; at
        // least one lane always exists even in tiny cells.
        int lanes = Math.max(1, (cellHeight - eventTop) / (eventHeight + eventGap));
        int gridLeft = metrics.getGridLeft();
        int monthEvents = 0;
        for (int row = 0; row < ROWS; row++) {
            int rowStart = baseJulianDay + row * COLUMNS;
            int rowEnd = rowStart + COLUMNS - 1;
            // Lanes are tracked per row, so an event crossing a week boundary may take a different
            // lane in each row.
            boolean[][] taken = new boolean[lanes][COLUMNS];
            int rowTop = MonthMetrics.dayHeaderHeight + row * cellHeight;
            for (EventItem event : sorted) {
                int endDay = lastDay(event);
                // Skips events that end before this row or start after it.
                if (endDay < rowStart || event.startDay > rowEnd) {
                    continue;
                }
                // An event spanning rows is clipped to the row; e.g. days 3 to 12 from
                // baseJulianDay give columns 3 to 6 in row 0 and 0 to 5 in row 1.
                int startColumn = Math.max(event.startDay, rowStart) - rowStart;
                int endColumn = Math.min(endDay, rowEnd) - rowStart;
                int lane = findLane(taken, startColumn, endColumn);
                if (lane < 0) {
                    // Each day the event covers in this row counts it once for that cell's "+n"
                    // label.
                    for (int c = startColumn; c <= endColumn; c++) {
                        hiddenCounts[row * COLUMNS + c]++;
                    }
                    continue;
                }
                for (int c = startColumn; c <= endColumn; c++) {
                    taken[lane][c] = true;
                }
                // A copy per row, so one multi-week event yields one bar per row, each with its
                // own bounds.
                EventItem item = event.copy();
                item.column = lane;
                item.maxColumns = lanes;
                // Bars are inset by the border width on both sides, from the left edge of the
                // start column to the right edge of the end column.
                item.left = gridLeft + startColumn * cellWidth + MonthMetrics.borderWidth;
                item.right = gridLeft + (endColumn + 1) * cellWidth - MonthMetrics.borderWidth;
                item.top = rowTop + eventTop + lane * (eventHeight + eventGap);
                item.bottom = item.top + eventHeight;
                // x and y hold the row's top and bottom, not a horizontal position.
                item.x = rowTop;
                item.y = rowTop + cellHeight;
                eventArray.get(row).add(item);
            }
        }
        int monthStart = getMonthStartIndex();
        int monthEnd = getMonthEndIndex();
        // Counted over events rather than the laid-out copies, so each event counts once however
        // many rows or hidden cells it has.
        for (EventItem event : events) {
            int start = event.startDay - baseJulianDay;
            int end = lastDay(event) - baseJulianDay;
            if (end >= monthStart && start <= monthEnd) {
                monthEvents++;
            }
        }
        eventTotals = monthEvents;
    }

    /**
     * The last day an event covers; an event ending exactly at midnight does not cover the day
     * it ends on.
     */
    private static int lastDay(EventItem event) {
        // E.g. a timed event from day 100 to 00:00 on day 101 covers only day 100; an all-day
        // event keeps its endDay unchanged.
        if (event.endDay > event.startDay && !event.allDay && event.endMinute == 0) {
            return event.endDay - 1;
        }
        return event.endDay;
    }

    private static int findLane(boolean[][] taken, int startColumn, int endColumn) {
        // First fit: the lowest lane free on every column from startColumn to endColumn; -1 when
        // none is.
        for (int lane = 0; lane < taken.length; lane++) {
            boolean free = true;
            for (int c = startColumn; c <= endColumn && free; c++) {
                free = !taken[lane][c];
            }
            if (free) {
                return lane;
            }
        }
        return -1;
    }

    private int getMonthStartIndex() {
        Time first = new Time(selectedDate);
        first.monthDay = 1;
        first.normalize(true);
        // E.g. a month starting on a Wednesday with a Monday week start gives 2.
        return Time.getJulianDay(first.toMillis(true), first.gmtoff) - baseJulianDay;
    }

    private int getMonthEndIndex() {
        // Index of the month's last day; a 30-day month starting at index 2 ends at 31.
        return getMonthStartIndex() + selectedDate.getActualMaximum(Time.MONTH_DAY) - 1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The event bounds are stored in pixels, so they must be recomputed for the new size.
        metrics.setSize(w, h, showWeekNumbers);
        computeEventRelations();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loader and its thread live only while attached; setDate checks for null before using
        // it.
        lunarLoader = new LunarInfoLoader(getContext());
        lunarLoader.startBackgroundThread();
        lunarLoader.loadLunarInBackground(baseJulianDay, CELLS, redrawTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops background work so no task runs for a detached view.
        if (lunarLoader != null) {
            lunarLoader.stopBackgroundThread();
            lunarLoader = null;
        }
        if (eventLoader != null) {
            eventLoader.stopLoading();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sized on every draw as well, so a changed week-number setting takes effect without a
        // size change.
        metrics.setSize(getWidth(), getHeight(), showWeekNumbers);
        Time now = new Time();
        now.setToNow();
        todayJulianDay = Time.getJulianDay(now.toMillis(false), now.gmtoff);
        // The page on screen (whose metrics the cache holds) gives the cells a drop may land on.
        if (CalendarLayoutCache.getInstance().getProvider() == metrics) {
            CalendarLayoutCache.getInstance().setStartIndex(getMonthStartIndex());
            CalendarLayoutCache.getInstance().setEndIndex(getMonthEndIndex());
        }
        // Cells go before the grid lines and events last, so bars are painted over the lines and
        // cell text.
        drawHeader(canvas);
        for (int i = 0; i < CELLS; i++) {
            drawCell(canvas, i);
        }
        drawGrid(canvas);
        for (ArrayList<EventItem> row : eventArray) {
            for (EventItem item : row) {
                drawEvent(canvas, item);
            }
        }
    }

    private void drawHeader(Canvas canvas) {
        int gridLeft = metrics.getGridLeft();
        int cellWidth = metrics.getCellWidth();
        // Places the text roughly mid-height in the header row.
        float baseline = (MonthMetrics.dayHeaderHeight + headerPaint.getTextSize()) / 2f;
        for (int c = 0; c < COLUMNS; c++) {
            // The name index is shifted by weekStart, so column 0 uses the weekStart-th entry of
            // the array.
            canvas.drawText(weekdayNames[(c + weekStart) % COLUMNS], gridLeft + c * cellWidth + cellWidth / 2f,
                    baseline, headerPaint);
        }
        if (showWeekNumbers) {
            // Week numbers follow the first-week rule of at least four days, with weeks starting
            // Monday or Sunday to match the grid; each row's number is taken from its first cell.
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(weekStart == 1 ? Calendar.MONDAY : Calendar.SUNDAY);
            calendar.setMinimalDaysInFirstWeek(4);
            for (int row = 0; row < ROWS; row++) {
                Time day = new Time();
                day.setJulianDay(baseJulianDay + row * COLUMNS);
                calendar.setTimeInMillis(day.toMillis(true));
                Rect rect = metrics.getCellRect(row * COLUMNS);
                canvas.drawText(String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR)),
                        MonthMetrics.weekColumnWidth / 2f, rect.top + headerPaint.getTextSize() + cellPadding,
                        headerPaint);
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        int gridLeft = metrics.getGridLeft();
        int cellHeight = metrics.getCellHeight();
        // Draws ROWS + 1 horizontal lines, from the bottom of the header to the bottom of the
        // grid, across the width right of the week column.
        for (int row = 0; row <= ROWS; row++) {
            float y = MonthMetrics.dayHeaderHeight + row * cellHeight;
            canvas.drawLine(gridLeft, y, getWidth(), y, linePaint);
        }
    }

    private void drawCell(Canvas canvas, int index) {
        Rect rect = metrics.getCellRect(index);
        // getCellRect is grid-relative, so it is shifted past the week number column when that is
        // shown.
        rect.offset(metrics.getGridLeft(), 0);
        int julianDay = baseJulianDay + index;
        Time day = new Time();
        day.setJulianDay(julianDay);
        // Only the month is compared, which is enough because the 42 cells never reach the same
        // month of another year.
        boolean inMonth = day.month == selectedDate.month;
        boolean selected = inMonth && day.monthDay == selectedDate.monthDay;
        float centerX = rect.exactCenterX();
        float dateBaseline = rect.top + cellPadding + datePaint.getTextSize();
        if (selected) {
            fillPaint.setColor(selectedColor);
            canvas.drawRect(rect, fillPaint);
        }
        // Today gets a filled circle behind the number, and the number turns white to stand out on
        // it.
        if (julianDay == todayJulianDay) {
            fillPaint.setColor(todayColor);
            canvas.drawCircle(centerX, dateBaseline - datePaint.getTextSize() / 3f, datePaint.getTextSize() * 0.8f,
                    fillPaint);
            datePaint.setColor(getResources().getColor(R.color.white));
        } else {
            datePaint.setColor(inMonth ? normalTextColor : otherMonthTextColor);
        }
        canvas.drawText(String.valueOf(day.monthDay), centerX, dateBaseline, datePaint);

        DayInfo info = getDayInfo(julianDay);
        // Without day info the default state applies, which draws no work or rest marker.
        int workState = info == null ? DayInfo.WORK_STATE_WORK_DEFAULT : info.getWorkState();
        if (workState == DayInfo.WORK_STATE_WORK_DAY || workState == DayInfo.WORK_STATE_REST_DAY) {
            smallPaint.setColor(workState == DayInfo.WORK_STATE_WORK_DAY ? workColor : restColor);
            canvas.drawText(workState == DayInfo.WORK_STATE_WORK_DAY ? workText : restText,
                    rect.right - smallPaint.getTextSize(), rect.top + cellPadding + smallPaint.getTextSize(), smallPaint);
        }
        String festival = info == null ? null : info.getFestival();
        Lunar lunar = LunarInfoLoader.sLunarCache.get(julianDay);
        String lunarText = null;
        boolean festivalDay = false;
        // A festival from day info takes precedence over the lunar text, and it shows even when
        // lunar display is off.
        if (!TextUtils.isEmpty(festival)) {
            lunarText = festival;
            festivalDay = true;
        } else if (showLunar && lunar != null) {
            lunarText = lunar.getDisplayLunarString();
            festivalDay = lunar.isFestival();
        }
        if (lunarText != null) {
            smallPaint.setColor(festivalDay ? festivalColor : lunarColor);
            canvas.drawText(lunarText, centerX, dateBaseline + smallPaint.getTextSize() + eventGap, smallPaint);
        }
        // Shows how many events did not fit in this cell, e.g. "+2".
        if (hiddenCounts[index] > 0) {
            smallPaint.setColor(lunarColor);
            canvas.drawText("+" + hiddenCounts[index], rect.right - smallPaint.getTextSize(),
                    rect.bottom - eventGap, smallPaint);
        }
    }

    private void drawEvent(Canvas canvas, EventItem item) {
        // An event colour of 0 falls back to the default calendar colour; the OR then forces the
        // colour opaque before the alpha is set.
        int color = item.color == 0 ? getResources().getColor(R.color.default_calendar_color) : item.color;
        fillPaint.setColor(color | 0xff000000);
        // Events whose done flag is 1 are drawn at alpha 87 of 255.
        fillPaint.setAlpha(item.done == 1 ? 87 : 255);
        tempRect.set(item.left, item.top, item.right, item.bottom);
        canvas.drawRoundRect(tempRect, MonthMetrics.roundRadiusX, MonthMetrics.roundRadiusY, fillPaint);
        // Matching on start time as well as id marks only the touched instance of a repeating
        // event.
        if (pickedEvent != null && pickedEvent.id == item.id && pickedEvent.startMillis == item.startMillis) {
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(tempRect, MonthMetrics.roundRadiusX, MonthMetrics.roundRadiusY, linePaint);
            linePaint.setStyle(Paint.Style.FILL);
        }
        // The title is cut with an ellipsis to the bar width minus the gap on each side.
        String title = TextUtils.ellipsize(item.title, eventTextPaint, item.right - item.left - eventGap * 2,
                TextUtils.TruncateAt.END).toString();
        canvas.drawText(title, item.left + eventGap,
                tempRect.centerY() + eventTextPaint.getTextSize() / 3f, eventTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector handles taps and flings; anything it does not consume goes to View's
        // default handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the touch sequence, which tap and fling detection need.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap on a day of this month selects it, a tap on the selected day opens the day view, a
     * tap on a day of the month before or after goes to that month.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps on the weekday header row are ignored.
        if (e.getY() < MonthMetrics.dayHeaderHeight) {
            return false;
        }
        int index = metrics.getCellIndexAt((int) e.getX(), (int) e.getY());
        // Copying selectedDate keeps its time zone, and setJulianDay moves it to midnight of the
        // tapped cell.
        Time day = new Time(selectedDate);
        day.setJulianDay(baseJulianDay + index);
        long millis = day.normalize(true);
        // A cell outside the selected month asks the controller to go to that day; a second tap on
        // the selected day sends the same request with a different last argument.
        if (day.month != selectedDate.month || day.year != selectedDate.year) {
            controller.sendEvent(this, CalendarController.GO_TO, day, day, -1L, 0);
        } else if (day.monthDay == selectedDate.monthDay) {
            controller.sendEvent(this, CalendarController.GO_TO, day, day, -1L, 2);
        } else if (listener != null) {
            listener.onDateSelected(this, millis);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only vertical flings count: faster than swipeVelocity and faster vertically than
        // horizontally.
        if (listener == null || Math.abs(velocityY) < swipeVelocity || Math.abs(velocityY) < Math.abs(velocityX)) {
            return false;
        }
        // Positive velocityY means the finger moved down the screen.
        if (velocityY > 0) {
            listener.onSwipeDown();
        } else {
            listener.onSwipeUp();
        }
        return true;
    }
}
