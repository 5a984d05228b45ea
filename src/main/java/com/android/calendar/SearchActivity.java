/*
 * Searches instances as the user types, over a window of days either side of a centre day, and
 * shows the hits through an agenda adapter. Tapping a hit opens the event info screen for that
 * occurrence. Each search cancels any waiting query and starts a new one, passing the query text
 * as the cookie. onQueryComplete discards any answer whose cookie no longer equals the newest
 * text, so only the latest search reaches the list.
 */
package com.android.calendar;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.agenda.AgendaAdapter;
import com.velberia.calendar.R;
import com.velberia.calendar.StatusBarActivity;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.util.CommonUtil;

/**
 * Finds the occurrences whose title, place or description hold the typed words, within a year
 * before and after the day the main screen showed (extra beginTime); a hit opens the event.
 */
public class SearchActivity extends StatusBarActivity {

    /** The agenda list's columns, which AgendaAdapter reads by index. */
    private static final String[] PROJECTION = {
            "_id",                  // 0
            "title",                // 1
            "eventLocation",        // 2
            "allDay",               // 3
            "hasAlarm",             // 4
            "displayColor",         // 5
            "rrule",                // 6
            "begin",                // 7
            "end",                  // 8
            "event_id",             // 9
            "startDay",             // 10
            "endDay",               // 11
            "selfAttendeeStatus",   // 12
            "ownerAccount",         // 13
            "hasAttendeeData",      // 14
            "calendar_id",          // 15
            "eventTimezone",        // 16
            "calendar_color",       // 17
            "organizer",            // 18
            "hasAttendeeData",      // 19
    };
    /**
     * Only instances of visible calendars are matched.
     */
    private static final String SELECTION = "visible=?";
    private static final String[] SELECTION_ARGS = {"1"};
    private static final String SORT_ORDER = "startDay ASC, allDay DESC, begin ASC, title ASC";
    /**
     * The window size on each side of centerDay. For example, centre day 2,460,000 searches days
     * 2,459,634 to 2,460,366.
     */
    private static final int DAYS_AROUND = 366;

    private EditText queryInput;
    private TextView emptyView;
    private AgendaAdapter adapter;
    private AsyncQueryHandler queryHandler;
    private int centerDay;
    /**
     * The trimmed text of the newest search. Each answer's cookie is compared with it so that
     * stale answers are thrown away.
     */
    private String lastQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Without the extra, the search centres on the current moment.
        long beginTime = getIntent().getLongExtra("beginTime", System.currentTimeMillis());
        Time time = new Time();
        time.set(beginTime);
        // The Julian day in the device's zone, using the offset that set() stored in gmtoff.
        centerDay = Time.getJulianDay(beginTime, time.gmtoff);

        findViewById(R.id.navigator_back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyView = (TextView) findViewById(R.id.search_empty);
        ListView list = (ListView) findViewById(R.id.search_list);
        adapter = new AgendaAdapter(this, R.layout.search_item);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                // Columns 9, 7 and 8 of PROJECTION are event_id, begin and end.
                openEvent(cursor.getLong(9), cursor.getLong(7), cursor.getLong(8));
            }
        });

        queryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A stale answer, or one arriving while the screen closes, is closed here because
                // no adapter takes it.
                if (isFinishing() || isDestroyed() || !TextUtils.equals((String) cookie, lastQuery)) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // The adapter takes this cursor. The empty view shows only when the query returned
                // no rows.
                adapter.changeCursor(cursor);
                emptyView.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        };

        queryInput = (EditText) findViewById(R.id.search_input);
        queryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit searches at once. Typing "tea" starts three queries, and each one
                // cancels the one still waiting before it.
                search(s.toString());
            }
        });
        queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard is hidden first, then the current text is searched again.
                    CommonUtil.hideKeyboard(queryInput);
                    search(queryInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    private void search(String text) {
        // Trimmed text is used, so input that is all blanks counts as empty and clears the list
        // without a query.
        String query = text.trim();
        lastQuery = query;
        adapter.setQuery(query);
        if (query.length() == 0) {
            adapter.changeCursor(null);
            emptyView.setVisibility(View.GONE);
            return;
        }
        // The path holds the first day, the last day, then the query text, which the Uri builder
        // encodes as a path segment.
        Uri uri = CalendarContract2.Instances.searchByDayUri.buildUpon()
                .appendPath(String.valueOf(centerDay - DAYS_AROUND))
                .appendPath(String.valueOf(centerDay + DAYS_AROUND))
                .appendPath(query).build();
        // Only a query not yet started can be cancelled. One already running still completes, and
        // the cookie check then drops it.
        queryHandler.cancelOperation(0);
        queryHandler.startQuery(0, query, uri, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
    }

    private void openEvent(long eventId, long begin, long end) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId));
        intent.setClass(this, EventInfoActivity.class);
        intent.putExtra("beginTime", begin);
        intent.putExtra("endTime", end);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter's cursor as the screen goes.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
