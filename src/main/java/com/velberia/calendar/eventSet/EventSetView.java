/*
 * Draws an event set's marker: a circle in the set's colour with the first character of its title
 * centred in it, or a bitmap or drawable resource in its place. onDraw picks, in order: the
 * drawable resource (left to ImageView), the bitmap, an outlined circle when a line colour is set,
 * a hollow circle for public sets when a resource flag allows it, and otherwise a filled circle,
 * with an outer ring in the checked state. The setAttributes overloads and setters change these
 * fields and invalidate, while recycle() clears the line colour, bitmap and drawable so a reused
 * view falls back to the circle.
 */
package com.velberia.calendar.eventSet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velberia.calendar.R;

/**
 * 事件集合/Tag View，由一个圆点和文字组成，圆点由颜色组成，两种状态：正常和选中。
 * 通过调用
 * {@link #setAttributes(int, int, String, int)}或
 * {@link #setAttributes(int)}
 * {@link #setAttributes(android.graphics.Bitmap)}
 * 这三个方法来设置圆点样式。
 */

public class EventSetView extends ImageView {

    /**
     * Fixed at construction from XML attributes; a radius of -1 means onDraw derives it from the
     * width.
     */
    private final int mRadius;
    private final int mRingWidth;
    private final int mTextSize;
    private int mColor;
    private int mLineColor;
    //这个view支持两个状态，正常和选中
    private int mState;
    //线宽度
    private int mStrokeWidth;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_CHECKED = 1;

    //通过图片绘制，只支持正常状态
    private Bitmap mBitmapResource = null;
    //通过图片资源id，只支持正常状态
    private int mImageRes = 0;
    //是否是公共事件集合，0:不是公共的，1:是公共的
    private int mIsPublic;
    private Paint mPaint;
    private TextPaint mTextPaint;
    private Rect mTextRect;
    private String mTitle;

    public EventSetView(Context context) {
        this(context, null);
    }

    public EventSetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventSetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.EventSetView,
                0, 0);
        try {
            // Styleable entries are read by index, and the defaults apply when an attribute is
            // absent: ring 8 px, stroke 3 px, text 28 px.
            mRadius = a.getDimensionPixelSize(0, -1);
            mColor = a.getInt(1, 0xFF888888);
            mRingWidth = a.getDimensionPixelSize(2, 8);
            mState = a.getInteger(5, 0);
            mStrokeWidth = a.getDimensionPixelSize(6, 3);
            mIsPublic = a.getInteger(5, 0);
            mTextSize = a.getDimensionPixelSize(4, 28);
        } finally {
            // Releasing the TypedArray in finally frees it even if reading an attribute throws.
            a.recycle();
        }
        init();
    }

    /**
     * 回收View，需要在发布到RecyclerView的缓存里之前进行回收，以防上一个使用者设置进来的
     * 属性影响了这次缓存的重绘。
     */
    public void recycle() {
        // Colour, state, public flag and title are kept; the next setAttributes call overwrites
        // them.
        mLineColor = 0;
        mBitmapResource = null;
        mImageRes = 0;
        // Resource 0 clears the ImageView drawable that setAttributes(int) set.
        setImageResource(0);
    }

    public int getRadius() {
        return mRadius;
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
        mTextPaint = new TextPaint();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A positive resource id means the ImageView's own drawable is shown, so no circle or text
        // is painted.
        if (mImageRes > 0) {
            //do nothing， super will do
        } else {
            int strokeWidth = mStrokeWidth;
            // Derived radius example: width 100, stroke 3 and ring 8 give (100 - 6 - 16) / 2 = 39,
            // which leaves room for the stroke and the checked ring.
            int radius = mRadius == -1 ? (getWidth() - strokeWidth * 2 - mRingWidth * 2) / 2 : mRadius;

            if (mBitmapResource != null) {
                // The bitmap is scaled into a square of side 2 × radius centred in the view.
                Rect rect = new Rect(getWidth() / 2 - radius, getHeight() / 2 - radius,
                        getWidth() / 2 + radius, getHeight() / 2 + radius);
                canvas.drawBitmap(mBitmapResource, null, rect, mPaint);
            } else {
                mPaint.setColor(mColor);
                mPaint.setAntiAlias(true);
                int textColor = Color.WHITE;
                boolean drawHollowCircleWhenPublic = getResources().getBoolean(R.bool.
                        draw_hollow_circle_with_public_event_set);
                // A line colour takes priority over the public style: a ring in mLineColor is
                // drawn inset by half the stroke so it stays within radius, and the text takes the
                // set colour.
                if (mLineColor != 0) {
                    mPaint.setStrokeWidth(strokeWidth);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(mLineColor);
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius - strokeWidth / 2, mPaint);
                    textColor = mColor;
                } else if (mIsPublic == 1 && drawHollowCircleWhenPublic) {
                    // Public sets get a ring 2 px thicker than the normal stroke instead of a
                    // filled disc; the text takes the set colour because the centre stays
                    // unfilled.
                    mPaint.setStrokeWidth(strokeWidth + 2);
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, mPaint);
                    if (mState == STATE_CHECKED) {
                        mPaint.setStrokeWidth(strokeWidth - 1);
                        mPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius + mRingWidth, mPaint);
                    }
                    textColor = mColor;
                } else {
                    mPaint.setStrokeWidth(strokeWidth);
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, mPaint);
                    // The checked ring sits mRingWidth outside the dot and reuses the stroke width
                    // set above.
                    if (mState == STATE_CHECKED) {
                        mPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius + mRingWidth, mPaint);
                    }
                }
                if (!TextUtils.isEmpty(mTitle)) {
                    // Measures the first character and shifts the baseline by its centre so the
                    // glyph is centred vertically; Align.CENTER handles the horizontal centring.
                    mTextPaint.getTextBounds(mTitle, 0, 1, mTextRect);
                    mTextPaint.setColor(textColor);
                    canvas.drawText(mTitle, getWidth() / 2, getHeight() / 2 - mTextRect.exactCenterY(), mTextPaint);
                }
            }
        }
    }

    /**
     * 设置标签颜色等参数
     *
     * @param color    标签的颜色
     * @param status   标签的状态，正常或选中
     * @param title    标签的title，只显示第一个字符
     * @param isPublic 标签是否公开，0:不公开，1:公开
     */
    public void setAttributes(int color, int status, String title, int isPublic) {
        mState = status;
        mColor = color;
        mIsPublic = isPublic;
        // State, colour and public flag replace earlier values, but a line colour set earlier is
        // kept.
        setTitle(title);
        invalidate();
    }

    /**
     * 设置标签的颜色，色线颜色
     *
     * @param tagColor  标签的颜色
     * @param lineColor 色线颜色，非0时画空心圆
     * @param title     标签的title，只显示第一个字符
     */
    public void setAttributes(int tagColor, int lineColor, String title) {
        // Resets the state to normal and leaves mIsPublic unchanged; a non-zero line colour makes
        // onDraw draw an outlined ring.
        mState = STATE_NORMAL;
        mColor = tagColor;
        mLineColor = lineColor;
        setTitle(title);
        invalidate();
    }

    /**
     * 提供使用者一个画出自己图片的功能。
     *
     * @param bmp 图片
     */
    public void setAttributes(Bitmap bmp) {
        // onDraw uses the bitmap only while no drawable resource id is set; null falls back to the
        // circle.
        mBitmapResource = bmp;
        invalidate();
    }

    public void setAttributes(int resId) {
        // An id of 0 or less clears the drawable check, so onDraw paints the circle again.
        mImageRes = resId;
        setImageResource(resId);
        invalidate();
    }

    public void setState(int state) {
        mState = state;
        invalidate();
    }

    public void setIsPublic(int isPublic) {
        mIsPublic = isPublic;
        invalidate();
    }

    private void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            mTitle = null;
        } else {
            // Only the first character is kept; onDraw measures and draws exactly that character.
            mTitle = title.substring(0, 1);
        }
    }
}
