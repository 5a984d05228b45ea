/*
 * Wraps the platform gesture detector and turns vertical drags into editor scrolls and flings. One
 * flag records whether the current gesture has scrolled. onScroll sets it; onFling and
 * onDetectorTouch read it; a down, an up or a cancel clears it.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.norvavio.note.edit.KEditorView;

/**
 * Scrolls and flings the editor with the finger. Once a scroll has begun it takes the rest of the
 * gesture, so the touch ends in no tap.
 */
public class CompositeTouchHandler {
    private final KEditorView view;
    private final GestureDetector detector;
    private boolean scrolling;

    public CompositeTouchHandler(KEditorView editor) {
        this.view = editor;
        detector = new GestureDetector(editor.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scrolling = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While the UI controller reports a drag, the move is left to it and is not
                // counted as a scroll.
                if (view.getUIController().isDragging()) {
                    return false;
                }
                scrolling = true;
                // distanceY is the previous y minus the current y, so a finger moving up gives a
                // positive value and moves the content up.
                view.scrollBy(0, (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!scrolling) {
                    return false;
                }
                // A finger moving down has positive velocityY and should bring earlier content
                // back, so the sign is flipped to make scrollY fall.
                view.fling((int) -velocityY);
                return true;
            }
        });
        // With long press off, the detector never enters long-press mode, so a finger held still
        // and then moved still produces scrolls.
        detector.setIsLongpressEnabled(false);
    }

    public boolean onDetectorTouch(MotionEvent event) {
        detector.onTouchEvent(event);
        // Read before the reset below, so the up event that ends a scroll still reports the
        // gesture as handled.
        boolean handled = scrolling;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scrolling = false;
        }
        return handled;
    }
}
