/*
 * Checks that day information kept by the stub server, here a rest day with a label, is synced
 * after sign-in and drawn into the month page, and that withdrawing it on the server removes it on
 * the next start. The month page's output is captured by a canvas that records each drawText call,
 * so the tests can poll for the label's text instead of reading view internals. The server clock
 * set by setNow is what the app stores as its last day-info sync time, which lets each sync be
 * identified.
 */
package com.android.calendar;

import static com.android.calendar.testing.EventScreens.startMainScreen;
import static com.android.calendar.testing.MainScreenData.currentMonthView;
import static com.android.calendar.testing.MainScreenData.startClock;
import static com.android.calendar.testing.MainScreenData.today;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DayInfoSyncTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        startClock();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /** The texts the month page draws. */
    private static List<String> drawnTexts(CalendarMonthView month) {
        final List<String> texts = new ArrayList<String>();
        // The bitmap gives the canvas the view's size; only drawText is overridden to collect
        // strings, and other drawing calls reach the real canvas. A view with zero width or height
        // makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        month.draw(canvas);
        return texts;
    }

    @Test
    public void aHolidayOnTheServerShowsInTheMonth() throws Exception {
        server.get().setNow(today(8, 0));
        // A rest-day entry for today; its label is the string searched for in the drawn month.
        server.get().putDayInfo(today(0, 0), DayInfo.WORK_STATE_REST_DAY, "休假日");
        SignIn.asUser(server.get(), "小红");
        final AllInOneActivity main = startMainScreen();

        // The label only shows after sign-in, the sync and a redraw, so this polls instead of
        // checking once.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return drawnTexts(currentMonthView(main)).contains("休假日");
            }
        });
        // The stored sync time must equal the server's clock (08:00 today), not the device's.
        assertEquals(today(8, 0), CalendarPreference.get(RuntimeEnvironment.getApplication())
                .getDayInfoLastSyncTime());
    }

    @Test
    public void aWithdrawnHolidayLeavesTheDeviceOnTheNextStart() throws Exception {
        server.get().setNow(today(8, 0));
        server.get().putDayInfo(today(0, 0), DayInfo.WORK_STATE_REST_DAY, "休假日");
        SignIn.asUser(server.get(), "小红");
        final AllInOneActivity first = startMainScreen();
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return drawnTexts(currentMonthView(first)).contains("休假日");
            }
        });

        // Moving the server clock on an hour lets the second sync be told apart from the first by
        // the stored time.
        server.get().setNow(today(9, 0));
        server.get().withdrawDayInfo(today(0, 0));
        // A second main screen acts as the next start of the app, which runs the sync again.
        final AllInOneActivity second = startMainScreen();
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return !drawnTexts(currentMonthView(second)).contains("休假日");
            }
        });
        // With the only entry withdrawn, no local day info remains, so the latest update reads as
        // 0, while the sync time moves to 09:00.
        assertEquals(0, DayInfo.getLatestUpdate(second));
        assertEquals(today(9, 0), CalendarPreference.get(second).getDayInfoLastSyncTime());
    }
}
