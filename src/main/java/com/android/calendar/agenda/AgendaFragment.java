/*
 * Lists the instances from 30 days before to 90 days after a centre time in one asynchronous
 * query, then has the adapter add month headers over that day range. refresh runs on every resume
 * and on each go-to or events-changed event from the controller. A go-to also moves the centre and
 * asks for one scroll to it when the next result arrives. The result object travels as the query
 * cookie, so the completion handler knows the range the cursor covers. Taps on event rows go to
 * the controller as view requests.
 */
package com.android.calendar.agenda;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.calendar.BaseToolBarFragment;
import com.android.calendar.CalendarController;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * The agenda view: the events of the days around the selected one, by day with month headers;
 * a row opens its event and can be swiped to finish or delete it.
 */
public class AgendaFragment extends BaseToolBarFragment implements Refreshable, CalendarController.EventObserver,
        AdapterView.OnItemClickListener {

    /**
     * Argument key for the millis to centre on. Missing arguments or a missing key fall back to
     * now.
     */
    public static final String EXTRA_TIME = "extra_time";

    /** Days listed before and after the selected day. */
    private static final int DAYS_BEFORE = 30;
    private static final int DAYS_AFTER = 90;

    private final Time time = new Time();
    private CalendarController controller;
    private ListView listView;
    private AgendaAdapter2 adapter;
    private AsyncQueryHandler queryHandler;
    /**
     * True until the first result after creation or after a go-to has been shown. It is then
     * cleared, so later refreshes keep the user's scroll position.
     */
    private boolean scrollToTime = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        time.set(getArguments() != null
                ? getArguments().getLong(EXTRA_TIME, System.currentTimeMillis()) : System.currentTimeMillis());
        controller = CalendarController.getInstance(getActivity());
        queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The cookie is the QueryResult that refresh built for this query.
                onAgendaLoaded((AgendaQuery.QueryResult) cookie, cursor);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_agenda, container, false);
        bindViews(rootView);
        listView = (ListView) rootView.findViewById(R.id.agenda_list);
        adapter = new AgendaAdapter2(getActivity(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getAllInOneActivity().setCurrentFragment(this);
        getAllInOneActivity().updateTitleDate(time.toMillis(false));
        refresh();
    }

    @Override
    public void onPause() {
        AgendaAdapter2.clearPendingEvent();
        super.onPause();
    }

    @Override
    public void refresh() {
        // For example, Julian day 2,460,100 queries days 2,460,070 to 2,460,190.
        int julianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        AgendaQuery.QueryResult result = new AgendaQuery.QueryResult(julianDay - DAYS_BEFORE, julianDay + DAYS_AFTER);
        Uri.Builder builder = CalendarContract2.Instances.whenByDayUri.buildUpon()
                .appendPath(String.valueOf(result.firstJulianDay))
                .appendPath(String.valueOf(result.lastJulianDay));
        // System calendars are included only when the preference is on.
        if (WpsCalendarPrefs.getInstance(getActivity()).isShowSysCalendar()) {
            builder.appendQueryParameter(CalendarContract2.showSysCalendarParams, "true");
        }
        // A query still waiting on token 0 is dropped, so the list does not load an older range
        // after a newer one.
        queryHandler.cancelOperation(0);
        queryHandler.startQuery(0, result, builder.build(), AgendaQuery.PROJECTION, AgendaQuery.SELECTION,
                AgendaQuery.SELECTION_ARGS, AgendaQuery.SORT_ORDER);
    }

    private void onAgendaLoaded(AgendaQuery.QueryResult result, Cursor cursor) {
        // A null cursor leaves the list as it was.
        if (cursor == null) {
            return;
        }
        // The fragment may be detached or have no view yet when the answer arrives. The cursor is
        // closed then because nothing will own it.
        if (!isAdded() || adapter == null) {
            cursor.close();
            return;
        }
        // The cursor is set on the result before the adapter reads it.
        result.cursor = cursor;
        adapter.setCursor(result, null);
        adapter.addMonthHeaders(result.firstJulianDay, result.lastJulianDay);
        adapter.notifyDataSetChanged();
        if (scrollToTime) {
            scrollToTime = false;
            // The position is looked up in the newly set cursor, so the scroll waits for the
            // headers to be added.
            listView.setSelection(adapter.findPosition(time, -1L));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        // Header rows are not cursors and do nothing on tap. Columns 9, 7 and 8 are event_id,
        // begin and end.
        if (item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            controller.sendEventRelatedEvent(this, CalendarController.EVENT_VIEW, cursor.getLong(9),
                    cursor.getLong(7), cursor.getLong(8), 0, 0, -1L);
        }
    }

    @Override
    public long getSupportedEventTypes() {
        return CalendarController.GO_TO | CalendarController.EVENTS_CHANGED;
    }

    @Override
    public void handleEvent(CalendarController.EventUpdate event) {
        // Events-changed, or a go-to without a time, only reloads around the current centre.
        if (event.eventType == CalendarController.GO_TO && event.selectedTime != null) {
            time.set(event.selectedTime);
            scrollToTime = true;
        }
        refresh();
    }
}
