package com.android.calendar;

/**
 * Told by the month and day views while an event is dragged: start and end of the drag, the
 * memo area (toolbar's top right corner) being entered or left, and auto-scroll at the edges.
 */
public interface DragListener {

    /**
     * Passed to onDragEnded and onDragAction to tell whether the drop landed on the memo area.
     */
    enum DragAction {
        /** The dragged event was dropped on the memo area and becomes a memo. */
        DRAG_IN,
        /** The drag ended anywhere else. */
        DRAG_CANCEL
    }

    void onDragStart();

    void onDragStarted();

    void onDragEnded(DragAction action);

    void onDragAction(DragAction action);

    void onEnterMemoArea();

    void onExitMemoArea();

    void onMemoShow();

    void onMemoEnter();

    void onMemoExit();

    void onScrollTop();

    void onScrollBottom();
}
