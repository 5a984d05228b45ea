/*
 * Callbacks through which DayViewDragHelper reports creating, moving, resizing, day-shifting,
 * finishing and clearing a drag.
 */
package com.android.calendar.drag;

interface DragListener
{
    void update(boolean focusMiddle);
    void updateInDrag();
    void updateInSizeChanged(int dragMode);
    void dateChanged(int scrollLR);
    void done();
    void clear();
    void createDragModel(DragRect dragRect);
}
