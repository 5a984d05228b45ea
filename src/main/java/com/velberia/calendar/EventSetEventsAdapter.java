/*
 * Renders event rows as TagEventsItemView items, rebuilding an Event from the current cursor row
 * in bindView. Each time a cursor comes in, through the constructor or swapCursor, preHandle scans
 * it for the earliest start and latest end before the base class uses it.
 */
package com.velberia.calendar;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.calendar.model.Event;
import com.velberia.calendar.widget.TagEventsItemView;

public class EventSetEventsAdapter extends CursorAdapter {

    /**
     * Time bounds in milliseconds gathered by preHandle. A zero minimum means no start has been
     * seen yet. Neither field is reset, so the bounds span every cursor the adapter has received.
     */
    private long mMaxEndTime = 0, mMinStartTime = 0;

    public EventSetEventsAdapter(final Context context, final Cursor c) {
        // No auto-requery is set up, so fresh data arrives only through swapCursor.
        super(context, c, false/* don't auto requery */);
        preHandle(c);
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        // Moves the shared cursor, so the row position changes as a side effect.
        cursor.moveToPosition(position);
        // column 0 holds the event id
        return cursor.getLong(0);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final Event event = new Event();
        event.restore(cursor);
        final TagEventsItemView itemView = new TagEventsItemView(context);
        return itemView;
    }

    @Override
    public Cursor swapCursor(final Cursor newCursor) {
        // The scan runs before the base class takes the cursor and leaves it rewound to the first
        // row.
        preHandle(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        if (view instanceof TagEventsItemView) {
            final TagEventsItemView cView = (TagEventsItemView) view;
            final Event event = new Event();
            event.restore(cursor);
            cView.bindData(event);
        }
    }

    private void preHandle(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        long startTime, endTime;
        while (cursor.moveToNext()) {
            // columns 11 and 12 hold the event start and end times
            startTime = cursor.getLong(11);
            endTime = cursor.getLong(12);
            // An end before the start is raised to the start, e.g. start 1000 and end 500 count as
            // end 1000.
            endTime = Math.max(startTime, endTime);
            mMaxEndTime = Math.max(mMaxEndTime, endTime);

            if (mMinStartTime != 0) {
                startTime = Math.min(mMinStartTime, startTime);
            }
            mMinStartTime = startTime;
        }
        // The loop starts from the cursor's current position, so only rows after it are scanned;
        // the cursor is then moved back to the first row.
        cursor.moveToFirst();
    }
}
