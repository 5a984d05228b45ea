/*
 * Snapshots screenView and cuts it into three horizontal strips at the two split lines, shown in
 * the upper, middle and lower image views of animRootView so the screen seems to open up around
 * the tapped row. An animator set slides the middle strip up and the lower strip down to reveal a
 * NewEventView placed under that row, and it loads either an existing event or a blank one as the
 * motion begins. One click listener, set on all three strips and registered as the new-event
 * view's cancel listener, plays the reverse motion and then hides the new-event view and the root.
 * Split lines are pixel offsets from the top of screenView, and the crops need 0 < upperSplitLine
 * < lowerSplitLine < measured height.
 */
package com.velberia.calendar.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velberia.calendar.R;
import com.velberia.calendar.widget.NewEventView;

/**
 * 点击Month/Week视图分离格子动画效果的 Helper 类
 * 本地新日程卡片、半透明蒙板等细节
 */

public class SplitAnimationHelper {
    /**
     * Duration in milliseconds of every animator in both the opening and the closing set, so the
     * two strips that move together start and stop together.
     */
    private static int ANIMATION_LENGTH = 400;

    /**
     * eventId above zero opens that event and any other value opens a blank one, chosenTime is
     * handed to the new-event view, cellXPosition sets its indicator, and weekRowHeight is how
     * much of the middle strip stays in view below the upper split line.
     */
    public static void splitAnimation(final View animRootView, View screenView, int upperSplitLine, int lowerSplitLine, final int cellXPosition, long eventId, long chosenTime, final int weekRowHeight) {
        final ImageView upImage = (ImageView) animRootView.findViewById(R.id.up_image);
        ImageView middleImagePlaceHolder = (ImageView) animRootView.findViewById(R.id.middle_image_placeholder);
        final ImageView middleImage = (ImageView) animRootView.findViewById(R.id.middle_image);
        ImageView downImage = (ImageView) animRootView.findViewById(R.id.down_image);

        final NewEventView newEventView = (NewEventView) animRootView.findViewById(R.id.new_event);

        // Dropping any old cache before enabling and rebuilding it makes the snapshot match what
        // screenView shows now.
        screenView.destroyDrawingCache();
        screenView.setDrawingCacheEnabled(true);
        screenView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        screenView.buildDrawingCache();
        Bitmap originalBitMap = screenView.getDrawingCache();

        // The three crops together cover the whole measured height. For example, a height of 1000
        // with split lines at 300 and 420 gives strips 300, 120 and 580 px tall.
        final int visibleHeight = screenView.getMeasuredHeight();
        final int visibleWidth = screenView.getMeasuredWidth();
        final Bitmap upImageSource = Bitmap.createBitmap(originalBitMap, 0, 0, visibleWidth, upperSplitLine);
        final Bitmap middleImageSource = Bitmap.createBitmap(originalBitMap, 0, upperSplitLine, visibleWidth, lowerSplitLine - upperSplitLine);
        final Bitmap downImageSource = Bitmap.createBitmap(originalBitMap, 0, lowerSplitLine, visibleWidth, visibleHeight - lowerSplitLine);

        // 确保调用: screenView.setDrawingCacheEnabled(false);
        originalBitMap.recycle();

        animRootView.setVisibility(View.VISIBLE);

        upImage.setImageBitmap(upImageSource);

        // 重设占位View大小与补图区域大小同步
        ViewGroup.LayoutParams lp = middleImagePlaceHolder.getLayoutParams();
        lp.height = middleImageSource.getHeight();
        middleImagePlaceHolder.setLayoutParams(lp);
        middleImagePlaceHolder.requestLayout();

        middleImage.setImageBitmap(middleImageSource);
        // The middle strip is placed by translation, not by layout, and starts exactly where it
        // was cut from, so the first frame looks the same as the live screen.
        middleImage.setTranslationY(upperSplitLine);

        downImage.setImageBitmap(downImageSource);

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击蒙板区取消新建日程
                CommonUtil.hideKeyboard(animRootView);

                // This reverses the opening move of the middle strip. With upperSplitLine 300, a
                // strip 120 tall and a row 40 tall, it goes from 220 back to 300.
                ObjectAnimator upImageAnimator = ObjectAnimator.ofFloat(middleImage, "translationY", -middleImageSource.getHeight() + weekRowHeight + upperSplitLine, upperSplitLine);
                upImageAnimator.setDuration(ANIMATION_LENGTH);

                // This returns the lower strip to its laid-out place. It reads getHeight() because
                // the new-event view has been laid out by now, while the opening move used the
                // measured height.
                ObjectAnimator downImageAnimator = ObjectAnimator.ofFloat(downImage, "translationY", newEventView.getHeight() - middleImageSource.getHeight() + weekRowHeight, 0);
                downImageAnimator.setDuration(ANIMATION_LENGTH);

                AnimatorSet set = new AnimatorSet();
                set.play(upImageAnimator).with(downImageAnimator);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The cleanup runs only at the end of the animation, so the new-event view
                        // and the root stay visible until the strips have closed over them.
                        newEventView.setVisibility(View.INVISIBLE);
                        newEventView.cancel();
                        animRootView.setVisibility(View.GONE);
                    }
                });
                set.start();
            }
        };
        // 注册新建日程回调接口
        newEventView.setCancelListener(cancelListener);
        // 定位新日程位置
        newEventView.setChosenTime(chosenTime);
        // 蒙板区域设置点击取消效果
        downImage.setOnClickListener(cancelListener);
        upImage.setOnClickListener(cancelListener);
        middleImage.setOnClickListener(cancelListener);

        newEventView.setVisibility(View.VISIBLE);
        // MeasureSpec value 0 means UNSPECIFIED, so this gives the view's natural height before
        // any layout pass; the lower strip's travel distance below depends on that height.
        newEventView.measure(0, 0);

        // Places the new-event view directly under the tapped row, at the upper split line plus
        // one row height.
        newEventView.setTranslationY(weekRowHeight + upperSplitLine);
        // Reports every long press as handled and does nothing else with it.
        newEventView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        // 设置点击的位置
        newEventView.setIndicatorPositionX(cellXPosition);
        // Lifts the middle strip by its height minus weekRowHeight, so only weekRowHeight of it
        // stays below the upper split line. With 300, 120 and 40, it moves from 300 to 220.
        ObjectAnimator middleImageAnimator = ObjectAnimator.ofFloat(middleImage, "translationY", upperSplitLine, -middleImageSource.getHeight() + weekRowHeight + upperSplitLine);
        middleImageAnimator.setDuration(ANIMATION_LENGTH);

        // Pushes the lower strip down by the new-event height minus the part of the middle strip
        // that was lifted away. With a new-event height of 500, a strip of 120 and a row of 40, it
        // moves 420 px. If the strip starts at lowerSplitLine 420, it ends at 840, which is the
        // bottom of the new-event view (300 + 40 + 500).
        ObjectAnimator downImageAnimator = ObjectAnimator.ofFloat(downImage, "translationY", 0, newEventView.getMeasuredHeight() - middleImageSource.getHeight() + weekRowHeight);
        downImageAnimator.setDuration(ANIMATION_LENGTH);

        AnimatorSet set = new AnimatorSet();
        set.play(middleImageAnimator).with(downImageAnimator);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The view is loaded when the opening animation starts, so its content fills in
                // while the strips are still moving.
                if (eventId > 0) {
                    newEventView.initWithEventId(eventId);
                } else {
                    newEventView.initWithoutEvent();
                }
            }
        });
        set.start();

        // 确保调用: screenView.setDrawingCacheEnabled(false);
        screenView.setDrawingCacheEnabled(false);
    }

}
