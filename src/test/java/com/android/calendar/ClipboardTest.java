/*
 * Checks that plain text on the system clipboard that carries a time is offered by a dialog on the
 * main screen and, once accepted and saved, becomes a stored event. Setup pins the default zone,
 * inserts one calendar and starts the clipboard watcher service by hand, since Robolectric only
 * records service starts. The test then waits for the dialog, checks the text it shows, presses
 * its copy button and then the save button, and reads back the start time stored in the event
 * table.
 */
package com.android.calendar;

import static com.android.calendar.testing.EventScreens.column;
import static com.android.calendar.testing.EventScreens.day;
import static com.android.calendar.testing.EventScreens.startMainScreen;
import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.service.ClipboardService;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // The expected start is computed as a wall-clock time in this zone, so the zone is fixed
        // here and restored in tearDown to keep other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        insertCalendar("我的日历", 0xff43a4ef);
        // the system runs the watcher the application started
        Intent started;
        // Drains every recorded service start; only the clipboard service is built, created and
        // given one start command, and any other started service is dropped without running.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ClipboardService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(ClipboardService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static ClipboardDialog shownDialog(AllInOneActivity main) {
        return (ClipboardDialog) main.getFragmentManager().findFragmentByTag(ClipboardDialog.TAG);
    }

    @Test
    public void copiedTextWithATimeBecomesAnEvent() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Set before the main screen starts, so the watcher finds it as content already on the
        // clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "明天下午3点开会"));

        final AllInOneActivity main = startMainScreen();
        // The dialog appears asynchronously, so this polls until a fragment with the dialog's tag
        // is attached.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return shownDialog(main) != null;
            }
        });
        TextView content = (TextView) shownDialog(main).getDialog().findViewById(R.id.clipboard_content);
        assertEquals("明天下午3点开会", content.getText().toString());
        shownDialog(main).getDialog().findViewById(R.id.clipboard_copy).performClick();
        settle();
        main.findViewById(R.id.save).performClick();
        settle();

        // The event table must then hold exactly one row, whose dtstart, read as text, equals
        // day(1, 15, 0): the afternoon time named in the copied text.
        assertEquals(Arrays.asList(String.valueOf(day(1, 15, 0))),
                column(CalendarContract2.CalendarColumns2.contentUri, "dtstart", null));
    }
}
