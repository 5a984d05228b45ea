/*
 * Turns raw touch events on the editor into taps, long presses and selection-handle drags.
 * trackTouchState watches every event and records pressed, moved and longPressed, while
 * handleTouch acts on events that reach the editor and posts the long-press timer. The nested
 * CoordinateTouchHandler converts view coordinates into caret positions through the view's hit
 * locate and changes the note's selection inside undo transactions. A tap on the down/up pair
 * counts only if the finger never moved past the touch slop and the long press did not fire; a
 * down on a selection handle starts a drag instead of the timer.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.core.UndoManager;
import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.layout.CaretPosition;
import cn.norvavio.note.edit.layout.CaretRect;
import cn.norvavio.note.edit.settings.LayoutMetrics;

/**
 * Taps, long presses and selection-handle drags on the editor. A tap places the caret (or ticks
 * the checkbox left of a checkbox paragraph), a long press selects a word, a drag that starts on a
 * handle moves that end of the selection.
 */
public class EditorTouchHandler {
    private final KEditorView view;
    private final CoordinateTouchHandler handler;
    /**
     * Distance in pixels a finger may wander before the gesture counts as a move.
     */
    private final int touchSlop;
    private boolean pressed;
    /**
     * Once set it stays set until the next down, so a finger that strays and comes back still
     * gives no tap.
     */
    private boolean moved;
    /**
     * Set when the long press fires, so the up that follows is not also taken as a tap.
     */
    private boolean longPressed;
    private float downX;
    private float downY;
    /** 0 no drag, 1 dragging the start handle, 2 the end handle. */
    private int dragging;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            // Uses the down position, not the current one, since it only runs while the finger has
            // not moved past the slop.
            handler.onLongPress((int) downX, (int) downY);
        }
    };

    public EditorTouchHandler(KEditorView view, CoordinateTouchHandler handler) {
        this.view = view;
        this.handler = handler;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /** Sees every event before it is dispatched, including those a scroll takes. */
    public void trackTouchState(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                moved = false;
                longPressed = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Passing the slop on either axis counts as a move and cancels the pending long
                // press.
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    moved = true;
                    view.removeCallbacks(longPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                view.removeCallbacks(longPress);
                break;
            default:
                break;
        }
    }

    /** The editor has no child views to hand events to, so nothing is intercepted. */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean handleTouch(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down on a handle starts a drag, and no long-press timer is posted then.
                dragging = handler.findHandle(x, y);
                if (dragging == 0) {
                    view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging != 0) {
                    // dragging 1 moves the start of the selection, 2 the end.
                    handler.dragHandle(dragging == 1, x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging != 0) {
                    dragging = 0;
                    handler.endDrag();
                } else if (!moved && !longPressed) {
                    handler.onTap(x, y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag skips endDrag, so the selection menu is not shown again.
                dragging = 0;
                return true;
            default:
                return false;
        }
    }

    public boolean isPressed() {
        return pressed;
    }

    public boolean isDragging() {
        return dragging != 0;
    }

    public void reset() {
        // The timer is removed so a long press cannot fire after the reset.
        view.removeCallbacks(longPress);
        pressed = false;
        dragging = 0;
    }

    /**
     * Turns view coordinates into caret positions and acts on the note.
     */
    public static class CoordinateTouchHandler {
        private final KEditorView view;
        private final SelectionHandler selection;

        public CoordinateTouchHandler(KEditorView view, SelectionHandler selection) {
            this.view = view;
            this.selection = selection;
        }

        private CaretPosition caretAt(int x, int y) {
            // Null when no caret position lies at the point, and every caller then does nothing.
            return view.getHitLocate().findCaretAt(view.toAbsoluteX(x), view.toAbsoluteY(y));
        }

        void onTap(int x, int y) {
            CaretPosition caret = caretAt(x, y);
            if (caret == null) {
                return;
            }
            NoteCore note = view.getNote();
            // A tap in the clipped start area only toggles the checkbox, in its own undo step, and
            // the caret is not moved.
            if (caret.clippedStart) {
                note.getUndoManager().beginTransaction(UndoManager.OperationType.CHECK_BOX);
                note.getCursor().toggleCheckbox(caret.paragraph);
                note.getUndoManager().endTransaction();
                return;
            }
            Selection2 sel = note.getCursor();
            // Worked out before the caret moves, because afterwards the caret would always match
            // the tap.
            boolean onCaret = sel.isCollapsed() && selection.hasCursor() && caret.matches(sel.getCursor());
            note.getUndoManager().beginTransaction(UndoManager.OperationType.CURSOR);
            sel.setCursor(caret.paragraph, caret.offset);
            note.getUndoManager().endTransaction();
            selection.showCursor();
            view.showKeyboard(true, null);
            // A second tap on the caret offers paste and select all.
            if (onCaret) {
                view.getMenu().showSelectionMenu();
            }
        }

        void onLongPress(int x, int y) {
            CaretPosition caret = caretAt(x, y);
            if (caret == null) {
                return;
            }
            NoteCore note = view.getNote();
            note.getUndoManager().beginTransaction(UndoManager.OperationType.CURSOR);
            note.getCursor().setCursor(caret.paragraph, caret.offset);
            note.getUndoManager().endTransaction();
            selection.showCursor();
            view.getCommandCenter().onCommand("ID_SELECT");
        }

        /** 1 when (x, y) is on the start handle of the selection, 2 on the end handle, else 0. */
        int findHandle(int x, int y) {
            // A collapsed selection has no handles, so every press falls through to tap or long
            // press.
            Selection2 sel = view.getNote().getCursor();
            if (sel.isCollapsed()) {
                return 0;
            }
            int ax = view.toAbsoluteX(x);
            int ay = view.toAbsoluteY(y);
            int radius = LayoutMetrics.getCaretDragRadius();
            CaretRect start = view.getHitLocate().getCursorRect(sel.getCursor());
            CaretRect end = view.getHitLocate().getCursorRect(sel.getEnd());
            // The start handle is tested first, so when both are in reach the start wins.
            if (near(start, ax, ay, radius)) {
                return 1;
            }
            if (near(end, ax, ay, radius)) {
                return 2;
            }
            return 0;
        }

        private static boolean near(CaretRect caret, int x, int y, int radius) {
            if (caret == null) {
                return false;
            }
            int dx = x - caret.left;
            // The handle is a circle centred radius/2 below the caret's bottom at its left edge.
            // With left 100, top 50, height 40 and radius 30, the centre is (100, 105); a touch at
            // (110, 120) gives 100 + 225 = 325, which is within 900 and so hits.
            int dy = y - (caret.top + caret.height + radius / 2);
            return dx * dx + dy * dy <= radius * radius;
        }

        void dragHandle(boolean start, int x, int y) {
            CaretPosition caret = caretAt(x, y);
            if (caret == null) {
                return;
            }
            Selection2 sel = view.getNote().getCursor();
            // The menu is hidden for the whole drag, and endDrag shows it again if a selection
            // remains.
            view.getMenu().hideSelectionMenu();
            if (start) {
                // Moving the start handle keeps the current end fixed; the else branch keeps the
                // start fixed.
                sel.setSelectionAndRefresh(caret.paragraph, caret.offset, sel.getEnd().getLine(),
                        sel.getEnd().getOffset(), false);
            } else {
                sel.setSelectionAndRefresh(sel.getCursor().getLine(), sel.getCursor().getOffset(),
                        caret.paragraph, caret.offset, false);
            }
        }

        void endDrag() {
            if (!view.getNote().getCursor().isCollapsed()) {
                view.getMenu().showSelectionMenu();
            }
        }
    }
}
