/*
 * Robolectric tests that start GuidePageActivity and follow it to AllInOneActivity. The shared
 * state is WpsCalendarPrefs: the stored last launch time decides whether the date card and guide
 * appear at all, and the guide flag reads false once the last guide button has been clicked. The
 * guide tests run the main looper past the card's delay, jump the ViewPager to its last page and
 * click the only button with a listener; the intent that click records then builds the main
 * screen. Private helpers drain started services, build a calendar row, poll the provider and read
 * views.
 */
package com.velberia.calendar;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.openNewEventEditor;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.MainScreenData.currentMonthView;
import static com.android.calendar.testing.MainScreenData.startClock;
import static com.android.calendar.testing.MainScreenData.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.CalendarApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.service.ClipboardService;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Job 1: the app starts, shows today's date card, then the guide, whose last button opens the
 * main screen, where a new guest can add events at once; a held touch keeps the card until
 * released; a second start on the same day goes straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidePageActivityTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void firstStartShowsDateCardThenGuideWhoseButtonOpensMainScreen() throws Exception {
        // Checks that the application's own startup ran before any activity: the image loader is
        // initialised and ClipboardService was started.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CalendarApplication);
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(startedServices().contains(ClipboardService.class.getName()));
        WpsCalendarPrefs prefs = WpsCalendarPrefs.getInstance(RuntimeEnvironment.getApplication());
        // A last launch time of 0 makes this count as a first start; the same-day test stores the
        // current time instead and gets no card.
        prefs.setLastLaunchTime(0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The row is inserted with visible 0 (see festivalCalendar), so reading 2 later proves the
        // first start changed it.
        Uri festival = resolver.insert(CalendarContract2.CalendarColumns.contentUri, festivalCalendar());
        // The festival calendar loads while the card shows.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Runs each AsyncTask body at once on the calling thread, so the background load
                // has finished by the time the looper is idled below.
                command.run();
            }
        });

        // setup() drives create, start and resume, so the card is already laid out when the
        // assertions read it.
        GuidePageActivity activity = Robolectric.buildActivity(GuidePageActivity.class).setup().get();

        Calendar today = Calendar.getInstance();
        // The day is zero-padded to two digits, e.g. the 5th gives "05" and the 23rd gives "23".
        assertEquals(String.format("%02d", today.get(Calendar.DAY_OF_MONTH)), text(activity, R.id.day));
        String[] weekdays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // array, e.g. Wednesday gives 4 and so index 3.
        assertEquals(weekdays[today.get(Calendar.DAY_OF_WEEK) - 1], text(activity, R.id.splash_weekday));
        assertEquals("版本 1.6.0", text(activity, R.id.wps_version));
        assertTrue(text(activity, R.id.splash_lunar).length() > 0);
        // Nothing may be started while the card is still on screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The card stays 1.5 s, then the guide of version 1.6 shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_view_pager_id);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        // The pager has four pages, so index 3 below is the last one.
        assertEquals(4, pager.getAdapter().getCount());
        // The first start also shows the built-in festival calendar (visible 2).
        assertEquals(2, waitForVisible(resolver, festival, 2));

        // Passing false jumps straight to the page with no scroll animation; the idle that follows
        // lets the pager attach that page so its button can be found.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        lastPageButton(pager).performClick();

        // getNextStartedActivity consumes the recorded intent, so each test reads it only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Clicking the last button clears the guide flag.
        assertFalse(prefs.isShowGuideFirstKey());
    }

    /** The main screen asks a new guest for the accounts permission, which the guest grants. */
    @Test
    public void aNewGuestAddsEventsThatShowInTheMonth() {
        startClock();
        // Same route as the first test: let the card time out, jump to the last guide page and
        // click its button.
        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view_pager_id);
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        lastPageButton(pager).performClick();
        // The main screen is built from the intent the guide recorded, and it is given window
        // focus before anything is done on it.
        ActivityController<AllInOneActivity> controller = Robolectric.buildActivity(AllInOneActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().windowFocusChanged(true);
        AllInOneActivity main = controller.get();

        // The next intent recorded on the application is handed to the running main screen as a
        // new intent, rather than building a second instance.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        // The grant is recorded first and the result callback is then called by hand, because
        // Robolectric records the request but does not answer it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Each title goes through a fresh editor: open, type the title, save.
        for (String title : new String[]{"买菜", "跑步"}) {
            openNewEventEditor(main);
            type(main, R.id.title, title);
            click(main, R.id.save);
        }

        // containsAll ignores order and any other titles in the month.
        assertTrue(titles(currentMonthView(main)).containsAll(Arrays.asList("买菜", "跑步")));
    }

    /** A guest who denies the accounts permission keeps one primary calendar however often the app opens. */
    @Test
    public void aGuestWhoDeniesTheAccountsPermissionKeepsOnePrimaryCalendar() {
        // Two opens in a row; asked is null on an open that made no permission request, and then
        // no answer is sent.
        for (int open = 0; open < 2; open++) {
            AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            if (asked != null) {
                main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_DENIED});
            }
        }
        // The selection counts only rows with isPrimary=1, so a second primary calendar made on
        // the second open would give 2.
        Cursor primary = RuntimeEnvironment.getApplication().getContentResolver().query(
                CalendarContract2.CalendarColumns.contentUri, null, "isPrimary=1", null, null);
        assertEquals(1, primary.getCount());
        primary.close();
    }

    @Test
    public void secondStartOnTheSameDayOpensMainScreenAtOnce() {
        WpsCalendarPrefs prefs = WpsCalendarPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setLastLaunchTime(System.currentTimeMillis());
        // The flag is read beforehand so the test checks that a same-day start leaves it
        // unchanged, whatever its value.
        boolean guideFlag = prefs.isShowGuideFirstKey();

        GuidePageActivity activity = Robolectric.buildActivity(GuidePageActivity.class).setup().get();

        // With the launch time set to now, the main screen is already started by setup(), with no
        // looper idling.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(guideFlag, prefs.isShowGuideFirstKey());
    }

    @Test
    public void aHeldTouchKeepsTheDateCardUntilReleased() {
        WpsCalendarPrefs.getInstance(RuntimeEnvironment.getApplication()).setLastLaunchTime(0);
        GuidePageActivity activity = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        View splash = activity.findViewById(R.id.splash);

        // Held down from time 0; the 1600 ms idle that follows is longer than the card's timer.
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, splash.getVisibility());

        // The up event comes 1600 ms after the down, and the card is gone right after it, with no
        // further idle.
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 1600, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_view_pager_id).getVisibility());
    }

    /**
     * Each call to getNextStartedService consumes one intent, so this drains the queue and a
     * second call returns an empty list.
     */
    private static List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(service.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Column values for an inner festival calendar row, inserted hidden with visible 0.
     */
    private static ContentValues festivalCalendar() {
        ContentValues values = new ContentValues();
        values.put("account_type", "inner_festival_calendar");
        values.put("account_name", "inner_festival_calendar");
        values.put("_sync_id", "inner_festival_calendar");
        values.put("name", "节日");
        values.put("calendar_displayName", "节日");
        values.put("visible", 0);
        return values;
    }

    /**
     * Polls up to 100 times, idling the looper and then sleeping 20 ms between misses, so about 2
     * s at most; it returns the last value read, or -1 when the query found no row, so a failed
     * assertion shows what was there.
     */
    private static int waitForVisible(ContentResolver resolver, Uri calendar, int expected)
            throws InterruptedException {
        int visible = -1;
        for (int i = 0; i < 100 && visible != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor cursor = resolver.query(calendar, new String[]{"visible"}, null, null, null);
            try {
                visible = cursor.moveToFirst() ? cursor.getInt(0) : -1;
            } finally {
                cursor.close();
            }
            if (visible != expected) {
                Thread.sleep(20);
            }
        }
        return visible;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(GuidePageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The guide button that has a click listener: only the last page's has one. */
    private static View lastPageButton(ViewGroup pager) {
        // Only the pager's attached children are searched; after the jump to index 3 with
        // ViewPager's default offscreen limit of 1, those are pages 2 and 3.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.guide_bottom_btn);
            if (button != null && button.hasOnClickListeners()) {
                return button;
            }
        }
        // assertNotNull on null always fails here with the message; the return below is never
        // reached and only satisfies the compiler.
        assertNotNull("no button with a listener on the shown pages", null);
        return null;
    }
}
