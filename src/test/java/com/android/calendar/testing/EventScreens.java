package com.android.calendar.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.EventInfoActivity;
import com.android.datepicker.DatePicker;
import com.android.datepicker.DateTimePickerFragment;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The event screens as a user goes through them: the editor over the main screen, the details
 * screen, the sub-screens they open (their results come back as the system hands them), and the
 * occurrences the provider holds afterwards.
 */
public final class EventScreens {

    private EventScreens() {
    }

    /** The main screen, shown and in focus. */
    public static AllInOneActivity startMainScreen() {
        // setup() runs create, start and resume. Window focus is then given so views that wait for
        // it act as on a device, and settle lets loaders fill the screen before the caller reads
        // it.
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class).setup()
                .windowFocusChanged(true).get();
        MainScreenData.settle();
        return main;
    }

    /** A tap on the main screen's add button; returns the editor it opens. */
    public static Fragment openNewEventEditor(AllInOneActivity main) {
        View add = main.findViewById(R.id.add_event_button);
        // Taps the centre of the button with real down and up events rather than performClick, so
        // the button's own touch handling runs.
        MainScreenData.tap(add, add.getWidth() / 2f, add.getHeight() / 2f);
        MainScreenData.settle();
        // The editor is a platform fragment, so it is found through getFragmentManager, not the
        // support manager. The result is null if the tap opened nothing under "edit_event".
        return main.getFragmentManager().findFragmentByTag("edit_event");
    }

    /** The details of one occurrence, opened as a tap on it in the main screen opens them. */
    public static ActivityController<EventInfoActivity> openEventInfo(long eventId, long begin, long end) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId));
        // begin and end, in millis, pick which occurrence of a repeating event the screen shows.
        intent.putExtra("beginTime", begin);
        intent.putExtra("endTime", end);
        ActivityController<EventInfoActivity> info = Robolectric.buildActivity(EventInfoActivity.class, intent)
                .setup().windowFocusChanged(true);
        MainScreenData.settle();
        return info;
    }

    public static void type(Activity activity, int id, String text) {
        // The cast fails if the id is not an EditText. Focus comes first, as a user's typing would
        // give it.
        EditText edit = (EditText) activity.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
        MainScreenData.settle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        MainScreenData.settle();
    }

    /** Clicks whichever of the two views is shown. */
    public static void clickShown(Activity activity, int id, int otherId) {
        View view = activity.findViewById(id);
        // Only the first view's visibility is checked; otherId is clicked whenever id is not
        // shown, without looking at it.
        click(activity, view.isShown() ? id : otherId);
    }

    /** Taps the row with the text among the children of the container. */
    public static void clickRow(Activity activity, int containerId, String text) {
        ViewGroup rows = (ViewGroup) activity.findViewById(containerId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without an R.id.tag text view are skipped, and the first matching row wins.
            TextView tag = (TextView) rows.getChildAt(i).findViewById(R.id.tag);
            if (tag != null && text.equals(tag.getText().toString())) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * In the time picker the editor opened: turns the wheels to the time, optionally switches
     * all-day on, and confirms.
     */
    public static void pickTime(FragmentActivity host, long millis, boolean allDay) {
        DateTimePickerFragment picker = null;
        // All fragments are scanned, so if more than one picker is present the last in the list is
        // used.
        for (android.support.v4.app.Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof DateTimePickerFragment) {
                picker = (DateTimePickerFragment) f;
            }
        }
        if (picker == null) {
            throw new AssertionError("no time picker");
        }
        ((DatePicker) picker.getDialog().findViewById(R.id.date_picker)).setTimeInMills(millis);
        if (allDay) {
            // performClick toggles, so this turns all-day on only if it was off when the picker
            // opened. It runs after the time is set and before OK.
            picker.getDialog().findViewById(R.id.all_day_toggle).performClick();
        }
        picker.getDialog().findViewById(R.id.ok).performClick();
        MainScreenData.settle();
    }

    /** Starts the screen the host last started for a result, as the system would. */
    public static <T extends Activity> T startedForResult(Activity host, Class<T> type) {
        // peek leaves the request queued so returnResult can take it later.
        ShadowActivity.IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
        // Fails when nothing was started for a result, or when the last request targets another
        // class.
        if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        MainScreenData.settle();
        return screen;
    }

    /** Hands what the sub-screen returned to the screen that started it. */
    public static void returnResult(Activity host, Activity subScreen) {
        // getNext consumes the request, so each started screen is answered once. Call this after
        // startedForResult, which only peeks.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ShadowActivity sub = shadowOf(subScreen);
        shadowOf(host).receiveResult(started.intent, sub.getResultCode(), sub.getResultIntent());
        MainScreenData.settle();
    }

    /** A repeating event (the rule and a length of one hour) from start on. */
    public static long insertRepeating(long calendarId, String title, long start, String rrule) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", start);
        // A duration of 3600 seconds, one hour; the repeating event carries a duration instead of
        // dtend.
        values.put("duration", "P3600S");
        values.put("rrule", rrule);
        values.put("allDay", 0);
        values.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(MainScreenData.resolver().insert(CalendarContract2.CalendarColumns2.contentUri, values));
    }

    /** Today plus days at the time, in the default zone. */
    public static long day(int days, int hour, int minute) {
        // Starts from the current wall clock, not from MainScreenData.now().
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The occurrences on the day (today plus days) as "title HH:mm", earliest first. */
    public static List<String> occurrences(int days) {
        long begin = day(days, 0, 0);
        // End is the last millisecond before the next midnight. With days = 0 the range is today
        // 00:00:00.000 to 23:59:59.999, so an occurrence starting at the next midnight is left
        // out.
        long end = day(days + 1, 0, 0) - 1;
        // The instances URI takes begin and end in millis as two path segments.
        Cursor cursor = MainScreenData.resolver().query(CalendarContract2.Instances.whenUri.buildUpon()
                        .appendPath(String.valueOf(begin)).appendPath(String.valueOf(end)).build(),
                new String[]{"title", "begin", "finish"}, null, null, "begin ASC");
        List<String> result = new ArrayList<String>();
        // HH:mm in the default zone, so times read as day() set them. Locale.US keeps the digits
        // ASCII.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            while (cursor.moveToNext()) {
                // A "finish" value of 1 adds " done", e.g. "Run 07:30 done".
                result.add(cursor.getString(0) + " " + format.format(cursor.getLong(1))
                        + (cursor.getInt(2) == 1 ? " done" : ""));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Values of one column of the rows the query finds. */
    public static List<String> column(android.net.Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<String>();
        // No sort order is given, so rows come in whatever order the provider returns.
        Cursor cursor = MainScreenData.resolver().query(uri, new String[]{column}, selection, args, null);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /** Midnight UTC of the date today plus days has in the default zone. */
    public static long utcDay(int days) {
        // The date is taken in the default zone, then its midnight in UTC, as all-day events store
        // it. In Asia/Shanghai at 01:00 on the 5th, the result is 00:00 UTC on the 5th, though
        // that instant is 17:00 UTC on the 4th.
        Calendar local = Calendar.getInstance();
        local.add(Calendar.DAY_OF_MONTH, days);
        Time t = new Time(Time.TIMEZONE_UTC);
        // Time.set takes second, minute, hour, day, month, year; the month is 0-based as in
        // Calendar.
        t.set(0, 0, 0, local.get(Calendar.DAY_OF_MONTH), local.get(Calendar.MONTH), local.get(Calendar.YEAR));
        return t.normalize(true);
    }
}
