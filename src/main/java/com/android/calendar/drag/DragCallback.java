/*
 * Notifications DayViewDragController sends to whatever draws the dragged rect, one method per
 * drag step.
 */
package com.android.calendar.drag;

// 拖动回调
interface DragCallback {
    void onDragStart();

    void onDragEnd(boolean scrolled);

    void onDragRectChanged(DragRect dragRect);

    void onScrollStep(int direction);

    void onDragCancel();

    void onDragModeChanged(int dragMode);

    void onDragReset();

    void onDragDrop();
}
