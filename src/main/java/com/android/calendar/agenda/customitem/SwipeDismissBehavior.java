/*
 * Routes a CoordinatorLayout child's touches into a ViewDragHelper that is created on the first
 * intercepted touch. The drag callback limits horizontal movement to one width in the allowed
 * directions, pins the vertical position, fades the child with distance and reports signed
 * progress. On release it chooses between sliding out and snapping back, and SettleRunnable
 * animates there frame by frame. onDismiss fires only once a dismissal has settled, or at once
 * when no movement is left. interceptingEvents carries the decision made on ACTION_DOWN through
 * the rest of the gesture.
 */
package com.android.calendar.agenda.customitem;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The agenda row's copy of the design library's swipe-to-dismiss behaviour: a child of a
 * CoordinatorLayout can be swiped sideways; released far or fast enough it slides out and the
 * listener is told the direction, otherwise it slides back. The listener also hears the signed
 * progress of the swipe so the row can grow its action icons.
 */
public class SwipeDismissBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /** Swipe towards the end (right in left-to-right layouts). */
    public static final int SWIPE_DIRECTION_START_TO_END = 0;
    /** Swipe towards the start. */
    public static final int SWIPE_DIRECTION_END_TO_START = 1;
    /**
     * The default: both swipe directions are allowed and either one can dismiss.
     */
    public static final int SWIPE_DIRECTION_ANY = 2;

    /**
     * These mirror the helper's states, so values from getDragState and onDragStateChanged can be
     * compared with them.
     */
    public static final int STATE_IDLE = ViewDragHelper.STATE_IDLE;
    public static final int STATE_DRAGGING = ViewDragHelper.STATE_DRAGGING;
    public static final int STATE_SETTLING = ViewDragHelper.STATE_SETTLING;

    /**
     * A release without a fling dismisses once the view has moved half its width.
     */
    private static final float DEFAULT_DRAG_DISMISS_THRESHOLD = 0.5f;
    private static final float DEFAULT_ALPHA_START_DISTANCE = 0f;
    /**
     * By default the fade runs from the rest position to the dismiss threshold, so the view is
     * fully transparent at half its width.
     */
    private static final float DEFAULT_ALPHA_END_DISTANCE = DEFAULT_DRAG_DISMISS_THRESHOLD;

    public interface OnDismissListener {
        /** The view was swiped out in the given direction. */
        void onDismiss(View view, int direction);

        void onDragStateChanged(int state);

        /**
         * The view moved: percentage of its width, positive towards the end, negative towards
         * the start.
         */
        void onSwipeProgress(float percentage, int direction);
    }

    private ViewDragHelper viewDragHelper;
    private OnDismissListener listener;
    private boolean interceptingEvents;
    private float dragDismissThreshold = DEFAULT_DRAG_DISMISS_THRESHOLD;
    private int swipeDirection = SWIPE_DIRECTION_ANY;
    private float alphaStartSwipeDistance = DEFAULT_ALPHA_START_DISTANCE;
    private float alphaEndSwipeDistance = DEFAULT_ALPHA_END_DISTANCE;

    public void setListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public void setSwipeDirection(int direction) {
        swipeDirection = direction;
    }

    public void setDragDismissDistance(float distance) {
        // Values outside 0 to 1 are pinned. For example, 1.5 becomes 1.
        dragDismissThreshold = clamp(0f, distance, 1f);
    }

    /** Fraction of the width after which the view starts fading. */
    public void setStartAlphaSwipeDistance(float fraction) {
        alphaStartSwipeDistance = clamp(0f, fraction, 1f);
    }

    /** Fraction of the width at which the view is fully faded. */
    public void setEndAlphaSwipeDistance(float fraction) {
        alphaEndSwipeDistance = clamp(0f, fraction, 1f);
    }

    /**
     * Every view can be captured. A subclass can return false here to refuse a drag.
     */
    public boolean canSwipeDismissView(View view) {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Starts from the previous decision, so the moves after an accepted down keep reaching the
        // helper.
        boolean dispatchEventToHelper = interceptingEvents;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the child turns interception on for the gesture.
                interceptingEvents = parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY());
                dispatchEventToHelper = interceptingEvents;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel turn interception off for later events. This event still reaches
                // the helper if the down turned it on.
                interceptingEvents = false;
                break;
            default:
                break;
        }
        if (dispatchEventToHelper) {
            ensureViewDragHelper(parent);
            return viewDragHelper.shouldInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Before the first intercepted down there is no helper, and touches are not consumed.
        if (viewDragHelper != null) {
            viewDragHelper.processTouchEvent(event);
            return true;
        }
        return false;
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        private static final int INVALID_POINTER_ID = -1;
        private int originalCapturedViewLeft;
        // The pointer holding the capture. While it is set, other pointers cannot take the view.
        private int activePointerId = INVALID_POINTER_ID;

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // The pointer already dragging may capture the view again.
            return (activePointerId == INVALID_POINTER_ID || activePointerId == pointerId)
                    && canSwipeDismissView(child);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            this.activePointerId = activePointerId;
            // The rest position. Distance, direction, fade and the settle target are all measured
            // from here.
            originalCapturedViewLeft = capturedChild.getLeft();
            ViewParent parent = capturedChild.getParent();
            if (parent != null) {
                // Stops ancestors, such as a scrolling list, from taking the gesture mid-drag.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (listener != null) {
                listener.onDragStateChanged(state);
            }
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            // Frees the capture so any pointer can start the next drag.
            activePointerId = INVALID_POINTER_ID;
            int childWidth = child.getWidth();
            int targetLeft;
            boolean dismiss = false;
            if (shouldDismiss(child, xvel)) {
                // The view slides one full width past the rest position, on the side it was
                // dragged to.
                targetLeft = child.getLeft() < originalCapturedViewLeft
                        ? originalCapturedViewLeft - childWidth : originalCapturedViewLeft + childWidth;
                dismiss = true;
            } else {
                targetLeft = originalCapturedViewLeft;
            }
            // Direction comes from the position, not the velocity. A view exactly at rest counts
            // as start-to-end.
            int direction = child.getLeft() < originalCapturedViewLeft
                    ? SWIPE_DIRECTION_END_TO_START : SWIPE_DIRECTION_START_TO_END;
            // True while movement remains. The runnable then steps the view each frame and
            // dismisses at the end.
            if (viewDragHelper.settleCapturedViewAt(targetLeft, child.getTop())) {
                ViewCompat.postOnAnimation(child, new SettleRunnable(child, dismiss, direction));
            } else if (dismiss && listener != null) {
                listener.onDismiss(child, direction);
            }
        }

        private boolean shouldDismiss(View child, float xvel) {
            // Any fling dismisses when both directions are allowed. Otherwise only a fling in the
            // allowed direction dismisses. A fling decides on its own, however little the view
            // moved.
            if (xvel != 0f) {
                boolean towardsEnd = xvel > 0;
                if (swipeDirection == SWIPE_DIRECTION_ANY) {
                    return true;
                } else if (swipeDirection == SWIPE_DIRECTION_START_TO_END) {
                    return towardsEnd;
                } else {
                    return !towardsEnd;
                }
            }
            // Without a fling, distance decides. With a 400 px width and a 0.5 threshold, the
            // limit is 200 px: 150 px snaps back and 200 px dismisses.
            int distance = child.getLeft() - originalCapturedViewLeft;
            int threshold = Math.round(child.getWidth() * dragDismissThreshold);
            return Math.abs(distance) >= threshold;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A nonzero range lets the helper treat horizontal movement as a drag.
            return child.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min;
            int max;
            // Each allowed direction opens one width of travel. For example, with the rest
            // position at 0 and width 400, start-to-end allows 0 to 400 and any direction allows
            // -400 to 400.
            if (swipeDirection == SWIPE_DIRECTION_START_TO_END) {
                min = originalCapturedViewLeft;
                max = originalCapturedViewLeft + child.getWidth();
            } else if (swipeDirection == SWIPE_DIRECTION_END_TO_START) {
                min = originalCapturedViewLeft - child.getWidth();
                max = originalCapturedViewLeft;
            } else {
                min = originalCapturedViewLeft - child.getWidth();
                max = originalCapturedViewLeft + child.getWidth();
            }
            return clamp(min, left, max);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the current top, so the view never moves vertically.
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
            float width = child.getWidth();
            float startAlphaDistance = originalCapturedViewLeft + width * alphaStartSwipeDistance;
            float endAlphaDistance = originalCapturedViewLeft + width * alphaEndSwipeDistance;
            // Both thresholds and moved carry the same rest offset, so only the absolute distance
            // counts. With width 400, start 0 and end 0.5, a move of 100 px gives alpha 1 -
            // 100/200 = 0.5.
            float moved = Math.abs(left - originalCapturedViewLeft) + originalCapturedViewLeft;
            if (moved <= startAlphaDistance) {
                child.setAlpha(1f);
            } else if (moved >= endAlphaDistance) {
                child.setAlpha(0f);
            } else {
                float distance = fraction(startAlphaDistance, endAlphaDistance, moved);
                child.setAlpha(clamp(0f, 1f - distance, 1f));
            }
            if (listener != null && width > 0) {
                // For example, 100 px towards the start on a 400 px view gives -0.25, reported as
                // end-to-start.
                float percentage = (left - originalCapturedViewLeft) / width;
                listener.onSwipeProgress(percentage,
                        percentage < 0 ? SWIPE_DIRECTION_END_TO_START : SWIPE_DIRECTION_START_TO_END);
            }
        }
    };

    private void ensureViewDragHelper(ViewGroup parent) {
        if (viewDragHelper == null) {
            viewDragHelper = ViewDragHelper.create(parent, dragCallback);
        }
    }

    private class SettleRunnable implements Runnable {
        private final View view;
        private final boolean dismiss;
        private final int direction;

        SettleRunnable(View view, boolean dismiss, int direction) {
            this.view = view;
            this.dismiss = dismiss;
            this.direction = direction;
        }

        @Override
        public void run() {
            // continueSettling moves the view one step and reports whether more remain. The
            // runnable reposts itself until the settle is done.
            if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            } else if (dismiss && listener != null) {
                listener.onDismiss(view, direction);
            }
        }
    }

    public int getDragState() {
        return viewDragHelper != null ? viewDragHelper.getViewDragState() : STATE_IDLE;
    }

    static float clamp(float min, float value, float max) {
        return Math.min(Math.max(min, value), max);
    }

    static int clamp(int min, int value, int max) {
        return Math.min(Math.max(min, value), max);
    }

    static float fraction(float startValue, float endValue, float value) {
        // Gives 0 at startValue and 1 at endValue. When the two are equal, onViewPositionChanged
        // never reaches this, because its first two branches cover every position.
        return (value - startValue) / (endValue - startValue);
    }
}
