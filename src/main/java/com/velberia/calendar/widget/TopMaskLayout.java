/*
 * Overlay layout that plays an add-tag animation. A snapshot of a tag view is placed over the
 * tag's spot, then shrinks and slides until its center sits on a given point, and is removed
 * afterwards. startAddTagAnimation computes the start position, scale and offsets in window
 * coordinates and adds the snapshot. startAnimation then runs the combined scale and move, and
 * calls back when it ends.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velberia.calendar.R;
import com.velberia.calendar.eventSet.TagItemView;

import java.util.ArrayList;
import java.util.List;

public class TopMaskLayout extends RelativeLayout {

    private List<ImageView> mTagDots;
    private Context mContext;
    /**
     * Target size of the shrunk snapshot; it is static, so each constructed instance sets it
     * again.
     */
    private static int TAG_DOT_WIDTH;

    public TopMaskLayout(Context context) {
        this(context, null);
    }

    public TopMaskLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopMaskLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.layout_top_mask, this);
        mContext = context;
        TAG_DOT_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.tag_dot_width);
        mTagDots = new ArrayList<ImageView>();
    }

    private void startAnimation(final View view, int duration, float xOffset, float yOffset,
            float scale, AddTagCallBack callBack) {
        // Passing true makes both parts share the accelerate-decelerate interpolator set below.
        AnimationSet animationSet = new AnimationSet(true);
        // The pivot is given in absolute pixels, so scaling shrinks toward the top-left corner;
        // the translation offsets are computed with that in mind.
        animationSet.addAnimation(new ScaleAnimation(1F, scale, 1F, scale,
                0.5F, 0.5F));
        animationSet.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0F,
                Animation.ABSOLUTE, xOffset, Animation.ABSOLUTE, 0F,
                Animation.ABSOLUTE, yOffset));
        animationSet.setDuration(duration);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden at once but removed 500 ms later through a Handler on the
                // calling thread's looper; the callback runs right away, before that removal.
                view.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        removeView(view);
                    }
                }, 500);
                if (callBack != null) {
                    callBack.onAnimationEnd();
                }
            }
        });
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animationSet);
    }

    public void startAddTagAnimation(TagItemView sourceTag, float[] destinCenterLocation,
            int duration, AddTagCallBack callBack) {
        // The drawing cache must be on for getDrawingCache to give a bitmap of the tag.
        if (!sourceTag.isDrawingCacheEnabled()) {
            sourceTag.setDrawingCacheEnabled(true);
        }
        Bitmap sourceBm = Bitmap.createBitmap(sourceTag.getDrawingCache());

        int[] startLocation = new int[2];
        sourceTag.getLocationInWindow(startLocation);
        // Chosen so the snapshot's height ends equal to the dot width. Example: dot width 12 and
        // tag height 48 give 0.25, so a 200 px wide tag ends 50 px wide, and xOffset is the target
        // x minus 25 minus the start x.
        float scale = (float) TAG_DOT_WIDTH / sourceTag.getHeight();
        float xOffset = destinCenterLocation[0] - scale * sourceTag.getWidth() / 2
                - startLocation[0];
        float yOffset = destinCenterLocation[1] - scale * sourceTag.getHeight() / 2
                - startLocation[1];

        // Turns the tag's window position into margins relative to this layout, so the snapshot
        // first covers the tag exactly.
        int[] location = new int[2];
        getLocationInWindow(location);
        location[0] = startLocation[0] - location[0];
        location[1] = startLocation[1] - location[1];

        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                sourceTag.getWidth(), sourceTag.getHeight());
        params.setMargins(location[0], location[1], 0, 0);
        imageView.setImageBitmap(sourceBm);
        addView(imageView, params);
        startAnimation(imageView, duration, xOffset, yOffset, scale, callBack);
    }


    /**
     * Notified when the snapshot's animation ends.
     */
    public interface AddTagCallBack {
        public void onAnimationEnd();
    }
}
