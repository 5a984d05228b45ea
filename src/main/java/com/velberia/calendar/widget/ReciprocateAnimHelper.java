/*
 * Each entry point builds an animator, attaches an ActionListener subclass whose reset puts the
 * row's views back at rest, and starts it. When the animator ends, reset runs before the caller's
 * ActionInterface hears the outcome, so the callback sees restored views.
 */
package com.velberia.calendar.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animations of a swiped event row before its action runs: a delete slides the row's content out
 * and folds the row away, an edit slides the content back into place. The action runs when the
 * animation ends; a cancelled animation reports a failure.
 */
public class ReciprocateAnimHelper {

    public interface ActionInterface {
        void onSuccess();

        void onFailure();
    }

    public static void uiDelete(Context context, final View rowView, final View contentView,
            int duration, final ActionInterface action) {
        final ViewGroup.LayoutParams lp = rowView.getLayoutParams();
        // The height is taken from the layout params, which may hold a fixed size or a flag such
        // as WRAP_CONTENT, so reset can put back exactly that value.
        final int height = lp.height;
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(contentView, "translationX", 0,
                -rowView.getWidth());
        // Each animated value is written into the layout params, so the row shrinks from its
        // measured height to 0 and the rows below close the gap.
        ValueAnimator foldAway = ValueAnimator.ofInt(rowView.getHeight(), 0);
        foldAway.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                rowView.setLayoutParams(lp);
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(slideOut, foldAway);
        // AnimatorSet.setDuration gives each child this duration, and they play one after the
        // other: a duration of 400 ms gives a 200 ms slide, then a 200 ms fold.
        set.setDuration(duration / 2);
        set.addListener(new ActionListener(action) {
            @Override
            void reset() {
                // The row is reused for another event, so it gets its size and place back.
                lp.height = height;
                rowView.setLayoutParams(lp);
                contentView.setTranslationX(0);
                contentView.scrollTo(0, 0);
            }
        });
        set.start();
    }

    public static void uiEdit(Context context, View rowView, final View contentView, int duration,
            final ActionInterface action) {
        // Animates scrollX from the content's current offset back to 0 over the whole duration.
        ObjectAnimator slideBack = ObjectAnimator.ofInt(contentView, "scrollX",
                contentView.getScrollX(), 0);
        slideBack.setDuration(duration);
        slideBack.addListener(new ActionListener(action) {
            @Override
            void reset() {
                contentView.scrollTo(0, 0);
            }
        });
        slideBack.start();
    }

    private abstract static class ActionListener extends AnimatorListenerAdapter {
        private final ActionInterface mAction;
        private boolean mCancelled;

        ActionListener(ActionInterface action) {
            mAction = action;
        }

        abstract void reset();

        @Override
        public void onAnimationCancel(Animator animation) {
            // Android calls onAnimationEnd after onAnimationCancel, so this flag only decides
            // which callback the end reports.
            mCancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            reset();
            if (mAction == null) {
                return;
            }
            // A cancelled animation is still reset, then reports onFailure; with no action, only
            // the reset runs.
            if (mCancelled) {
                mAction.onFailure();
            } else {
                mAction.onSuccess();
            }
        }
    }
}
