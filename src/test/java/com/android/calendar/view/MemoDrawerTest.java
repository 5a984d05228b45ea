/*
 * Exercises memos on the main screen and the memo screen. Memos are added through the memo screen
 * and dragged onto today's month cell to become events. Other tests check what the memo screen
 * writes when an edit is confirmed and when the screen is recreated. Setup pins the default zone,
 * starts the helper clock, inserts one calendar, stores a server user id in the preferences and
 * opens the main screen. Memos are read back from the provider's memo table, and firstMemo turns
 * the first row into a Memo for drags and edits.
 */
package com.android.calendar.view;

import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.resolver;
import static com.android.calendar.testing.MainScreenData.settle;
import static com.android.calendar.testing.MainScreenData.startClock;
import static com.android.calendar.testing.MainScreenData.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.format.Time;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.calendar.AddMemoActivity;
import com.android.calendar.AllInOneActivity;
import com.android.calendar.CalendarMonthView;
import com.android.calendar.memo.Memo;
import com.android.calendar.testing.MainScreenData;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.provider.CalendarContract2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MemoDrawerTest {

    private TimeZone savedZone;
    private AllInOneActivity activity;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // The zone is pinned so that today(9, 0) and the cell chosen for "today" agree; tearDown
        // restores the saved zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        startClock();
        insertCalendar("我的日历", 0xff43a4ef);
        // The id is written before the main screen is built, so it is already in the preferences
        // when the activity is created.
        WpsCalendarPrefs.getInstance(resolverContext()).setLatestUserServerId("1001");
        activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        settle();
    }

    private static android.content.Context resolverContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void addedMemoShowsAndDroppedOnADayBecomesAnEvent() {
        // Opens the memo drawer from the toolbar and taps add. The started intent must target the
        // memo screen.
        activity.findViewById(R.id.toolbar_memo).performClick();
        settle();
        activity.findViewById(R.id.add).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddMemoActivity.class.getName(), started.getComponent().getClassName());

        // The memo screen is built from the very intent the main screen started, so it gets the
        // same extras.
        ActivityController<AddMemoActivity> add = Robolectric.buildActivity(AddMemoActivity.class, started).setup();
        ((EditText) add.get().findViewById(R.id.memo)).setText("买菜");
        add.get().findViewById(R.id.right_button).performClick();
        // Running pause, stop and destroy before settle means anything the screen writes while
        // closing is included in the checks below.
        add.pause().stop().destroy();
        settle();

        RecyclerView memos = (RecyclerView) activity.findViewById(R.id.memos);
        assertEquals(1, memos.getAdapter().getItemCount());
        assertEquals("买菜", ((TextView) memos.getChildAt(0).findViewById(R.id.memo_text)).getText().toString());

        // The memo is dragged out of the drawer and dropped on today's cell.
        Memo memo = firstMemo();
        activity.onBackPressed();
        settle();

        dropOnToday(memo);

        Cursor events = resolver().query(CalendarContract2.CalendarColumns2.contentUri, new String[]{"dtstart"},
                "title=?", new String[]{"买菜"}, null);
        assertNotNull(events);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        // The new event starts at 09:00 today in the pinned zone.
        assertEquals(today(9, 0), events.getLong(0));
        events.close();
        // After the drop, no memo row may remain whose status differs from 2.
        Cursor left = resolver().query(CalendarContract2.Memos.contentUri, new String[]{"_id"},
                "status!=?", new String[]{"2"}, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void memoDroppedOnADayWithNoWritableCalendarStopsAskingForOne() {
        // The only calendar is one the user may only read.
        ContentValues readOnly = new ContentValues();
        // An update with a null selection changes every calendar row; here that is the single row
        // from setup.
        readOnly.put("calendar_access_level", 200);
        resolver().update(CalendarContract2.CalendarColumns.contentUri, readOnly, null, null);
        ContentValues values = new ContentValues(); // as the memo screen saves a new memo
        values.put("name", "买菜");
        values.put("description", "买菜");
        values.put("status", 4);
        // The memo row is inserted directly with status 4 rather than through the memo screen.
        resolver().insert(CalendarContract2.Memos.contentUri, values);
        dropOnToday(firstMemo());

        // The calendars are written no more once the drop has been handled.
        final AtomicInteger writes = new AtomicInteger();
        resolver().registerContentObserver(CalendarContract2.CalendarColumns.contentUri, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        writes.incrementAndGet();
                    }
                });
        settle();
        assertEquals(0, writes.get());
    }

    @Test
    public void editedSyncedMemoStaysDeletedWhenTheScreenCloses() {
        ContentValues values = new ContentValues(); // a memo the server already knows
        values.put("name", "买菜");
        values.put("description", "买菜");
        values.put("memoId", "m1");
        values.put("status", 0);
        // A row with a memo id and status 0.
        resolver().insert(CalendarContract2.Memos.contentUri, values);
        Intent open = new Intent(activity, AddMemoActivity.class).putExtra("extra_memo", firstMemo());
        ActivityController<AddMemoActivity> edit = Robolectric.buildActivity(AddMemoActivity.class, open).setup();
        ((EditText) edit.get().findViewById(R.id.memo)).setText("买水果");
        // Taps the secondary button and confirms the dialog it opens.
        edit.get().findViewById(R.id.sub_right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        edit.pause().stop().destroy();
        settle();

        // After the screen is torn down, the first memo row still has status 2.
        assertEquals(2, firstMemo().getStatus());
    }

    @Test
    public void newMemoTypedBeforeARotationIsSavedOnce() {
        Intent open = new Intent(activity, AddMemoActivity.class);
        ActivityController<AddMemoActivity> add = Robolectric.buildActivity(AddMemoActivity.class, open).setup();
        ((EditText) add.get().findViewById(R.id.memo)).setText("买菜");
        // recreate() destroys the memo screen and builds it again from its saved state. After
        // that, exactly one memo row may be saved, not two.
        add.recreate();
        add.get().findViewById(R.id.right_button).performClick();
        add.pause().stop().destroy();
        settle();

        Cursor memos = resolver().query(CalendarContract2.Memos.contentUri, new String[]{"_id"}, null, null, null);
        assertEquals(1, memos.getCount());
        memos.close();
    }

    private static Memo firstMemo() {
        // Reads whichever row the cursor lands on first; every caller has made a memo row before
        // calling.
        Cursor memoCursor = resolver().query(CalendarContract2.Memos.contentUri, CalendarContract2.Memos.projection,
                null, null, null);
        memoCursor.moveToFirst();
        Memo memo = Memo.fromCursor(memoCursor);
        memoCursor.close();
        return memo;
    }

    /** Drags the memo out of the drawer and drops it on today's cell. */
    private void dropOnToday(Memo memo) {
        CalendarMonthView month = MainScreenData.currentMonthView(activity);
        Time now = new Time();
        now.setToNow();
        // The cell index is the Julian-day distance from the month view's first cell to today. For
        // example, a first cell on 28 April and today on 15 May give index 17.
        int index = Time.getJulianDay(now.toMillis(false), now.gmtoff)
                - Time.getJulianDay(month.getBaseCellDate().toMillis(false), month.getBaseCellDate().gmtoff);
        Rect cell = month.getHelper().getCellRect(index);
        // The cell rectangle is offset by the action bar height to give the drop's y position on
        // the event view.
        int toolbar = activity.getResources().getDimensionPixelSize(R.dimen.all_in_one_actionbar_height);
        View eventView = activity.findViewById(R.id.calendar_event_view);
        // The drop is preceded by a drag start, and both events carry the memo as local state.
        eventView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setLocalState(memo).build());
        eventView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(cell.centerX()).setY(toolbar + cell.centerY()).setLocalState(memo).build());
        settle();
    }
}
