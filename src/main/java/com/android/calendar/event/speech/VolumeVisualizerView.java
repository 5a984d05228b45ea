/*
 * Draws mSampleCount rounded bars in one of two modes. In volume mode, setVolume pushes readings
 * into a fixed-length history and each bar's height follows one reading through a decelerating
 * curve. In wave mode, turned on by wave(true), a looping 0–360 animator moves each bar's centre
 * along a phase-shifted sine. Each draw schedules the next one, so the view keeps redrawing while
 * it is drawn.
 */
package com.android.calendar.event.speech;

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

public class VolumeVisualizerView extends View {
		
		/**
		 * Cached on the first onDraw; -1 means not yet read.
		 */
		private int mHeight = -1;

		private int mWidth = -1;

		private int mInnerMargin;

		private static final int mMinVolume = 4;

		private static final int mMaxVolume = 30;

		private static final int mSampleCount = 6;
		
		private static final int mShakeLimit = 3;
		
		private LinkedList<Integer> mVolumes;

		private Paint mPaint = new Paint();

		private Rect mRect = new Rect();

		private int mVoiceWaveColor;

		private DecelerateInterpolator mInterpolator;

		private ValueAnimator mWaveAnim;

		private IntEvaluator mEvaluator;
		
		private static final int mWaveMaxValue = 360;

		private static final int mWaveCell = mSampleCount;

		private boolean mWave;

		public VolumeVisualizerView(Context context, AttributeSet attrs, int defStyle) {
				super(context, attrs, defStyle);
				mInnerMargin = (int) context.getResources()
						.getDimension(R.dimen.ui_6_dp);
				mVoiceWaveColor = context.getResources().getColor(
						R.color.speech_btn_text_color);
				mInterpolator = new DecelerateInterpolator();
				mEvaluator = new IntEvaluator();
				// One sine cycle every two seconds, repeated until wave(false) cancels it.
				mWaveAnim = ValueAnimator.ofInt(0, mWaveMaxValue);
				mWaveAnim.setInterpolator(new LinearInterpolator());
				mWaveAnim.setEvaluator(new IntEvaluator());
				mWaveAnim.setDuration(2000L);
				mWaveAnim.setRepeatMode(ValueAnimator.RESTART);
				mWaveAnim.setRepeatCount(Integer.MAX_VALUE);
				resetVolumes();
		}

		public VolumeVisualizerView(Context context) {
				this(context, null);
		}

		public VolumeVisualizerView(Context context, AttributeSet attrs) {
				this(context, attrs, 0);
		}

		private void resetVolumes() {
				if (mVolumes == null)
						mVolumes = new LinkedList<Integer>();
				mVolumes.clear();
				for (int i = 0; i < mSampleCount; i++) {
						mVolumes.add(mMinVolume);
				}
		}

		public void setVolume(int volume) {
				// Readings are floored at 4 and then lowered by 3, so 2 becomes 1 and 20 becomes
				// 17. addFirst plus removeLast keeps exactly mSampleCount entries, with the newest
				// at index 0, the leftmost bar.
				volume = Math.max(volume, mMinVolume);
				//noise
				volume = volume - mShakeLimit;
				mVolumes.addFirst(volume);
				mVolumes.removeLast();
		}

		@Override
		protected void onDraw(Canvas canvas) {
				if (mHeight == -1 || mWidth == -1) {
						mHeight = getHeight();
						mWidth = getWidth();
				}
				onDrawInner(canvas, mHeight, mWidth);
		}

		private void onDrawInner(Canvas canvas, int height, int width) {
				// Six bars share the width with seven margins: a width of 300 and a margin of 6
				// give (300 - 42) / 6 = 43 px per bar.
				int rectW = (width - (mInnerMargin * (mSampleCount + 1)))
						/ (mSampleCount);
				int unitH = height / 54;
				drawRects(canvas, width, height, rectW, unitH);
		}

		private void drawRects(Canvas canvas, int width, int height, int rectW,
													 int unitH) {
				Paint paint = mPaint;
				Rect rect = mRect;

				paint.setColor(mVoiceWaveColor);
				int centerY = height / 2;
				int halfRectW = rectW / 2;
				int centerX = mInnerMargin + halfRectW;
				// Each bar adds 60 degrees, so neighbouring bars sit a sixth of a cycle apart.
				int offset = mWaveMaxValue / mSampleCount;
				int evaluateValue = (int) mWaveAnim.getAnimatedValue();
				for (int i = 0; i < mSampleCount; i++) {

						int realCenterY = centerY;
						boolean needShrink = false;
						// In wave mode round stays 1, so bars keep a one-unit height and only
						// their centres move.
						int round = 1;
						if (mWave) {
								evaluateValue += offset;
								realCenterY = getCenterY(i, mWaveCell, realCenterY, evaluateValue);
						} else {
								round = mVolumes.get(i);

								// A reading of 15 gives fraction 0.5, which the decelerate curve
								// turns into 1 - 0.5² = 0.75, and IntEvaluator into 22 units.
								float fraction = (0f + round)
										/ (0f + (mMaxVolume));
								round = mEvaluator.evaluate(
										mInterpolator.getInterpolation(fraction), 0, mMaxVolume);
								needShrink = i % 2 == 0;
						}

						rect.left = (centerX - (halfRectW)) + (mInnerMargin + rectW) * i;

						setRect(rectW, unitH, rect, realCenterY, round, needShrink);
						drawRect(canvas, paint, rect, halfRectW);
				}
				// About 32 ms per frame, with no outside invalidation needed.
				postInvalidateDelayed(32);
		}

		private int getCenterY(int i, int cell, int dflt, float value) {
				double y = Math.toRadians(value);
				y = Math.sin(y);
				// With cell 6, the centre shifts at most 6 px up or down.
				return (int) (y * cell + dflt);
		}

		private void drawRect(Canvas canvas, Paint paint, Rect rect, int halfRectW) {
				canvas.drawRect(rect, paint);
				int cX = (rect.left + rect.right) / 2;
				// These circles round off the bar's ends.
				canvas.drawCircle(cX, rect.top, halfRectW, paint);
				canvas.drawCircle(cX, rect.bottom, halfRectW, paint);
		}

		private void setRect(int W, int unit, Rect rect, int cY, int round, boolean needShrink) {
				// The bar spans H above and below cY; with shrink, the 0.9 scaling is truncated
				// back to an int.
				int H = unit * round;
				if (needShrink) {
						H *= 0.9;
				}
				rect.right = rect.left + W;
				rect.bottom = H + cY;
				rect.top = cY - H;
		}

		public void wave(boolean on) {
				if (on) {
						if (!mWaveAnim.isRunning()) {
								mWaveAnim.start();
						}
				} else {
						if (mWaveAnim.isRunning()) {
								mWaveAnim.cancel();
						}
				}
				mWave = on;
		}

		@Override
		public void setVisibility(int visibility) {
				super.setVisibility(visibility);
				if (visibility == View.VISIBLE) {
						resetVolumes();
				}
		}

}
