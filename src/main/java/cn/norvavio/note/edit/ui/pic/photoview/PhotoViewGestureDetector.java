/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on a GestureListener, choosing
 * an implementation by the device's SDK level. getInstance builds the detector and then sets the
 * shared mListener field that every subclass reports to. The detectors form a chain: the
 * scale-aware one feeds each event to a platform ScaleGestureDetector and then to the multi-touch
 * one, which picks the active pointer before passing the event to the single-touch one, where
 * slop, drag and fling are worked out. Callers must forward every event in order, starting with
 * ACTION_DOWN, because the velocity tracker is created there.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class PhotoViewGestureDetector {

    /**
     * Assigned by getInstance only after construction; subclasses call it with no null check, so
     * it must be set before the first event arrives.
     */
    GestureListener mListener;

    public abstract boolean onTouchEvent(MotionEvent ev);

    public abstract boolean isInProgress();

    public static PhotoViewGestureDetector getInstance(Context context, GestureListener listener) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        PhotoViewGestureDetector detector;
        // API levels 5 and 8 are where multi-pointer MotionEvent methods and ScaleGestureDetector
        // became available, which the @TargetApi annotations on the subclasses match.
        if (sdkVersion < 5)
            detector = new SingleTouchGestureDetector(context);
        else if (sdkVersion < 8) detector = new MultiTouchGestureDetector(context);
        else detector = new ScaleAwareGestureDetector(context);
        detector.mListener = listener;
        return detector;
    }

    // Listener
    public interface GestureListener {
        /**
         * Pixel offsets since the last point reported as part of a drag.
         */
        void onDrag(float dx, float dy);

        /**
         * The single-touch detector passes the tracker's velocities negated, so their signs are
         * opposite to the finger's motion.
         */
        void onFling(float startX, float startY, float velocityX, float velocityY);

        /**
         * Called when multi-touch zoom occur
         */
        void onScale(float scaleFactor, float focusX, float focusY);

        /**
         * Reports the scale factor and focus of the final scale event when the pinch ends.
         */
        void onScaleEnd(float scaleFactor, float focusX, float focusY);
    }

    // detector classes
    private static class SingleTouchGestureDetector extends PhotoViewGestureDetector {
        /**
         * Reset on ACTION_DOWN and moved forward only while dragging, so before the slop is passed
         * dx and dy measure from the down point.
         */
        float mLastTouchX;
        float mLastTouchY;
        /**
         * Both thresholds come from ViewConfiguration, already scaled for screen density.
         */
        final float mTouchSlop;
        final float mMinimumVelocity;
        private boolean mIsDragging;
        private VelocityTracker mVelocityTracker;

        public SingleTouchGestureDetector(Context context) {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
            mTouchSlop = configuration.getScaledTouchSlop();
        }


        /**
         * Overridden by the multi-touch detector to read the active pointer instead of the first
         * one.
         */
        float getTouchX(MotionEvent ev) {
            return ev.getX();
        }

        float getTouchY(MotionEvent ev) {
            return ev.getY();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A new tracker for each gesture; it is recycled and cleared on ACTION_UP or
                    // ACTION_CANCEL.
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                    mLastTouchX = getTouchX(event);
                    mLastTouchY = getTouchY(event);
                    mIsDragging = false;
                    break;

                case MotionEvent.ACTION_MOVE: {
                    final float x = getTouchX(event);
                    final float y = getTouchY(event);
                    final float dx = x - mLastTouchX, dy = y - mLastTouchY;

                    // Example with a slop of 8: a move of (5,6) from the down point gives about
                    // 7.8, so no drag; (6,6) gives about 8.5, so dragging starts and onDrag gets
                    // the whole (6,6) at once.
                    if (!mIsDragging) {
                        // Use Pythagoras to see if drag length is larger than
                        // touch slop
                        mIsDragging = Math.sqrt((dx * dx) + (dy * dy)) >= mTouchSlop;
                    }

                    if (mIsDragging) {
                        mListener.onDrag(dx, dy);
                        mLastTouchX = x;
                        mLastTouchY = y;

                        // Moves are added to the tracker only once dragging has started, alongside
                        // the initial down event.
                        if (null != mVelocityTracker) {
                            mVelocityTracker.addMovement(event);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (mIsDragging) {
                        if (null != mVelocityTracker) {
                            mLastTouchX = getTouchX(event);
                            mLastTouchY = getTouchY(event);

                            // Compute velocity in pixels per second
                            mVelocityTracker.addMovement(event);
                            // Units of 1000 make getXVelocity and getYVelocity return pixels per
                            // second.
                            mVelocityTracker.computeCurrentVelocity(1000);

                            final float vX = mVelocityTracker.getXVelocity(), vY = mVelocityTracker.getYVelocity();

                            // If the velocity is greater than minVelocity,
                            // perform a fling
                            if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
                                mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
                            }
                        }
                    }

                    // Recycle Velocity Tracker
                    if (null != mVelocityTracker) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // Recycle Velocity Tracker
                    if (null != mVelocityTracker) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    break;
                }
            }

            // Always consumes the event so the view keeps receiving the rest of the gesture.
            return true;
        }

        @Override
        public boolean isInProgress() {
            // Without a scale detector, no gesture is reported as ongoing.
            return false;
        }
    }

    @TargetApi(5)
    private static class MultiTouchGestureDetector extends SingleTouchGestureDetector {

        /**
         * Pointer whose coordinates drive dragging; INVALID_POINTER_ID between gestures. The index
         * is recomputed on every event before the base class reads coordinates.
         */
        private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        private int mActivePointerIndex = 0;

        public MultiTouchGestureDetector(Context context) {
            super(context);
        }

        @Override
        float getTouchX(MotionEvent ev) {
            // Falls back to the primary pointer when the index is not valid for this event, for
            // example -1 from findPointerIndex.
            try {
                return ev.getX(mActivePointerIndex);
            } catch (Exception e) {
                return ev.getX();
            }
        }

        @Override
        float getTouchY(MotionEvent ev) {
            try {
                return ev.getY(mActivePointerIndex);
            } catch (Exception e) {
                return ev.getY();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mActivePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Index of the pointer that went up, taken from the action bits.
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // If the active pointer lifts, control passes to pointer 1 when pointer 0
                        // lifted, otherwise to pointer 0; resetting the last position stops the
                        // next move from jumping by the gap between fingers.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mActivePointerId = event.getPointerId(newPointerIndex);
                        mLastTouchX = event.getX(newPointerIndex);
                        mLastTouchY = event.getY(newPointerIndex);
                    }
                    break;
            }
            // On UP and CANCEL the id is invalid, so pointer id 0 is looked up instead; if it is
            // absent the index is -1 and getTouchX and getTouchY fall back.
            mActivePointerIndex = event.findPointerIndex(mActivePointerId != MotionEvent.INVALID_POINTER_ID ? mActivePointerId : 0);
            // The base class then runs the slop, drag and fling logic on the active pointer's
            // coordinates.
            return super.onTouchEvent(event);
        }
    }

    @TargetApi(8)
    private static class ScaleAwareGestureDetector extends MultiTouchGestureDetector {

        /**
         * Sees every event before the drag logic and reports pinches through scaleListener.
         */
        private final ScaleGestureDetector detector;


        /**
         * The scale factor from ScaleGestureDetector is the ratio since the previous scale event,
         * not since the pinch began.
         */
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets the detector go on sending onScale for this pinch.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mListener.onScaleEnd(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        };

        public ScaleAwareGestureDetector(Context context) {
            super(context);
            detector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Drag handling still runs afterwards, so onDrag can fire during a pinch; isInProgress
            // lets the listener tell the two apart.
            detector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }

        @Override
        public boolean isInProgress() {
            return detector.isInProgress();
        }
    }
}
