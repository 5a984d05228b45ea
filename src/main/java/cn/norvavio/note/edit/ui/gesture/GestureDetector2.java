/*
 * Adapts the platform GestureDetector to a single callback interface and adds an onUp
 * notification. Each platform listener method forwards to the callback, and boolean results go
 * back to the detector unchanged. onTouchEvent feeds the detector first and only then reports up
 * or cancel.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The platform gesture detector plus a callback when the finger leaves the screen.
 */
public class GestureDetector2 {

    /**
     * The methods mirror GestureDetector.OnGestureListener one to one. onShowPressed corresponds
     * to the platform onShowPress, and onUp is an addition that the platform listener does not
     * have.
     */
    public interface GestureCallback {
        boolean onDown(MotionEvent e);

        void onShowPressed(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onLongPress(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        void onUp(MotionEvent e);
    }

    private final GestureDetector detector;
    private final GestureCallback callback;

    public GestureDetector2(Context context, final GestureCallback callback) {
        this.callback = callback;
        detector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return callback.onDown(e);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                callback.onShowPressed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return callback.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return callback.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                callback.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return callback.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    /**
     * The detector sees the event before onUp runs, so an onSingleTapUp or onFling raised by that
     * same up event reaches the callback first. Cancel also triggers onUp, even though it brings
     * no tap or fling. The return value is the detector's alone; onUp cannot change it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            callback.onUp(event);
        }
        return handled;
    }
}
