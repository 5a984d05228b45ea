/*
 * Draws one agenda event row: a rounded background, a bold clipped title with an optional day
 * index, repeat and attendee icons at the right, and optional time and location lines over an
 * optional static map image. onMeasure picks a fixed height from the lines present and caches the
 * sizes that onDraw and the map loader read. updateColors derives the text, fill and border colors
 * from mode, status, selection and enabled flags before every draw. setLocation with a map center
 * builds an image URL, records it in locationTag and loads it on a background task; the result is
 * applied only while it still matches that tag.
 */
package com.android.calendar.agenda.customitem;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velberia.calendar.BaiduHelper;
import com.velberia.calendar.R;
import com.velberia.util.CommonUtil;

public class EventItemView extends View
{
  private Context context;
  private Resources resources;

  private float density;

  // 公用绘图工具
  private Paint paint;
  private Rect textBounds;
  private RectF rect;

  private String title;

  private String time;

  private String location;
  /**
   * URL of the latest map request; a finished load with any other URL is dropped, and clearContent
   * resets it.
   */
  private String locationTag;

  private boolean allDay;
  /**
   * Appended straight after the title with no separator.
   */
  private String dayIndex;

  private boolean repeat;
  private boolean attendee;

  private boolean finished;

  private boolean enabled;
  private boolean selected;

  /**
   * 0 uses the calendar color, 1 festival colors and 2 today colors, as set in updateColors; mode
   * 1 also makes the row plain.
   */
  private int mode;
  /**
   * Status 1 makes the row plain, and status 2 strikes through the title.
   */
  private int status;

  /**
   * In filled style, fillColor paints the inner rounded rect and the map gradient while bgColor
   * draws the border; in plain style bgColor fills the whole row.
   */
  private int fillColor;
  private int bgColor;

  public boolean hasTime()
  {
    // All-day events never show a time line, even if a time string is set.
    return !allDay && hasText(time);
  }

  public boolean hasLocation()
  {
    return hasText(location);
  }

  private int measuredWidth;
  private int measuredHeight;

  // title部分属性
  private int padding;
  private int contentWidth;

  // title文字部分
  private int titleMarginRight;
  private int titleTextSize;
  private int titleTextHeight;
  private int titleAreaHeight;

  // 地点或者时间部分
  private int timeTextSize;
  private int timeTextHeight;
  private int timeLocationAreaHeight;
  /**
   * Icons are square, with a side equal to the time/location row height.
   */
  private int timeLocationIconSize;

  // 图标部分
  private int iconSpacing;
  private int titleSpacing;
  private Drawable repeatNormal;
  private Drawable attendeeNormal;
  private Drawable repeatGray;
  private Drawable attendeeGray;
  private Drawable repeatGreen;
  private Drawable attendeeGreen;
  private Drawable repeatPink;
  private Drawable attendeePink;
  private Drawable repeatRed;
  private Drawable attendeeRed;
  private Drawable repeatYellow;
  private Drawable attendeeYellow;
  private Drawable repeatBlue;
  private Drawable attendeeBlue;
  private Drawable repeatPurple;
  private Drawable attendeePurple;

  // 圆点颜色部分
  private int normalTextColor;
  private int finishedTextColor;
  private int festivalTextColor;
  private int todayTextColor;

  private int festivalBgColor;
  private int todayBgColor;

  private int defaultBgColor;

  private int textColor;

  // 地图部分
  private int spacing2;
  private int cornerRadius;
  private Shader shader;
  private Bitmap bitmap;

  // other
  private int strokeWidth;

  public EventItemView(Context context)
  {
    this(context, null);
  }

  public EventItemView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public EventItemView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
    initResources();
    readAttributes(context, attrs);
    // White shows behind the rounded shape at its corners.
    setBackgroundColor(Color.WHITE);
  }

  private void init(Context context)
  {
    this.context = context;
    resources = context.getResources();

    density = resources.getDisplayMetrics().density;

    paint = new Paint();
    textBounds = new Rect();
    rect = new RectF();
  }

  private void readAttributes(Context context, AttributeSet attrs)
  {
    TypedArray array = null;
    try {
      array = context.obtainStyledAttributes(attrs, R.styleable.EventItemView);
      setTitle(array.getString(0));
      setTime(array.getString(1));
      setLocation(array.getString(2), null);
      setRepeat(array.getBoolean(3, false));
      setAttendee(array.getBoolean(4, false));
      // defaultBgColor is already loaded here because initResources runs before readAttributes.
      setBgColor(array.getColor(5, defaultBgColor));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (array != null) array.recycle();
    }
  }

  private void initResources()
  {
    Paint paint = this.paint;
    padding = (int) resources.getDimension(R.dimen.ui_10_dp);

    titleTextSize = (int) resources.getDimension(R.dimen.event_item_title_text_size);
    titleMarginRight = (int) resources.getDimension(R.dimen.event_item_title_margin_right);
    titleAreaHeight = (int) resources.getDimension(R.dimen.event_item_title_area_height);

    timeTextSize = (int) resources.getDimension(R.dimen.event_item_time_location_text_size);
    timeLocationAreaHeight = (int) resources.getDimension(R.dimen.event_item_time_location_area_height);
    timeLocationIconSize = timeLocationAreaHeight;

    cornerRadius = (int) resources.getDimension(R.dimen.ui_2_dp);
    spacing2 = (int) resources.getDimension(R.dimen.ui_2_dp);

    iconSpacing = (int) resources.getDimension(R.dimen.ui_4_dp);
    titleSpacing = (int) resources.getDimension(R.dimen.ui_6_dp);

    strokeWidth = (int) resources.getDimension(R.dimen.ui_1_dp);

    attendeeNormal = resources.getDrawable(R.drawable.icon_attendee_normal);
    repeatNormal = resources.getDrawable(R.drawable.icon_repeat_normal);

    attendeeGray = resources.getDrawable(R.drawable.icon_attendee_gray);
    repeatGray = resources.getDrawable(R.drawable.icon_repeat_gray);
    attendeeGreen = resources.getDrawable(R.drawable.icon_attendee_green);
    repeatGreen = resources.getDrawable(R.drawable.icon_repeat_green);
    attendeePink = resources.getDrawable(R.drawable.icon_attendee_pink);
    repeatPink = resources.getDrawable(R.drawable.icon_repeat_pink);
    attendeeRed = resources.getDrawable(R.drawable.icon_attendee_red);
    repeatRed = resources.getDrawable(R.drawable.icon_repeat_red);
    attendeeYellow = resources.getDrawable(R.drawable.icon_attendee_yellow);
    repeatYellow = resources.getDrawable(R.drawable.icon_repeat_yellow);
    attendeeBlue = resources.getDrawable(R.drawable.icon_attendee_blue);
    repeatBlue = resources.getDrawable(R.drawable.icon_repeat_blue);
    attendeePurple = resources.getDrawable(R.drawable.icon_attendee_purple);
    repeatPurple = resources.getDrawable(R.drawable.icon_repeat_purple);

    normalTextColor = resources.getColor(R.color.event_item_normal_text_color);
    finishedTextColor = resources.getColor(R.color.event_item_finished_text_color);
    festivalTextColor = resources.getColor(R.color.event_item_festival_text_color);
    todayTextColor = resources.getColor(R.color.event_item_today_text_color);

    festivalBgColor = resources.getColor(R.color.event_item_festival_bg_color);
    todayBgColor = resources.getColor(R.color.event_item_today_bg_color);
    defaultBgColor = resources.getColor(R.color.event_item_default_bg_color);

    paint.setTextSize(titleTextSize);
    paint.getTextBounds("测", 0, "测".length(), textBounds);
    titleTextHeight = textBounds.bottom - textBounds.top;

    paint.setTextSize(timeTextSize);
    paint.getTextBounds("测", 0, "测".length(), textBounds);
    timeTextHeight = textBounds.bottom - textBounds.top;
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Heights in dp: 90 whenever a location is shown, otherwise 54 with a time or 35 with a title
    // only; e.g. at density 2 a titled row with a time measures 108 px.
    int baseHeight = hasTime() ? 54 : 35;
    int height = (int) ((hasLocation() ? 90 : baseHeight) * density);
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);

    measuredHeight = getMeasuredHeight();
    measuredWidth = getMeasuredWidth();
    // Text width leaves padding on the left and titleMarginRight on the right, where the icons are
    // drawn.
    contentWidth = measuredWidth - padding - titleMarginRight;
  }

  protected void onDraw(Canvas canvas)
  {
    // Colors must be derived first because drawBackground and the text methods read them.
    updateColors();
    canvas.save();
    drawBackground(canvas);
    canvas.translate(padding, padding);

    drawTitle(canvas);
    drawIcons(canvas);

    if (hasTime()) {
      canvas.translate(0, titleAreaHeight + titleSpacing);
      drawTime(canvas);
    }

    if (hasLocation()) {
      // The location line goes below the time line if there is one, otherwise directly below the
      // title area.
      canvas.translate(0, hasTime() ? (timeLocationAreaHeight + iconSpacing) : (titleAreaHeight + titleSpacing));
      drawLocation(canvas);
    }
    canvas.restore();
  }

  private boolean isPlain()
  {
    // Plain rows are drawn without the filled style: disabled, festival mode, selected or status
    // 1.
    return !enabled || mode == 1 || selected
        || status == 1;
  }

  private void updateColors()
  {
    int mode = this.mode;
    // Filled normal rows swap colors: the text takes the calendar color and the inner fill takes
    // the normal text color. Plain rows keep the calendar color as the background.
    if (mode == 0) {
      if (!isPlain()) {
        // 彩色
        textColor = bgColor;
        fillColor = normalTextColor;
      } else {
        // 灰色
        textColor = finished ? finishedTextColor : normalTextColor;
        fillColor = bgColor;
      }
    } else if (mode == 1) {
      // These modes overwrite bgColor itself, not only the derived colors, so returning to mode 0
      // keeps the festival or today color until setBgColor is called.
      bgColor = festivalBgColor;
      textColor = festivalTextColor;
      fillColor = bgColor;
    } else if (mode == 2) {
      bgColor = todayBgColor;
      textColor = todayTextColor;
      fillColor = bgColor;
    }
  }

  private void drawBackground(Canvas canvas)
  {
    Paint paint = this.paint;
    RectF rect = this.rect;

    boolean filled = !isPlain();

    // 日程类型气泡模式, 画地图
    if (hasLocation() && bitmap != null) {
      // In filled style the map is inset by the stroke width, matching the smaller image size
      // requested in loadMapImage.
      float offset = filled ? strokeWidth : 0;
      canvas.drawBitmap(bitmap, offset, offset, paint);
      // With the shader set, the next fill paints a gradient over the map. In filled style that
      // fill is the inner rect; in plain style it is the full background, since no inner fill
      // runs.
      paint.setShader(shader);
    }

    // 画气泡模式底色
    if (filled) {
      paint.setColor(fillColor);
      rect.set(strokeWidth, strokeWidth, measuredWidth - strokeWidth, measuredHeight - strokeWidth);
      canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
      paint.setShader(null);
    }

    // 画背景或者边框
    paint.setStyle(filled ? Paint.Style.STROKE : Paint.Style.FILL);
    paint.setStrokeWidth(strokeWidth);
    paint.setColor(bgColor);
    rect.set(0, 0, measuredWidth, measuredHeight);
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

    // 恢复样式
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(null);
  }

  private void drawTitle(Canvas canvas)
  {
    String title = this.title;
    if (hasText(title)) {
      title = hasText(dayIndex) ? title + dayIndex : title;

      // 画标题
      canvas.save();
      Paint paint = this.paint;
      Rect textBounds = this.textBounds;

      paint.setAntiAlias(true);
      paint.setTextSize(titleTextSize);
      paint.setColor(textColor);
      paint.setTextAlign(Paint.Align.LEFT);
      // The title is struck through when the event is finished or has status 2.
      paint.setStrikeThruText(finished || status == 2);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      // textBounds is reused as the clip rect, so a title wider than contentWidth is cut off at
      // the icon column.
      textBounds.set(0, 0, contentWidth, measuredHeight);
      canvas.clipRect(textBounds);
      canvas.drawText(title, 0, titleTextHeight, paint);
      canvas.restore();
    }
  }

  private void drawIcons(Canvas canvas)
  {
    canvas.save();
    // Icons start iconSpacing past the content width. The repeat slot is always reserved, so the
    // attendee icon keeps the same x whether or not the repeat icon is drawn.
    canvas.translate(contentWidth + iconSpacing, 0);

    // 获取ICON
    Drawable repeat = repeatNormal;
    Drawable attendee = attendeeNormal;
    if (!isPlain()) {
      // Filled rows pick icons matching the calendar color, and any unlisted color falls back to
      // gray; plain rows keep the normal set.
      switch (bgColor) {
      // 颜色和用户日程列表设置选择器一一对应
        case -10826656:
          repeat = repeatGreen;
          attendee = attendeeGreen;
          break;
        case -950024:
          repeat = repeatPink;
          attendee = attendeePink;
          break;
        case -409821:
          repeat = repeatYellow;
          attendee = attendeeYellow;
          break;
        case -12344081:
          repeat = repeatBlue;
          attendee = attendeeBlue;
          break;
        case -7310607:
          repeat = repeatPurple;
          attendee = attendeePurple;
          break;
        case -432518:
          repeat = repeatRed;
          attendee = attendeeRed;
          break;
        default:
          repeat = repeatGray;
          attendee = attendeeGray;
      }
    }
    if (this.repeat) {
      repeat.setBounds(0, 0, timeLocationIconSize, timeLocationIconSize);
      repeat.draw(canvas);
    }

    canvas.translate(timeLocationIconSize + iconSpacing, 0);
    if (this.attendee) {
      attendee.setBounds(0, 0, timeLocationIconSize, timeLocationIconSize);
      attendee.draw(canvas);
    }

    canvas.restore();
  }

  private void drawTime(Canvas canvas)
  {
    canvas.save();
    Paint paint = this.paint;
    paint.setTextSize(timeTextSize);
    paint.setTypeface(Typeface.DEFAULT);
    paint.setColor(textColor);
    // Clipped to the content width and one row height, so long text stops before the icon column.
    canvas.clipRect(0, 0, contentWidth, timeLocationAreaHeight);
    canvas.drawText(time, 0, timeTextHeight, paint);
    canvas.restore();
  }

  private void drawLocation(Canvas canvas)
  {
    canvas.save();
    Paint paint = this.paint;
    paint.setTextSize(timeTextSize);
    paint.setTypeface(Typeface.DEFAULT);
    paint.setColor(textColor);
    canvas.clipRect(0, 0, contentWidth, timeLocationAreaHeight);
    canvas.drawText(location, 0, timeTextHeight, paint);
    canvas.restore();
  }

  private boolean hasText(String text)
  {
    return !TextUtils.isEmpty(text);
  }

  public void setMode(int mode)
  {
    // Time, location and any map are cleared, so they must be set again after every setMode call.
    clearContent();
    this.mode = mode;
  }

  private void clearContent()
  {
    location = null;
    time = null;
    locationTag = null;
    bitmap = null;
    shader = null;
  }

  public void setBgColor(int color)
  {
    bgColor = color;
    // Both colors are reset here, but updateColors replaces them again in modes 1 and 2.
    fillColor = color;
  }

  public void setAttendee(boolean attendee)
  {
    this.attendee = attendee;
  }

  public void setRepeat(boolean repeat)
  {
    this.repeat = repeat;
  }

  public void setLocation(String location, String mapCenter)
  {
    this.location = location;
    // Without a map center no load starts, and any current map bitmap and tag are left as they
    // are.
    if (!TextUtils.isEmpty(mapCenter)) {
      loadMapImage(mapCenter);
    }
  }

  private void loadMapImage(final String center)
  {
    Runnable runnable = new Runnable()
    {
      public void run()
      {
        final int zoom = 18;

        int width = measuredWidth;
        // Height matches the 90 dp location row from onMeasure, shrunk by two stroke widths in
        // filled style to fit inside the border; e.g. density 2 with a 2 px stroke gives 180 - 4 =
        // 176.
        int height = (int) (90 * density);

        if (isPlain()) {
          // do nothing
        } else {
          width -= strokeWidth * 2;
          height -= strokeWidth * 2;
        }

        String url = String
            .format(
                "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&mcode=%1$s&width=%2$d&height=%3$d&zoom=%4$d&center=%5$s",
                BaiduHelper.getSafeCode(context), width, height, zoom, center);

        // The tag is set before the task starts, so only the newest request's result passes
        // applyMap.
        setLocationTag(url);
        new MapImageTask().execute(url);
      }
    };

    // not measured yet: wait for layout before sizing the map image
    final int viewWidth = measuredWidth;
    // Before the first measure the width is 0, so the runnable is deferred 200 ms and reads
    // measuredWidth when it runs.
    if (viewWidth == 0) {
      postDelayed(runnable, 200);
    } else {
      runnable.run();
    }
  }

  private void setLocationTag(String locationTag)
  {
    this.locationTag = locationTag;
  }

  private class MapImageTask extends AsyncTask<String, Void, MapImage>
  {

    /**
     * Runs on a worker thread, where the blocking synchronous image load is allowed.
     */
    @Override
    protected MapImage doInBackground(String... params)
    {
      return fetchMap(params);
    }

    @Override
    protected void onPostExecute(MapImage result)
    {
      // Runs on the UI thread, so fields can be set and invalidate called directly.
      applyMap(result);
    }

    protected MapImage fetchMap(String... urls)
    {
      MapImage mitr = null;
      // Returns null when no URL is given; the bitmap may also be null if the load fails, and
      // applyMap rejects both cases.
      if (urls != null && urls.length > 0) {
        String url = urls[0];
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url, CommonUtil.getPlainOptions());
        mitr = new MapImage(url, bitmap);
      }
      return mitr;
    }

    protected void applyMap(MapImage mapImage)
    {
      // A result is used only if its URL equals the latest locationTag, which drops stale loads
      // after a newer request or after clearContent.
      if (locationTag != null && mapImage != null && mapImage.url != null && mapImage.bitmap != null
          && TextUtils.equals(locationTag, mapImage.url)) {

        bitmap = mapImage.bitmap;
        // The gradient runs from opaque fillColor at the top to the same color with alpha 0xAA at
        // the bottom, over the whole view height, so the map shows through most near the bottom.
        shader = new LinearGradient(0, 0, 0, measuredHeight, fillColor, fillColor & 0xAAFFFFFF, Shader.TileMode.CLAMP);
        invalidate();
      }
    }

  }

  private class MapImage
  {
    String url;
    Bitmap bitmap;

    MapImage(String url, Bitmap bitmap)
    {
      this.url = url;
      this.bitmap = bitmap;
    }
  }

  public void setTime(String time)
  {
    this.time = time;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getTitle()
  {
    return title;
  }

  public void setAllDay(boolean allDay)
  {
    this.allDay = allDay;
  }

  public void setDayIndex(String dayIndex)
  {
    this.dayIndex = dayIndex;
  }

  public void setFinished(boolean finished)
  {
    this.finished = finished;
  }

  public void setStatus(int status, boolean selected, boolean enabled)
  {
    this.status = status;
    this.selected = selected;
    this.enabled = enabled;
  }

  /**
   * The row's attendee status, whether the event is the user's own (drawn filled, others'
   * drawn as outlines) and all-day.
   */
  public void setDetails(int status, boolean ownEvent, boolean allDay)
  {
    // Selection is always cleared here, and ownEvent becomes the enabled flag.
    setStatus(status, false, ownEvent);
    this.allDay = allDay;
  }

  /**
   * The location row shows the place followed by the organizer.
   */
  public void setLocationAndOrganizer(String location, String organizer)
  {
    // Joins the two with two spaces only when both are present; e.g. an empty location with an
    // organizer shows nothing, and the organizer alone is never shown.
    if (!TextUtils.isEmpty(location) && !TextUtils.isEmpty(organizer)) {
      location = location + "  " + organizer;
    }
    setLocation(location, null);
  }

}
