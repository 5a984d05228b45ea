/*
 * Draws and handles an overlay on the month grid for three gestures: long-press dragging of an
 * existing event, long-press creation of an untitled entry on an empty spot, and drops of memos
 * through the platform drag framework. State is shared through the CalendarLayoutCache singleton.
 * Its dragging and hovering flags decide what onDraw paints and how onTouchEvent routes moves and
 * releases, and its provider supplies the cell geometry. A long press, detected by the
 * GestureDetector fed from onTouchEvent, either picks the event under the finger and starts a
 * drag, or starts hovering. Moves then carry dragRect with the finger. Release commits the new
 * day, converts the event when dropped in the top-right memo area, or opens a new event on the
 * hovered day after a short delay. Touch y values are kept relative to the area below the action
 * bar, and dragRect adds ACTIONBAR_HEIGHT back to land in view coordinates.
 */
package com.android.calendar.view;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.android.calendar.CalendarApplication;
import com.android.calendar.CalendarController;
import com.android.calendar.CalendarMonthView;
import com.android.calendar.AsyncQueryService;
import com.android.calendar.ConvertEventHelper;
import com.android.calendar.DragListener;
import com.android.calendar.EventItem;
import com.android.calendar.memo.Memo;
import com.android.calendar.state.CalendarLayoutCache;
import com.android.calendar.state.CollectionUtils;
import com.android.calendar.utils.CalendarColorUtils;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.R;
import com.velberia.util.AppUtils;
import com.velberia.util.CalendarDateUtil;

import java.util.ArrayList;
import java.util.TimeZone;

public class CalendarMonthEventView extends View implements GestureDetector.OnGestureListener, View.OnDragListener {

    /**
     * Gates Log.e tracing in the touch, tap, long-press and drag callbacks.
     */
    private static boolean DEBUG = false;
    private static final String TAG = "CalendarMonthEventView";
    /**
     * Analytics event id sent when a dragged event is released inside the memo area.
     */
    private static final String MEMO_DRAG_END = "EVENT-MEMO-06";
    /**
     * These static sizes are filled from resources in initView, so each new instance rewrites them
     * for all instances. MEMO_BAR_HEIGHT is the height of the hover bar. MEMO_RANGE is the
     * distance from the right edge that counts as the memo area.
     */
    private static int MEMO_BAR_HEIGHT;
    private static int MEMO_RANGE;
    /**
     * Pixel inset between a cell edge and a drawn bar, also used before the bar text.
     */
    private static int TEXT_MARGIN = 5;

    /**
     * Cell index the drag points at, added as a day count to the anchor time. It is set to -1 when
     * the finger is above the grid, which makes drawSelection shade nothing.
     */
    private int selectedDayOffset;
    /**
     * Raw screen position of the last accepted move. Moves smaller than dragThreshold on both axes
     * from this point are ignored.
     */
    private float touchDownRawX;
    private float touchDownRawY;
    private Handler handler = new Handler();
    /**
     * touchX and touchY hold the latest touch, and downX and downY hold the ACTION_DOWN point. All
     * y values have ACTIONBAR_HEIGHT subtracted.
     */
    private float touchX;
    private float touchY;
    private float downX;
    private float downY;

    private int shadeColor;
    private int longClickColor;
    private int textColor;
    private Context context;
    /**
     * Layout bounds of the picked event. It is set together with selectedEvent by pickEventAt and
     * cleared with it by clearSelection.
     */
    private Rect selectedBounds;
    private EventItem selectedEvent;
    private CalendarController eventOperations;

    private Paint rectPaint;
    private Paint fillPaint;
    private Paint highlightPaint;
    private Paint textPaint;

    private WindowChangeListener windowChangeListener;
    private DragListener dragListener;

    /**
     * Rectangle drawn for the dragged event or the hover bar, in view coordinates. setDragActive
     * replaces it with an empty Rect.
     */
    private Rect dragRect;
    private Rect dragHoverRect;
    /**
     * Reused RectF, because drawRoundRect takes a RectF while dragRect is an integer Rect.
     */
    private RectF tempRect;

    /**
     * Issues event updates; its getNextToken supplies the token for asynchronous updates.
     */
    private AsyncQueryService eventStore;

    private static int EVENT_TOP_OFFSET;
    private static int SMALL_ITEM_HEIGHT;
    private static int ACTIONBAR_HEIGHT;
    private float borderWidth;

    /**
     * Refreshed from the cache on draw, on touch down, at drag start and after each month scroll,
     * because scrolling replaces the provider.
     */
    private CalendarMonthView.MonthMetrics monthLayout;

    private GestureDetector gestureDetector = null;
    /**
     * Minimum movement in pixels, on either axis, before a drag or hover position is updated.
     */
    private int dragThreshold = 5;

    public CalendarMonthEventView(Context context) {
        super(context);
        tempRect = new RectF();
        initView(context);
    }

    public CalendarMonthEventView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        tempRect = new RectF();
        initView(context);
    }

    public CalendarMonthEventView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        tempRect = new RectF();
        initView(context);
    }


    /**
     * Shared by all three constructors. It loads colors and sizes, builds the paints, and
     * registers this view as its own drag listener so memo drops reach onDrag.
     */
    public void initView(Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        rectPaint = new Paint();
        dragRect = new Rect();
        Resources res = context.getResources();
        textColor = res.getColor(R.color.panel_text_foreground);
        shadeColor = res.getColor(R.color.month_shade_color);
        longClickColor = res.getColor(R.color.long_click_rect_bc_color);
        ACTIONBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.all_in_one_actionbar_height);
        EVENT_TOP_OFFSET = res.getDimensionPixelSize(R.dimen.calendar_month_event_top);
        SMALL_ITEM_HEIGHT = res.getDimensionPixelSize(R.dimen.event_set_small_item_height);
        MEMO_BAR_HEIGHT = res.getDimensionPixelSize(R.dimen.ui_15_dp);
        borderWidth = context.getResources().getDimension(R.dimen.calendar_common_border_width);
        MEMO_RANGE = context.getResources().getDimensionPixelSize(R.dimen.calendar_memo_range);
        fillPaint = new Paint();
        eventStore = new AsyncQueryService(context);
        eventOperations = CalendarController.getInstance(context);
        dragHoverRect = new Rect();
        highlightPaint = new Paint();
        textPaint = new Paint();

        // Must run after longClickColor and textColor are loaded above, since the paints copy
        // them.
        initPaints();
        setOnDragListener(this);

    }

    /**
     * The hover bar uses the long-click color, and the bar text uses the 8dp text size from
     * resources.
     */
    private void initPaints() {
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highlightPaint.setColor(longClickColor);
        highlightPaint.setStrokeWidth(1);

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.ui_8_dp));
        textPaint.setStrokeWidth(1);
    }

    /**
     * While dragging, this shades the target cells and then draws the selected event's bar at
     * dragRect. The bar uses the event's color at alpha 168, or light blue when the color is 0.
     * While hovering, it draws the untitled bar instead.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        monthLayout = CalendarLayoutCache.getInstance().getProvider();
        if (CalendarLayoutCache.getInstance().getDragging()) {
            drawSelection(canvas);
            if (selectedEvent != null) {
                if (dragRect != null) {
                    tempRect.set(dragRect);
                    canvas.drawRoundRect(tempRect, CalendarMonthView.MonthMetrics.roundRadiusX,
                            CalendarMonthView.MonthMetrics.roundRadiusY,
                            makeFillPaint(selectedEvent.color == 0 ? CalendarColorUtils.lightBlueColor : selectedEvent.color));
                    // Clamps the label to the first four characters, so a title "Meeting" is drawn
                    // as "Meet" and shorter titles are drawn whole.
                    canvas.drawText(String.valueOf(selectedEvent.title.subSequence(0,
                            selectedEvent.title.length() >= 4 ? 4 : selectedEvent.title.length())), dragRect.left + TEXT_MARGIN,
                            dragRect.centerY() + getResources().getDimensionPixelSize(R.dimen.calendar_date_text_start_y), textPaint);
                }

            }

        }
        if (CalendarLayoutCache.getInstance().getHovering()) {
            drawNoTitleEvent(canvas);
        }
        super.onDraw(canvas);
    }

    /**
     * Reuses the single fillPaint. The alpha is set after the color, so 168 replaces whatever
     * alpha the event color carried.
     */
    private Paint makeFillPaint(int color) {
        fillPaint.setAntiAlias(false);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        fillPaint.setAlpha(168);
        return fillPaint;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Every event first goes to the gesture detector so onLongPress can fire, and the switch then
     * routes by action. The method returns true while the cache reports needsLayout or
     * layoutValid. layoutValid is reset after being seen, so it makes only one event return true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (DEBUG) {
            Log.e(TAG, "onTouch actionMasked=" + event.getActionMasked());
        }
        touchX = event.getX();
        // Negative values mean the finger is over the action bar. The drop and drag-edge code
        // treat that as the memo area.
        touchY = event.getY() - ACTIONBAR_HEIGHT;
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                monthLayout = CalendarLayoutCache.getInstance().getProvider();
                // Returning false for a down over the action bar means the rest of that gesture is
                // not delivered to this view.
                if (touchY < 0.0F) {
                    return false;
                }
                downX = event.getX();
                downY = event.getY();
                downY -= ACTIONBAR_HEIGHT;
                // The cache returns candidates by row only; pickEventAt then tests the down point
                // against each candidate's bounds.
                ArrayList<EventItem> sortedEventsAt =
                        CalendarLayoutCache.getInstance().getEventsAt((int) touchY);
                pickEventAt(sortedEventsAt);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, a drag drops the event. A hover snaps the bar to a cell and
                // schedules the new event. Both flags are then cleared regardless of which branch
                // ran.
                if (CalendarLayoutCache.getInstance().getDragging()) {
                    dropSelectedEvent();
                } else if (CalendarLayoutCache.getInstance().getHovering()) {
                    updateDragRect();
                }
                CalendarLayoutCache.getInstance().setNeedsLayout(false);
                CalendarLayoutCache.getInstance().setDragging(false);

                if (DEBUG) {
                    Log.e(TAG, "mGestureDetector.onTouchEvent(event)=" + gestureDetector.onTouchEvent(event));
                }
                // When the cache marks the layout valid and an event is selected, this reports the
                // event's id and times to the controller and then drops the selection.
                if (CalendarLayoutCache.getInstance().getLayoutValid()
                        && selectedEvent != null) {
                    AnalyticsSender.sendEvent(context, CalendarEvents.CalendarMonthEvents.monthViewEvent07);
                    eventOperations.sendEventRelatedEvent(this, 2L, selectedEvent.id,
                            selectedEvent.startMillis, selectedEvent.endMillis, -1, -1, -1L, -1L);
                    clearSelection();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (CalendarLayoutCache.getInstance().getDragging()) {
                    onDragSelectedEvent(event);
                }else if (CalendarLayoutCache.getInstance().getHovering()) {
                    handleTouchMove(event);
                }
                break;
            default:
                break;
        }
        if (DEBUG) {
            Log.e(TAG,"onTouchEvent return="+(CalendarLayoutCache.getInstance().getNeedsLayout()|CalendarLayoutCache.getInstance().getLayoutValid()));
        }
        // The non-short-circuit | evaluates both cache getters every time.
        if (CalendarLayoutCache.getInstance().getNeedsLayout()|CalendarLayoutCache.getInstance().getLayoutValid()) {
            if (CalendarLayoutCache.getInstance().getLayoutValid()) {
                CalendarLayoutCache.getInstance().setLayoutValid(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Throttles hover movement against the last accepted raw point. With threshold 5, a move of 3
     * px right and 4 px down is ignored, while 6 px right is accepted and becomes the new
     * baseline.
     */
    private void handleTouchMove(MotionEvent event) {
        float deltaX = touchDownRawX - event.getRawX();
        float deltaY = touchDownRawY - event.getRawY();
        if (Math.abs(deltaX) >= dragThreshold || Math.abs(deltaY) >= dragThreshold) {
            touchDownRawX = event.getRawX();
            touchDownRawY = event.getRawY();

            updateHoverRect();
            invalidate();
        }
    }

    /**
     * On hover release, this snaps dragRect into the cell under the finger and then waits 100 ms
     * before opening the new event. For example, a cell spanning 100 to 200 without a week column
     * gives a bar from 105 to 195. The bar sits SMALL_ITEM_HEIGHT below the cell top and is
     * MEMO_BAR_HEIGHT tall.
     */
    private void updateDragRect() {
        int cellIndexAt = monthLayout.getCellIndexAt((int) touchX, (int) touchY);
        Rect cellRect = monthLayout.getCellRect(cellIndexAt);
        if ((Boolean) CalendarApplication.getInstance().getSetting("showWeekOfYear")) {
            dragRect.right = cellRect.right + CalendarMonthView.MonthMetrics.weekColumnWidth - TEXT_MARGIN;
            dragRect.left = cellRect.left + CalendarMonthView.MonthMetrics.weekColumnWidth + TEXT_MARGIN;
        } else {
            dragRect.right = cellRect.right - TEXT_MARGIN;
            dragRect.left = cellRect.left + TEXT_MARGIN;
        }
        dragRect.top = cellRect.top + ACTIONBAR_HEIGHT + SMALL_ITEM_HEIGHT;
        dragRect.bottom = cellRect.top + ACTIONBAR_HEIGHT + SMALL_ITEM_HEIGHT + MEMO_BAR_HEIGHT;
        invalidate();
        handler.postDelayed(selectDayRunnable, 100);
    }

    /**
     * Picks the day from the ACTION_DOWN point, not the release point. It then ends hovering and
     * removes every pending callback on the handler.
     */
    private Runnable selectDayRunnable = new Runnable() {
        @Override
        public void run() {
            int cellIndexAt = monthLayout.getCellIndexAt((int) downX, (int) downY);
            openNewEventOnDay(cellIndexAt);
            CalendarLayoutCache.getInstance().setHovering(false);
            handler.removeCallbacksAndMessages(null);

        }
    };

    /**
     * A release above the grid within MEMO_RANGE of the right edge ends the drag as DRAG_IN and
     * converts the event. Any other release ends the drag as cancelled. If the release cell lies
     * inside the cache's start-to-end index range, the new day is committed: events through the
     * direct update path, memos through the asynchronous one. Outside that range, the selection is
     * kept.
     */
    private void dropSelectedEvent() {
        if (selectedEvent != null) {
            if (touchY<0 && getWidth() - touchX <= MEMO_RANGE) {
                setDragActive(true);
                AnalyticsSender.sendEvent(context, MEMO_DRAG_END);
                ConvertEventHelper helper = new ConvertEventHelper(context, null, false);
                helper.convertEvent(context, selectedEvent.id, selectedEvent.startMillis, selectedEvent.endMillis, selectedEvent.isMemo);
            } else {
                setDragActive(false);

                int cellIndexAt = monthLayout.getCellIndexAt((int) touchX, (int) touchY);
                if (cellIndexAt >= CalendarLayoutCache.getInstance().getStartIndex()
                        && cellIndexAt <= CalendarLayoutCache.getInstance().getEndIndex()) {
                    selectedDayOffset = cellIndexAt;
                    if (!selectedEvent.isMemo) {
                        commitEventTime(true);
                    }else {
                        commitEventTime(false);
                    }
                    clearSelection();
                }
            }
        }
    }

    /**
     * The empty replacement rect keeps onDraw from painting the old bar. The listener hears that
     * the memo area was left and that the drag ended.
     */
    private void setDragActive(boolean active) {
        dragRect = new Rect();
        if (dragListener != null) {
            dragListener.onExitMemoArea();
            dragListener.onDragEnded(active? DragListener.DragAction.DRAG_IN: DragListener.DragAction.DRAG_CANCEL);
        }
        invalidate();
    }

    /**
     * The new day is the anchor time plus selectedDayOffset days, normalized. It uses UTC for
     * all-day events and the default zone otherwise. Start is that day's millis plus startMinute
     * minutes. End is endMinute minutes plus one day per spanned day. For offset 3, minutes 540 to
     * 600 and a one-day span, the event runs from 9:00 on day 3 to 10:00 on day 4. Items with id
     * -1 are left unchanged.
     */
    private void commitEventTime(boolean boo) {
        if (selectedEvent.id != -1) {
            Time time = new Time(CalendarLayoutCache.getInstance().getAnchorTime());
            if (selectedEvent.allDay) {
                time.timezone = Time.TIMEZONE_UTC;
            } else {
                time.timezone = TimeZone.getDefault().getID();
            }
            time.monthDay += selectedDayOffset;
            time.normalize(false);
            Uri uri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, selectedEvent.id);
            ContentValues values = new ContentValues();
            long startMills = 60000L * selectedEvent.startMinute;
            long endMills = 60000L * selectedEvent.endMinute;
            int durationDays = getDurationDays(selectedEvent);
            if (durationDays > 0) {
                endMills += 86400000L * durationDays;
            }
            long firstDayMills = time.toMillis(true);
            long startTime = startMills + firstDayMills;
            long endTime = endMills + firstDayMills;
            if (selectedEvent.allDay) {
                // For all-day items, the end keeps the original length in millis measured from the
                // new day rather than using endMinute.
                endTime = selectedEvent.endMillis- selectedEvent.startMillis +firstDayMills;
                startTime = startMills + firstDayMills;
            }
            // The token is taken on both branches but is passed only to startUpdate.
            int syncId = eventStore.getNextToken();
            if (boo) {
                values.put("dtstart", String.valueOf(startTime));
                values.put("dtend", String.valueOf(endTime));
                values.put("allDay", selectedEvent.allDay ? 1 : 0);

                // Direct update path, followed by a notification to the controller.
                eventStore.updateEvent(values,selectedEvent.id,context);
                eventOperations.sendEvent(this, 128L, null, null, -1L, 0);

            } else {
                values.put("dtstart", String.valueOf(startTime));
                values.put("dtend", String.valueOf(endTime));
                values.put("allDay", selectedEvent.allDay ? 1 : 0);
                eventStore.startUpdate(syncId,null,uri,values,null,null, 0L);
            }

        }
    }

    /**
     * Only forgets the pick; dragRect and the cache flags stay as they are.
     */
    private void clearSelection() {
        selectedEvent = null;
        selectedBounds = null;
    }

    /**
     * Acts only with a picked event and bounds, and is throttled like hover moves. It scrolls the
     * month near the side edges and keeps the grab point of the bar under the finger. The target
     * cell changes only while it lies inside the start-to-end range, and memo-area entry or exit
     * is reported.
     */
    private void onDragSelectedEvent(MotionEvent event) {
        if (selectedBounds != null && selectedEvent != null) {
            float deltaX = touchDownRawX - event.getRawX();
            float deltaY = touchDownRawY - event.getRawY();
            if (Math.abs(deltaX) >= dragThreshold || Math.abs(deltaY) >= dragThreshold) {
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                scrollOnEdge(this.touchX);
                positionDragRect(selectedBounds);
                int cellIndexAt = monthLayout.getCellIndexAt((int) touchX, (int) touchY);
                if (cellIndexAt >= CalendarLayoutCache.getInstance().getStartIndex() &&
                        cellIndexAt <= CalendarLayoutCache.getInstance().getEndIndex()) {
                    selectedDayOffset = cellIndexAt;
                }
                updateDragEdge(this.touchY, this.touchX);
                invalidate();
            }
        }
    }

    /**
     * Builds a full-cell-width bar at EVENT_TOP_OFFSET in the cell under the down point.
     * getCellRect has already added the action bar height. positionDragRect then moves the bar so
     * it follows the finger.
     */
    private void updateHoverRect() {
        if (monthLayout != null) {
            int cellIndexAt = monthLayout.getCellIndexAt((int) downX, (int) downY);
            Rect cellRect = getCellRect(cellIndexAt);
            if ((Boolean) CalendarApplication.getInstance().getSetting("showWeekOfYear")) {
                dragHoverRect.right = cellRect.right + CalendarMonthView.MonthMetrics.weekColumnWidth;
                dragHoverRect.left = cellRect.left + CalendarMonthView.MonthMetrics.weekColumnWidth;
            } else {
                dragHoverRect.right = cellRect.right;
                dragHoverRect.left = cellRect.left;
            }
            dragHoverRect.top = cellRect.top + EVENT_TOP_OFFSET;
            dragHoverRect.bottom = cellRect.top + EVENT_TOP_OFFSET + MEMO_BAR_HEIGHT;
            positionDragRect(dragHoverRect);
        }
    }

    /**
     * Draws dragRect with the long-click highlight and the localized no-title label.
     */
    private void drawNoTitleEvent(Canvas canvas) {
        if (monthLayout != null) {
            tempRect.set(dragRect);
            canvas.drawRoundRect(tempRect, CalendarMonthView.MonthMetrics.roundRadiusX,
                    CalendarMonthView.MonthMetrics.roundRadiusY, highlightPaint);
            canvas.drawText(getResources().getString(R.string.no_title_text), dragRect.left + TEXT_MARGIN,
                    dragRect.centerY() + getResources().getDimensionPixelSize(R.dimen.calendar_date_text_start_y), textPaint);
        }
    }

    /**
     * The detector's return values are ignored by onTouchEvent, so returning false here does not
     * stop long-press detection.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (DEBUG) {
            Log.e(TAG,"onSingleTapUp");
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Acts only when the cache reports needsLayout. The raw point becomes the baseline for move
     * throttling. If an event lies under the down point, the dragging flag is set before
     * canDragSelected is checked. A movable event then gets its target cell and drag bar, and the
     * listener is notified. With no event under the finger, hover creation starts instead.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (CalendarLayoutCache.getInstance().getNeedsLayout()) {
           touchDownRawX = e.getRawX();
            touchDownRawY = e.getRawY();
            if (monthLayout != null) {
                ArrayList<EventItem> sortedEventsAt =
                        CalendarLayoutCache.getInstance().getEventsAt((int) touchY);
                pickEventAt(sortedEventsAt);
                if (selectedBounds != null) {
                    if (DEBUG) {
                    Log.e(TAG,"onLongPress");
                }
                    AnalyticsSender.sendEvent(context, CalendarEvents.CalendarMonthEvents.monthViewEvent01);
                    CalendarLayoutCache.getInstance().setDragging(true);
                    vibrate();
                    if (canDragSelected()) {
                        selectedDayOffset = monthLayout.getCellIndexAt((int) e.getX(), (int) downY);
                        positionDragRect(selectedBounds);
                        invalidate();
                        if (dragListener != null) {
                            dragListener.onDragStarted();
                        }
                        AnalyticsSender.sendEvent(context, "EVENT-VIEW_MONTH-14");
                    }
                }else {
                     startCreatingMemo();
                }
            }
        }
    }

    /**
     * Repeating events and events whose canModify is false are rejected with a toast, the listener
     * receives null, and the selection is cleared. windowChangeListener must be set before a long
     * press reaches here.
     */
    private boolean canDragSelected() {
        if (selectedEvent.isRepeating) {
            windowChangeListener.onEventPicked(null);
            AppUtils.showToast(getContext(), R.string.repeat_event_can_not_move);
            clearSelection();
        } else if(selectedEvent.canModify()){
            return true;
        }else {
            windowChangeListener.onEventPicked(null);
            clearSelection();
            AppUtils.showToast(getContext(), R.string.can_not_modify);
        }
        return false;
    }

    /**
     * Ignores presses above the line (dayHeaderHeight + textSize) / 2. For example, a 40 px header
     * and 12 px text give 26, so a touchY below 26 starts nothing.
     */
    private void startCreatingMemo() {
        TextPaint textPaint = monthLayout.getHeaderTextPaint();
        float dayHeaderHeight = CalendarMonthView.MonthMetrics.dayHeaderHeight;
        int y = (int)((dayHeaderHeight + textPaint.getTextSize())/2f);
        if (y > touchY) {
            return;
        }
        vibrate();
        CalendarLayoutCache.getInstance().setHovering(true);
        AnalyticsSender.sendEvent(context, CalendarEvents.CalendarMonthEvents.monthViewEvent00);
        AnalyticsSender.sendEvent(context, "EVENT-VIEW_MONTH-13");
        updateHoverRect();
        invalidate();
    }

    /**
     * Vibrates for 100 ms to confirm a long press.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100L);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * The day is the anchor plus cellIndexAt days, cleared to midnight, and is first sent to the
     * controller as a time event. Inside an Activity, a new event is then requested. It starts at
     * midnight when the day-of-month matches today's, and at 9:00 otherwise. Only the day number
     * is compared, not the month.
     */
    private void openNewEventOnDay(int cellIndexAt) {
        Rect cellRect = monthLayout.getCellRect(cellIndexAt);
        if (cellRect != null) {
            Time time = new Time(CalendarLayoutCache.getInstance().getAnchorTime());
            time.monthDay += cellIndexAt;
            time.normalize(false);
            CalendarDateUtil.clearTimeOfDay(time);
            eventOperations.sendTimeEvent(this, 1024L, time,
                    time, time, -1L, 0, 20L, null, null);
            Time day = new Time();
            day.setToNow();
            if (getActivity() != null) {
                if (day.monthDay == time.monthDay) {
                    eventOperations.sendEventRelatedEvent(this,
                            1L, -1L,
                                    time.normalize(true), 0L, -1, -1, -1L, -1L);
                } else {
                    // other days start at 9:00
                    time.hour = 9;
                    eventOperations.sendEventRelatedEvent(
                            this, 1L, -1L, time.normalize(true),
                                    0L, -1, -1, -1L, -1L);
                }
            }
        }
    }

    /**
     * Unwraps the ContextWrapper chain until an Activity is found. It returns null when the chain
     * holds none.
     */
    private Activity getActivity() {
        for (Context context = getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }

    /**
     * endDay minus startDay, so a null or single-day item gives 0 and startDay 10 to endDay 12
     * gives 2.
     */
    private int getDurationDays(EventItem eventItem) {
        int durationDays = 0;
        if (eventItem != null) {
            int day1 = eventItem.startDay;
            int day2 = eventItem.endDay;
            durationDays = day2 - day1;
        }
        return durationDays;
    }

    /**
     * Keeps the horizontal grab offset and centers the rect vertically on the finger. For bounds
     * 100 to 200 grabbed at downX 130, touchX 300 gives left 270 and right 370. A half height of
     * 10 at touchY 400 gives top 390 and bottom 410, each plus ACTIONBAR_HEIGHT.
     */
    private void positionDragRect(Rect rect) {
        float widthLeft = rect.right - downX;
        float widthRight = downX - rect.left;
        int heightTop = rect.centerY()- rect.top;
        int left = (int) (touchX - widthRight);
        int right = (int) (touchX + widthLeft);
        int top = (int) (touchY - heightTop);
        int bottom = (int) (touchY + heightTop);
        dragRect.right = right;
        dragRect.left = left;
        dragRect.top = top + ACTIONBAR_HEIGHT;
        dragRect.bottom = bottom + ACTIONBAR_HEIGHT;
    }

    /**
     * Clears the old pick, then scans the candidates whose bounds contain the down point. The
     * first hit is selected, and a later multi-day hit replaces a single-day one. Once a multi-day
     * event is chosen, a further hit returns at once with that further hit's bounds as
     * selectedBounds. Otherwise the listener is told about the pick and the bounds are re-read for
     * the selected event.
     */
    @Nullable
    private Rect pickEventAt(ArrayList<EventItem> events) {
        Rect bounds = null ;
        clearSelection();
        if (CollectionUtils.isEmpty(events)) {
            return  null;
        }
        for (int i = 0; i < events.size(); i++) {
            EventItem eventItem = events.get(i);
            bounds = CalendarLayoutCache.getInstance().getEventRect(eventItem, (int) eventItem.x, (
                    int) eventItem.y);
            if (downX >= bounds.left && downX <= Math.abs(bounds.right)
                    && downY >= bounds.top && downY <= bounds.bottom) {
                if (selectedEvent != null) {
                    if(getDurationDays(selectedEvent) > 0) {
                        selectedBounds = bounds;
                        return bounds;
                    }else {
                        if (getDurationDays(events.get(i)) > 0) {
                            selectedEvent = events.get(i);
                        }
                    }
                } else {
                    selectedEvent = events.get(i);
                }
            }
        }
        if (selectedEvent == null) {
            return null;

        }else {
            windowChangeListener.onEventPicked(selectedEvent);
        }
        bounds = CalendarLayoutCache.getInstance().getEventRect(selectedEvent, (int) selectedEvent.x, (int) selectedEvent.y);
        selectedBounds = bounds;
        return bounds;
    }

    /**
     * Nothing is shaded while the offset is -1. With no selected event, as in a memo drag, one
     * cell is shaded. A multi-day event shades the cells from the offset through the offset plus
     * its duration, so offset 5 with a span of 2 shades 5, 6 and 7. A single-day repeating event
     * uses the repeat color at alpha 51.
     */
    private void drawSelection(Canvas canvas) {
        if (selectedDayOffset >= 0) {
             Paint paint = getPaintForSelectedRect();
            if (selectedEvent == null) {
                Rect rect = getCellRect(selectedDayOffset);
                canvas.drawRect(rect, paint);
            }else {
                int durationDays = getDurationDays(selectedEvent);
                if(durationDays > 0 ) {
                    for (int i = 0; i <= durationDays; i++) {
                        Rect rect = getCellRect(selectedDayOffset + i);
                        if (selectedEvent.isRepeating) {
                            paint.setColor(getResources().getColor(R.color.repeat_event_rect_bc_color));
                            paint.setAlpha(51);
                        }else {
                            canvas.drawRect(rect, paint);
                        }
                    }
                }else {
                    Rect rect = getCellRect(selectedDayOffset);
                    if (selectedEvent.isRepeating) {
                        paint.setColor(getResources().getColor(R.color.repeat_event_rect_bc_color));
                        paint.setAlpha(51);
                        canvas.drawRect(rect, paint);
                    }else {
                        canvas.drawRect(rect,paint);
                    }
                }
            }
        }
    }

    /**
     * Moves the layout cell into this view's coordinates. The top is shifted down by the action
     * bar plus half a border, and the sides are inset by half a border and offset by the week
     * column when it is shown.
     */
    private Rect getCellRect(int cellIndexAt) {
        Rect cellRect = monthLayout.getCellRect(cellIndexAt);
        float margin = CalendarMonthView.MonthMetrics.borderWidth / 2f;
        cellRect.top += (ACTIONBAR_HEIGHT + margin);
        if ((Boolean) CalendarApplication.getInstance().getSetting("showWeekOfYear")) {
            cellRect.left += (margin + CalendarMonthView.MonthMetrics.weekColumnWidth);
            cellRect.right -= (margin - CalendarMonthView.MonthMetrics.weekColumnWidth);
        } else {
            cellRect.left += margin;
            cellRect.right -= margin;
        }
        cellRect.bottom -= (margin - ACTIONBAR_HEIGHT);
        return cellRect;
    }

    /**
     * Resets color and alpha on each call, so a repeat color set by drawSelection lasts only for
     * that draw.
     */
    private Paint getPaintForSelectedRect() {
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rectPaint.setColor(shadeColor);
        rectPaint.setStrokeWidth(borderWidth);
        rectPaint.setAlpha(180);
        return rectPaint;
    }

    public void setWindowChangeListener(WindowChangeListener changeListener) {
        windowChangeListener = changeListener;
    }

    public void setDragTriggerListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Handles platform drag-and-drop of memos. Returning true for ACTION_DRAG_STARTED is what
     * keeps the later drag events coming to this view. The start clears any pick, so drawSelection
     * shades a single cell. A drop reads the Memo from the local state.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        if (DEBUG) {
            Log.e(TAG,"onDrag DragEvent Action="+event.getAction());
        }
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                CalendarLayoutCache.getInstance().setDragging(true);
                monthLayout = CalendarLayoutCache.getInstance().getProvider();
                clearSelection();
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                handleDragMove(event);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DROP:
                CalendarLayoutCache.getInstance().setDragging(false);
                Memo memo = (Memo) event.getLocalState();
                if (memo != null) {
                    createMemoAt(event.getX(), event.getY(), memo);
                }
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                CalendarLayoutCache.getInstance().setDragging(false);
                invalidate();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Drag event y is in view coordinates, so the action bar height is subtracted before the cell
     * lookup.
     */
    private void handleDragMove(DragEvent event) {
        scrollOnEdge(event.getX());
        selectedDayOffset = monthLayout.getCellIndexAt((int) event.getX(),
                (int) event.getY() - ACTIONBAR_HEIGHT);
        updateDragEdge(event.getY() - ACTIONBAR_HEIGHT, event.getX());
        invalidate();
    }

    /**
     * Acts only when a DragListener is set. Above the grid it sets the offset to -1 and reports
     * entry into the memo area when within MEMO_RANGE of the right edge. Anywhere below it reports
     * exit.
     */
    private void updateDragEdge(float touchY, float touchX) {
        if (dragListener != null) {
            if (touchY <= 0) {
                selectedDayOffset = -1;
                if (getWidth() - touchX <= MEMO_RANGE) {
                    dragListener.onEnterMemoArea();
                }

            }else {
                dragListener.onExitMemoArea();
            }
        }
    }

    /**
     * Within 30 px of the right edge the view scrolls to the next month, and within 30 px of the
     * left edge to the previous one. The layout is re-read after each scroll. The two checks are
     * independent, so a very narrow view can trigger both.
     */
    private void scrollOnEdge(float touchX) {
        if (windowChangeListener != null) {
            if (getWidth() - touchX <= 30) {
                windowChangeListener.scrollMonth(true);
                monthLayout = CalendarLayoutCache.getInstance().getProvider();
            }
            if (touchX <= 30) {
                windowChangeListener.scrollMonth(false);
                monthLayout = CalendarLayoutCache.getInstance().getProvider();
            }
        }
    }

    /**
     * Ignores drops on the action bar. The memo is placed at 9:00 on the anchor day plus the cell
     * index, with equal start and end millis. This sets the application-wide dragging flag, not
     * the cache's.
     */
    private void createMemoAt(float x, float y, Memo mMemo) {
          if (y<= ACTIONBAR_HEIGHT) {
            return;
        }
        CalendarApplication.getInstance().setDragging(true);
        Time startTime = new Time(CalendarLayoutCache.getInstance().getAnchorTime());
        selectedDayOffset = monthLayout.getCellIndexAt((int) x, (int) y - ACTIONBAR_HEIGHT);
        startTime.monthDay += selectedDayOffset;
        startTime.hour = 9;
        startTime.normalize(false);
        AnalyticsSender.sendEvent(context, CalendarEvents.CalendarMonthEvents.monthViewEvent10);
        AnalyticsSender.sendEvent(context, "EVENT-MEMO-09");
        invalidate();
        ConvertEventHelper helper = new ConvertEventHelper(context, null,false);
        helper.queryMemoCalendars(mMemo.getId(), startTime.toMillis(true), startTime.toMillis(true), true);
    }

    /**
     * Host callbacks. scrollMonth(true) is requested from the right edge. onEventPicked gets the
     * picked event, or null when a pick is rejected.
     */
    public interface WindowChangeListener {
        void scrollMonth(boolean next);

        void onEventPicked(EventItem event);
    }

}
