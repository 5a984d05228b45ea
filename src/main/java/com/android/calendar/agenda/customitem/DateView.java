/*
 * Draws one day label for an agenda list: for most days a diagonal split line with the two-digit
 * month day ending at the center and the weekday name starting there below it, and for the day
 * whose Julian day equals today's a colored "today" caption above a bold day number, slanted line
 * and weekday. The constructors load colors, sizes and pre-measured text heights once, then apply
 * styled attributes. Callers then set the month day, weekday and both Julian days, and onDraw
 * picks the layout by comparing the two Julian days. A click sends the shown day to the shared
 * CalendarController.
 */
package com.android.calendar.agenda.customitem;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.android.calendar.CalendarController;
import com.velberia.calendar.R;
import com.velberia.util.CalendarDateUtil;

public class DateView extends View implements View.OnClickListener
{
  /**
   * Static, so it is shared by every instance and filled by the first one constructed. It is
   * indexed by weekDay, and drawTodayLabel indexes it directly, so weekDay must lie in 0..length-1
   * whenever the view shows today.
   */
  private static String[] weekDayNames;

  // 基本属性
  private int monthDay;
  private int weekDay;

  /**
   * Both Julian days default to 0, so until callers set them isToday() returns true and the today
   * layout is drawn.
   */
  private int curJulianDay;
  private int todayJulianDay;

  // resources
  private Context context;
  private Resources resources;
  private float density;

  // 一般绘制相关
  private Paint paint;
  private Rect rect;

  private int viewHeight;
  private int viewWidth;

  private int textColor;
  private int splitLineColor;

  private float monthDayTextSize;
  private float weekDayTextSize;
  private float todayTextSize;
  private float todayOtherTextSize;

  private String monthDayText;
  private int weekDayTextHeight;

  // 今天相关
  private int todayColor;
  private float todayPadding;
  private float todayTextMargin;
  private float todayLineWidth;
  private int todayOtherTextHeight;
  private int todayOtherTextWidth;
  private int twoDigitTextHeight;
  private int twoDigitTextWidth;
  private String todayText;
  private int todayTextHeight;

  private float dp1;

  public DateView(Context context)
  {
    this(context, null);
  }

  public DateView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public DateView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
    // Order matters: initDimensions needs the resources and paint that init creates, and
    // readAttributes runs last so its setters act on a prepared view.
    initDimensions();
    readAttributes(context, attrs);
    setOnClickListener(this);
  }

  private void init(Context context)
  {
    this.context = context;
    resources = context.getResources();
    density = resources.getDisplayMetrics().density;
    paint = new Paint();
    rect = new Rect();
    if (weekDayNames == null) {
      weekDayNames = CalendarDateUtil.getWeekdayNames(context);
    }
  }

  private void initDimensions()
  {
    textColor = resources.getColor(R.color.date_info_text_color);
    splitLineColor = resources.getColor(R.color.date_info_split_line_color);
    monthDayTextSize = resources.getDimension(R.dimen.date_view_month_day_text_size);
    weekDayTextSize = resources.getDimension(R.dimen.date_view_week_day_text_size);

    todayColor = resources.getColor(R.color.event_item_today_text_color);
    todayTextSize = resources.getDimension(R.dimen.date_view_today_text_size);
    todayOtherTextSize = resources.getDimension(R.dimen.date_view_today_other_text_size);
    todayTextMargin = resources.getDimension(R.dimen.date_view_today_text_margin);
    todayPadding = resources.getDimension(R.dimen.date_view_today_padding);
    todayLineWidth = resources.getDimension(R.dimen.date_view_today_split_line_width);
    dp1 = resources.getDimension(R.dimen.ui_1_dp);

    todayText = resources.getString(R.string.today);

    Paint paint = this.paint;
    Rect rect = this.rect;

    // Heights are measured once from fixed sample strings (a two-character weekday, the today
    // caption, the digits "88") and reused as baseline offsets while drawing.
    paint.setTextSize(weekDayTextSize);
    paint.getTextBounds("周六", 0, "周六".length(), rect);
    weekDayTextHeight = rect.bottom - rect.top;

    paint.setTextSize(todayTextSize);
    paint.getTextBounds(todayText, 0, todayText.length(), rect);
    todayTextHeight = rect.bottom - rect.top;

    paint.setTextSize(todayOtherTextSize);
    paint.getTextBounds("周六", 0, "周六".length(), rect);
    todayOtherTextHeight = rect.bottom - rect.top;
    todayOtherTextWidth = rect.right - rect.left;

    paint.setTextSize(todayOtherTextSize);
    // Measuring "88" gives one width for every day number, so the slash in the today label sits at
    // the same x for day 1 and day 31.
    paint.getTextBounds("88", 0, "88".length(), rect);
    twoDigitTextHeight = rect.bottom - rect.top;
    twoDigitTextWidth = rect.right - rect.left;
  }

  private void readAttributes(Context context, AttributeSet attrs)
  {
    TypedArray array = null;
    try {
      array = context.obtainStyledAttributes(attrs, R.styleable.DateView);
      // Index 0 is the month day and 1 the weekday, both defaulting to -1; a weekday of -1 fails
      // drawWeekDay's range check, so no weekday is drawn.
      setMonthDay(array.getInteger(0, -1));
      setWeekDay(array.getInteger(1, -1));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (array != null) array.recycle();
    }
  }

  protected void onDraw(Canvas canvas)
  {
    // The size is read on each draw, so the split line and centered text follow the current
    // layout.
    viewHeight = getMeasuredHeight();
    viewWidth = getMeasuredWidth();

    Paint paint = this.paint;
    paint.setAntiAlias(true);
    if (isToday()) {
      canvas.save();
      // Shifts the whole today block right by todayPadding. The second translate moves below the
      // caption by its height plus margin, and restore undoes both shifts together with
      // drawTodayLabel's own translate.
      canvas.translate(todayPadding, 0);
      drawTodayText(canvas);
      canvas.translate(dp1, todayTextMargin + todayTextHeight);
      drawTodayLabel(canvas);
      canvas.restore();
    } else {
      drawSplitLine(canvas);
      drawMonthDay(canvas);
      drawWeekDay(canvas);
    }
  }

  private void drawTodayLabel(Canvas canvas)
  {
    Paint paint = this.paint;
    paint.setTextSize(todayOtherTextSize);
    paint.setColor(textColor);
    paint.setTypeface(Typeface.DEFAULT_BOLD);

    canvas.drawText(monthDayText, 0, todayOtherTextHeight, paint);

    // The slash starts todayPadding past the two-digit width and rises to the right over
    // todayTextMargin; the weekday is then drawn past its top end plus 1 dp.
    float orignX = twoDigitTextWidth + todayPadding;
    paint.setStrokeWidth(todayLineWidth);
    canvas.drawLine(orignX, todayPadding + todayOtherTextHeight, orignX + todayTextMargin, 0, paint);

    canvas.translate(orignX + todayTextMargin + dp1, 0);
    canvas.drawText(weekDayNames[weekDay], 0, todayOtherTextHeight, paint);
  }

  private void drawTodayText(Canvas canvas)
  {
    Paint paint = this.paint;
    paint.setColor(todayColor);
    paint.setTextSize(todayTextSize);
    canvas.drawText(todayText, 0, todayTextHeight, paint);
  }

  private void drawSplitLine(Canvas canvas)
  {
    Paint paint = this.paint;
    paint.setStrokeWidth(1);
    paint.setColor(splitLineColor);
    // Runs from 65% of the width near the top to 35% near the bottom, e.g. on a 100 px wide view
    // from x=65 to x=35, inset 3 dp from the top and 2 dp from the bottom.
    canvas.drawLine(viewWidth * 0.65f, 3 * density, viewWidth * 0.35f, viewHeight - 2 * density, paint);
  }

  private void drawMonthDay(Canvas canvas)
  {
    if (!TextUtils.isEmpty(monthDayText)) {
      Paint paint = this.paint;
      paint.setColor(textColor);
      paint.setTextSize(monthDayTextSize);
      // Right alignment makes the number end at the horizontal midline, while drawWeekDay starts
      // its text there with left alignment.
      paint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(monthDayText, viewWidth / 2, viewHeight / 2, paint);
    }
  }

  private void drawWeekDay(Canvas canvas)
  {
    if (weekDayNames != null && weekDay >= 0 && weekDay < weekDayNames.length) {
      Paint paint = this.paint;
      paint.setColor(textColor);
      paint.setTextSize(weekDayTextSize);
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextAlign(Paint.Align.LEFT);
      // The weekday baseline sits below the month-day baseline at half height, by the weekday text
      // height plus 4 dp.
      canvas.drawText(weekDayNames[weekDay], viewWidth / 2, viewHeight / 2 + weekDayTextHeight + 4 * density, paint);
    }
  }

  public void setMonthDay(int monthDay)
  {
    this.monthDay = monthDay;
    // Pads to two digits, e.g. 7 becomes "07" while 12 stays "12".
    if (this.monthDay < 10) {
      monthDayText = "0" + this.monthDay;
    } else {
      monthDayText = String.valueOf(this.monthDay);
    }
  }

  public void setWeekDay(int weekDay)
  {
    this.weekDay = weekDay;
  }

  public void setTodayJulianDay(int todayJulianDay)
  {
    this.todayJulianDay = todayJulianDay;
  }

  public void setCurJulianDay(int curJulianDay)
  {
    this.curJulianDay = curJulianDay;
  }

  private boolean isToday()
  {
    return todayJulianDay == curJulianDay;
  }

  public void onClick(View v)
  {
    // The shown day is converted from curJulianDay and passed as both start and end time of the
    // event sent to the controller.
    if (v == this) {
      Time time = new Time();
      time.setJulianDay(curJulianDay);
      CalendarController.getInstance(getContext()).sendEvent(this, 32L, time, time, -1, 2,
          85L, null, null);
    }
  }

}
