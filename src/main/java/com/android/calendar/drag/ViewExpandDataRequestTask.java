/*
 * Fills in the done flag of a batch of events off the main thread, then redraws the view that
 * shows them. getDoneStatus stamps the view with a tag and starts the task. doInBackground marks
 * an event done when the extended properties hold a row for its id named "finish" with value 1.
 * onPostExecute redraws only if the view still carries the same tag, so results for a list the
 * view no longer shows do not trigger a redraw.
 */
package com.android.calendar.drag;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import com.android.calendar.CalendarMonthView;
import com.android.calendar.Event;

import java.util.List;
import com.velberia.calendar.provider.CalendarContract2;

public class ViewExpandDataRequestTask extends AsyncTask<Object, Void, Boolean> {

    private static final String SELECTION = "event_id=? AND name='finish' AND value=1";
    private static final String[] PROJECTION = new String[] { "_id" };

    private final View mView;
    private final Context mContext;
    private final Integer mTag;

    private ViewExpandDataRequestTask(Context mContext, View mView, Integer mTag) {
        this.mView = mView;
        this.mTag = mTag;
        this.mContext = mContext;
    }

    public static void getDoneStatus(Context context, List<Event> events, View view) {
        if (context == null || events == null || events.size() <= 0) {
            return;
        }
        // The list's hash code becomes the request tag; a later call for the same view overwrites
        // it, so an earlier task finds a mismatch and skips the redraw.
        final Integer tag = events.hashCode();
        view.setTag(tag);
        new ViewExpandDataRequestTask(context, view, tag).execute(events.toArray());
    }

    @Override protected Boolean doInBackground(final Object... params) {
        if (this.mContext == null) {
            return false;
        }
        final ContentResolver resolver = mContext.getContentResolver();
        if (resolver == null || params == null || params.length <= 0) {
            return false;
        }
        boolean ret = false;
        for (Object param : params) {
            // Check the data type
            if (!(param instanceof Event)) {
                // A non-Event parameter aborts the whole batch with false, so no redraw happens
                // even if earlier events were already updated.
                return false;
            }

            Event event = (Event) param;
            // Only -1 (unknown) events are queried; 0 or 1 are kept as they are.
            if (event.done != -1) {
                continue;
            }

            Cursor cursor = null;
            try {
                cursor = resolver.query(CalendarContract2.ExtendedProperties.contentUri, PROJECTION,
                        SELECTION, new String[] { String.valueOf(event.id) }, null);
                // Any matching row gives 1; a null cursor or no rows gives 0.
                if (cursor != null && cursor.getCount() > 0) {
                    event.done = 1;
                } else {
                    event.done = 0;
                }
                // ret becomes true once any query succeeds; a failed query leaves that event at
                // -1.
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return ret;
    }

    @Override protected void onPostExecute(Boolean result) {
        if (mView == null || !result) {
            return;
        }

        Integer tag = (Integer) this.mView.getTag();
        if (tag != null && tag.equals(mTag)) {
            if (mView instanceof CalendarMonthView) {
                ((CalendarMonthView) mView).computeEventRelations();
            }
            this.mView.invalidate();
        }

    }
}
