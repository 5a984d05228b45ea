/*
 * Draws the circular "me" avatar used in the feedback chat: a ring in the "me" colour with a short
 * pronoun label centered inside. Static paints, fonts and icon and colour tables are loaded once
 * by initVariables, which getMeBitmap4Chat triggers on its first call. getFontSize then picks the
 * label size from the scale of a Dimensions value.
 */
package com.velberia.calendar.feedback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.velberia.calendar.R;

import java.util.Locale;

/**
 * Helper class for drawing the letter tile pictures
 */
public class LetterTile {

    // The number of available tile colors for both alphabet tiles and non-alphabet tiles
    public static final int NUM_OF_TILE_COLORS = 6;
    /**
     * Start and sweep are in degrees clockwise from three o'clock; the ring is drawn from 63 + 81
     * = 144 degrees through 333 degrees, leaving a 27-degree gap between 117 and 144 degrees.
     */
    public static final int HEAD_START_ANGLE = 63;
    public static final int HEAD_SWEEP_ANGLE = 333;

    private static final String SANS_SERIF_FONT_FAMILY = "sans-serif-light";

    /**
     * Tables sized NUM_OF_TILE_COLORS + 1 = 7: index 0 holds the unknown entry and indexes 1 to 6
     * the coloured ones.
     */
    private static Bitmap[] mHeaderIcon = new Bitmap[NUM_OF_TILE_COLORS + 1];
    private static int[] mHeaderColor = new int[NUM_OF_TILE_COLORS + 1];
    private static Bitmap[] mChatHeaderIcon = new Bitmap[NUM_OF_TILE_COLORS + 1];
    /**
     * -1 means resources are not loaded yet; initVariables overwrites it with the "me" colour.
     */
    private static int mHeaderColorMe = -1;
    
    /**
     * Shared paints are changed by each draw call (colour, text size), so their settings carry
     * over between calls.
     */
    private static TextPaint mPaint = new TextPaint();
    private static Paint mCirclePaint = new Paint();
    
    private static int mTileFontColor;
    /** Reusable components to avoid new allocations */
    private static Rect mBounds;
    /** Letter tile */
    private static Typeface mSansSerifLight;
    private static int mTileLetterFontSize;
    /** Letter tile small*/
    private static int mTileLetterFontSizeSmall;
    /** Letter tile middle*/
    private static int mTileLetterFontSizeMiddle;

    /**
     * Loads every icon, colour, font size and paint setting from resources. It must run before
     * getFontSize or any drawing, since until then the static sizes are zero and mBounds is null.
     */
    public static void initVariables(Context context) {
        Resources res = context.getResources();

        mHeaderIcon[0] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_unknown);
        mHeaderIcon[1] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_1);
        mHeaderIcon[2] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_2);
        mHeaderIcon[3] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_3);
        mHeaderIcon[4] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_4);
        mHeaderIcon[5] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_5);
        mHeaderIcon[6] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_6);

        mHeaderColor[0] = res.getColor(R.color.header_color_unknown);
        mHeaderColor[1] = res.getColor(R.color.header_color_0);
        mHeaderColor[2] = res.getColor(R.color.header_color_1);
        mHeaderColor[3] = res.getColor(R.color.header_color_2);
        mHeaderColor[4] = res.getColor(R.color.header_color_3);
        mHeaderColor[5] = res.getColor(R.color.header_color_4);
        mHeaderColor[6] = res.getColor(R.color.header_color_5);

        mChatHeaderIcon[0] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_chat_unknown);
        mChatHeaderIcon[1] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_chat_1);
        mChatHeaderIcon[2] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_chat_2);
        mChatHeaderIcon[3] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_chat_3);
        mChatHeaderIcon[4] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_chat_4);
        mChatHeaderIcon[5] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_chat_5);
        mChatHeaderIcon[6] = BitmapFactory.decodeResource(res,
                R.drawable.feedback_header_icon_chat_6);

        mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        mTileLetterFontSizeSmall = res.getDimensionPixelSize(R.dimen.tile_letter_font_size_small);
        mTileLetterFontSizeMiddle = res.getDimensionPixelSize(R.dimen.tile_letter_font_size_middle);
        mTileFontColor = res.getColor(R.color.letter_tile_font_color);

        mSansSerifLight = Typeface.create(SANS_SERIF_FONT_FAMILY, Typeface.NORMAL);
        mBounds = new Rect();

        // CENTER alignment makes the x passed to drawText the horizontal midpoint of the text.
        mPaint.setTypeface(mSansSerifLight);
        mPaint.setColor(mTileFontColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setFilterBitmap(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(3.0f);//单位为像素
        mHeaderColorMe = res.getColor(R.color.header_color_me);
    }

    public static Bitmap getMeBitmap4Chat(Context context, String displayName) {
        Resources res = context.getResources();
        int width = res
                .getDimensionPixelSize(R.dimen.contact_header_image_width);
        int height = res
                .getDimensionPixelSize(R.dimen.contact_header_image_height);
        Dimensions dimensions = new Dimensions(width, height, Dimensions.SCALE_ONE);

        if (mHeaderColorMe == -1) {
            initVariables(context);
        }

        // Bitmap size comes from the contact header dimension resources. The Dimensions built from
        // it always uses SCALE_ONE here, so the full letter size is chosen.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // The oval is inset 1 pixel from each edge so the 3-pixel stroke stays mostly within the
        // bitmap.
        RectF oval = new RectF(1, 1, width - 1, height - 1);
        mCirclePaint.setColor(mHeaderColorMe);
        
        c.drawArc(oval, HEAD_START_ANGLE + 81, HEAD_SWEEP_ANGLE, false, mCirclePaint);

        int startIndex = 0;
        String header = res.getString(R.string.me_object_pronun);
        
        mPaint.setColor(mHeaderColorMe);
        mPaint.setTextSize(getFontSize(dimensions.scale));
        // Measures the whole label to get its height for vertical centering.
        mPaint.getTextBounds(header, startIndex, startIndex + header.length(), mBounds);
        // Labels that sort lexicographically between 一 and 龥, the bounds of the common CJK
        // ideograph block, are drawn 5 pixels higher than others.
        if (header.compareTo("一") > 0 && header.compareTo("龥") < 0) {
            // The baseline is the vertical centre plus half the text height; for example, a
            // 96-pixel-high bitmap with 30-pixel text bounds puts the baseline at 48 + 15 = 63, or
            // 58 on this branch.
            c.drawText(header,
                    dimensions.width / 2,
                    dimensions.height / 2 + ((mBounds.bottom - mBounds.top) / 2) - 5,
                    mPaint);
        } else {
            c.drawText(header,
                    dimensions.width / 2,
                    dimensions.height / 2 + ((mBounds.bottom - mBounds.top) / 2),
                    mPaint);
        }
        return bitmap;
    }

    /**
     * Maps scale to a font size by exact float match: 1.0 gives the full size, 0.75 the middle
     * size, and any other value, such as 0.5 or 0.25, the small size.
     */
    private static int getFontSize(float scale) {
        final int result;
        if (scale == Dimensions.SCALE_ONE) {
            result = mTileLetterFontSize;
        } else if (scale == Dimensions.SCALE_THREE_QUARTER) {
            result = mTileLetterFontSizeMiddle;
        } else {
            result = mTileLetterFontSizeSmall;
        }
        return result;
    }

    /**
     * Size of a tile in pixels plus the scale factor that selects its font size.
     */
    public static class Dimensions {
        public final static float SCALE_ONE = 1.0f;
        public final static float SCALE_THREE_QUARTER = 0.75f;
        public final static float SCALE_HALF = 0.5f;
        public final static float SCALE_QUARTER = 0.25f;
        public int width;
        public int height;
        public float scale;

        public Dimensions() {

        }

        public Dimensions(int width, int height, float scale) {
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        @Override
        public String toString() {
            // Prints only width and height, for example "Dimens [96 x 96]"; scale is left out.
            return String.format(Locale.getDefault(), "Dimens [%d x %d]", width, height);
        }
    }
}
