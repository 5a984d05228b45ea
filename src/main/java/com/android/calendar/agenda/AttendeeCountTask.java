/*
 * Shows whether an agenda event has attendees, counting them with a background provider query the
 * first time. bind tags the row's EventItemView with the event. It then either updates the view at
 * once, when the event already holds a count, or starts a task. The task stores the count in the
 * event and, back on the UI thread, updates the view only if the tag still points at that same
 * event.
 */
package com.android.calendar.agenda;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.android.calendar.agenda.customitem.EventItemView;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.util.CommonUtil;

/**
 * Separate query to populate the number of attendees for each event.
 */
class AttendeeCountTask extends AsyncTask<AgendaData.Attendees, Void, AgendaData.Attendees> {

    private static final String[] PROJECTION = new String[]{"_id"};

    // Attendee icon size in pixels, computed once.
    private static int attendeeIconSize = -1;

    /**
     * Held so the result can reach the row; the row may have been rebound to another event by the
     * time the query finishes.
     */
    private AgendaAdapter.ViewHolder holder;

    private Context context;

    private AttendeeCountTask(AgendaAdapter.ViewHolder holder, Context context) {

        this.holder = holder;
        this.context = context;
        // Shared across tasks; 23dp converted to pixels by the first task constructed.
        if (attendeeIconSize == -1) {
            attendeeIconSize = CommonUtil.dpToPx(context, 23.0F);

        }
    }

    /**
     * use AgendaAdapter.ViewHolder and View to localize
     * event attendance
     */
    static void bind(Context context, AgendaData.Attendees event, AgendaAdapter.ViewHolder holder) {
        if (context == null || event == null || holder == null || holder.eventView == null) {
            return;
        }
        EventItemView eventView = holder.eventView;

        // On 1st bind, count the number of attendees for the event.
        eventView.setTag(event);
        // A negative count means not yet counted; after a query it is at least 0, so later binds
        // skip the query.
        if (event.attendeeCount < 0) {
            new AttendeeCountTask(holder, context).execute(event);
        } else {
            updateView(holder, event, eventView);
        }
    }

    /**
     * Update eventView with the correct icon.
     */
    private static void updateView(AgendaAdapter.ViewHolder holder, AgendaData.Attendees event, EventItemView view) {
        // Needs more than one attendee row to show the icon; zero or one hides it.
        boolean hasAttendee = event.attendeeCount > 1;
        if (holder.eventView != null) {
            holder.eventView.setAttendee(hasAttendee);
            holder.eventView.invalidate();
        }
    }

    @Override
    protected AgendaData.Attendees doInBackground(AgendaData.Attendees... events) {
        AgendaData.Attendees event = events[0];
        Cursor cursor = null;
        int count = 0;
        try {
            Uri uri;
            long eventId;
            // Local events use the app's own attendee table with the id as is; others use the
            // platform table with the id negated, so -42 queries event_id 42.
            if (event.isLocal) {
                uri = CalendarContract2.Attendees.contentUri;
                eventId = event.eventId;
            } else {
                uri = CalendarContract.Attendees.CONTENT_URI;
                eventId = -event.eventId;
            }

            cursor = context.getContentResolver().query(uri, PROJECTION, "event_id=?",
                    new String[]{String.valueOf(eventId)}, null);
            if (cursor != null) {
                count = cursor.getCount();
            }

        } catch (Exception e) {
            // A failed query is logged and leaves count at 0, which is still stored, so the event
            // is not queried again.
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        event.attendeeCount = count;

        return event;
    }

    @Override
    protected void onPostExecute(AgendaData.Attendees event) {
        applyResult(event);
    }

    protected void applyResult(AgendaData.Attendees event) {
        if (holder == null) {
            return;
        } else if (holder.eventView.getTag() != event) {
            // View has been updated since query, discard result.
            return;
        }
        updateView(holder, event, holder.eventView);
    }
}
