/*
 * Draws six rounded bars that either follow recent volume values or, while animating, move in a
 * sine wave. setVolume pushes a new level onto the front of a fixed six-entry history, and
 * drawBarFrame turns each entry into a bar height through a decelerating curve. setAnimating
 * switches to the wave, which is driven by a repeating 0 to 360 ValueAnimator, and freezes the
 * history. Each draw posts another invalidate after 32 ms, so the view keeps redrawing. The canvas
 * size is taken on the first draw and reused after that.
 */
package com.android.calendar.event.nlpwizard;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.velberia.calendar.R;

import java.util.LinkedList;

/**
 * 定制音量波形View
 * 
 */
public class VolumeVisualizerView extends View {

    private boolean animating;
    /**
     * Newest level first; entry i sets the height of the i-th bar from the left.
     */
    private LinkedList<Integer> volumeLevels;
    private int barGap;

    /**
     * -1 until the first onDraw caches the view size. Later size changes are not picked up.
     */
    private int canvasHeight = -1;
    private int canvasWidth = -1;

    private int barColor;
    private Paint barPaint = new Paint();
    private Rect barRect = new Rect();

    private DecelerateInterpolator decelerateInterpolator;
    private IntEvaluator intEvaluator;
    private ValueAnimator animator;

    public VolumeVisualizerView(Context context) {
        this(context, null);
    }

    public VolumeVisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeVisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        barGap = (int) context.getResources().getDimension(R.dimen.ui_6_dp);
        barColor = context.getResources().getColor(R.color.speech_btn_text_color);

        decelerateInterpolator = new DecelerateInterpolator();
        intEvaluator = new IntEvaluator();

        // Phase angle in degrees: one sweep from 0 to 360 every 2000 ms, restarting for
        // Integer.MAX_VALUE repeats.
        animator = ValueAnimator.ofInt(0, 360);
        animator.setInterpolator(new LinearInterpolator());
        animator.setEvaluator(new IntEvaluator());
        animator.setDuration(2000);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(Integer.MAX_VALUE);

        resetLevels();
    }

    private void resetLevels() {
        if (volumeLevels == null) {
            volumeLevels = new LinkedList<Integer>();
        }
        // Six bars at level 4; setVolume keeps the list length unchanged after that.
        volumeLevels.clear();
        for (int i = 0; i < 6; ++i) {
            volumeLevels.add(4);
        }
    }

    public void setVolume(int newVolume) {
        if (!animating) {
            // Volumes below 4 are raised to 4 before 3 is subtracted, so levels start at 1; e.g. 2
            // gives 1 and 10 gives 7.
            int factored = Math.max(newVolume, 4) - 3;
            // Adding at the front and dropping the last entry keeps six entries and shifts older
            // levels one bar to the right.
            volumeLevels.addFirst(factored);
            volumeLevels.removeLast();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasHeight == -1 || canvasWidth == -1) {
            canvasHeight = getHeight();
            canvasWidth = getWidth();
        }

        drawBars(canvas, canvasHeight, canvasWidth);
    }

    /**
     * Seven gaps are reserved, one before each bar and one after the last. For example, width 600
     * and gap 18 give bars (600 - 126) / 6 = 79 wide. The height unit is height / 54, e.g. 10 for
     * a height of 540.
     */
    private void drawBars(Canvas canvas, int canvasHeight, int canvasWidth) {
        // 因为最后的闭合都是半圆，所以barGap需要加上半圆的直径，所以像下面这样
        int barWidth = (canvasWidth - 7 * barGap) / 6;

        // 中间为波动中线,即最矮的波动
        int verticalMiddle = canvasHeight / 2;
        // 音量在0-30之强，那么，最宽点，与之匹配
        int maxHeight = (canvasHeight / 54);

        drawBarFrame(canvas, canvasWidth, verticalMiddle, barWidth, maxHeight);
    }

    private void drawBarFrame(Canvas canvas, int canvasWidth, int verticalMiddle, int barWidth,
                              int maxBarHeight) {

        Paint paint = barPaint;
        Rect rect = barRect;
        paint.setColor(barColor);
        int bh;
        // 条宽的一半
        int halfBarW = barWidth / 2;
        int startX = barGap + halfBarW;
        boolean noise;
        int v = 0;
        // Current animator angle. Each bar adds 60 before use, so bar i uses this angle + 60 * (i
        // + 1).
        int animatedVal = (Integer) animator.getAnimatedValue();
        for (int i = 0; i < 6; i++) {
            noise = false;
            if (animating) {
                // While animating, every bar uses a height unit of 1 and only its centre moves.
                v = 1;
                // 每一条相位依次错开 60 度
                animatedVal += 60;
                // The centre moves up to 6 pixels above or below the middle, since waveOffset
                // returns middle + 6 * sin(angle).
                bh = waveOffset(i, 6, verticalMiddle, animatedVal);
            } else {
                bh = verticalMiddle;
                // Static mode: level / 30 is eased, then mapped back onto 0 to 30. For example,
                // level 4 gives 0.133, which eases to about 0.249, and 30 * 0.249 truncates to 7.
                float percents = (0f + volumeLevels.get(i)) / 30f;
                float factor = decelerateInterpolator.getInterpolation(percents);
                v = intEvaluator.evaluate(factor, 0, 30);
                // Even-index bars are drawn at 90 % of their height.
                noise = (i % 2 == 0);
            }
            // This equals barGap + i * (barGap + barWidth), e.g. 18, 115 and 212 for the first
            // three bars with the sizes above.
            int barLeft = startX - halfBarW + i * (barGap + barWidth);
            rect.left = barLeft;
            layoutBar(barWidth, maxBarHeight, rect, bh, v, noise);
            drawRoundBar(canvas, paint, rect, halfBarW);
        }
        // Schedules the next frame in 32 ms on every draw, whether or not anything changed.
        this.postInvalidateDelayed(32);
    }

    private int waveOffset(int i, int amp, int verticalMiddle, float angle) {
        return (int) (verticalMiddle + amp * Math.sin(Math.toRadians(angle)));
    }

    private void drawRoundBar(Canvas canvas, Paint paint, Rect rect, int halfBarW) {
        // 绘制矩形
        canvas.drawRect(rect, paint);
        // 绘制两帽
        int cx = (rect.left + rect.right) / 2;
        // The caps are circles of radius halfBarW centred on the top and bottom edges, so each bar
        // reaches halfBarW beyond its rect at both ends.
        canvas.drawCircle(cx, rect.top, halfBarW, paint);
        canvas.drawCircle(cx, rect.bottom, halfBarW, paint);
    }

    /**
     * bh is a half-height: the rect spans bh above and bh below the centre. With unit 10 and value
     * 7, a bar reaches 70 each way, or 63 for a noise bar.
     */
    private void layoutBar(int barWidth, int maxBarHeight, Rect rect, int verticalMiddle, int p,
                           boolean noise) {
        // 每一条矩形的高度由音量插值得到
        int bh = noise ? (int) (maxBarHeight * p * 0.9) : maxBarHeight * p;
        int halfBarH = bh;
        // 定义矩形长宽值
        rect.right = rect.left + barWidth;
        rect.bottom = verticalMiddle + halfBarH;
        rect.top = verticalMiddle - halfBarH;
    }

    /**
     * 设置是否波动
     */
    public void setAnimating(boolean animating) {
        // Starting resets the history to six level-4 entries and starts the animator if it is not
        // running. Stopping cancels it, and setVolume takes effect again once the flag is cleared.
        if (animating) {
            resetLevels();
            if (!animator.isRunning()) {
                animator.start();
            }
        } else {
            if (animator.isRunning()) {
                animator.cancel();
            }
        }
        this.animating = animating;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible clears any old volume history.
        if (visibility == View.VISIBLE) {
            resetLevels();
        }
    }
}
