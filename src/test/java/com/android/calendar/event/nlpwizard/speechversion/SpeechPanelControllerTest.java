/*
 * Drives press-and-hold voice entry on the main screen under Robolectric. A touch on the add
 * button starts listening, and the test feeds volume and text into the recognizer singleton. It
 * then lifts the finger, confirms what the panel understood, and reads the resulting event back
 * from the provider. Upload services the app started are run by hand against the stub server from
 * the rule, and the uploads it received are checked. Before each test, setup grants the microphone
 * permission, marks external storage mounted and inserts one calendar row.
 */
package com.android.calendar.event.nlpwizard.speechversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.event.nlpwizard.UploadFileService;
import com.android.calendar.event.speech.SpeechActivity;
import com.google.gson.JsonObject;
import com.iflytek.cloud.SpeechRecognizer;
import com.velberia.calendar.R;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechPanelControllerTest {

    /**
     * Supplies the stub server whose voiceUploads list the upload assertions read.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void deviceWithMicrophoneStorageAndACalendar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ContentValues calendar = new ContentValues();
        calendar.put("name", "我的日历");
        calendar.put("calendar_displayName", "我的日历");
        calendar.put("account_name", "user@example.com");
        calendar.put("account_type", BasicContent.ACCOUNT_TYPE);
        calendar.put("ownerAccount", "user@example.com");
        calendar.put("calendar_color", 0xFF3A8EE6);
        calendar.put("calendar_access_level", 700);
        calendar.put("visible", 1);
        calendar.put("isPrimary", 1);
        // The calendar row is written straight through the content resolver using the provider's
        // raw column keys; the values are used as given.
        app.getContentResolver().insert(CalendarContract2.CalendarColumns.contentUri, calendar);
    }

    @Test
    public void theSpeechScreenAsksForNoMicrophoneItAlreadyHas() {
        SpeechActivity speech = Robolectric.buildActivity(SpeechActivity.class).setup().get();
        // The microphone permission was granted in setup, so building the speech screen must
        // record no permission request at all.
        assertNull(shadowOf(speech).getLastRequestedPermission());
    }

    @Test
    public void holdingTheButtonTurnsTheSpokenWordsIntoAnEventAndUploadsTheRecording() throws Exception {
        AllInOneActivity activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        View button = activity.findViewById(R.id.add_event_button);

        speak(activity, button, "明天下午三点开会");
        // The stored event is read as "title start". The time phrase is gone from the title, and
        // the start is 15:00 tomorrow in the default zone.
        assertEquals("开会 " + tomorrowAt(15, 0), waitForEvent("开会"));
        assertEquals(View.GONE, activity.findViewById(R.id.speech_cover).getVisibility());

        speak(activity, button, "Team lunch tomorrow at 12:30");
        assertEquals("Team lunch " + tomorrowAt(12, 30), waitForEvent("Team lunch"));

        // Two spoken events give two upload service starts. runStartedUploads consumes them, so
        // nothing reaches the stub server until this call.
        assertEquals(2, runStartedUploads());
        List<JsonObject> uploads = waitForUploads(2);
        assertEquals(2, uploads.size());
        // 32000 bytes is the ten 3200-byte chunks that speak feeds per utterance, so the first
        // upload carries exactly the audio fed for the first event.
        assertEquals(32000, uploads.get(0).get("size").getAsInt());
    }

    @Test
    public void slidingUpBeforeLettingGoDropsTheWordsAndTheRecording() throws Exception {
        AllInOneActivity activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        View button = activity.findViewById(R.id.add_event_button);
        // The press is at y 700, and the later move goes to 350, a 350-pixel slide upward; speak
        // only moves 50 pixels.
        touch(button, MotionEvent.ACTION_DOWN, 700);
        // Lets the main looper run any tasks posted within the next 400 ms before audio is fed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        SpeechRecognizer.getRecognizer().feedVolume(12, new byte[3200]);
        SpeechRecognizer.getRecognizer().feedText("明天下午三点开会");
        touch(button, MotionEvent.ACTION_MOVE, 350);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the finger has slid up, the hint view shows the cancel string.
        assertEquals(activity.getString(R.string.speech_hint_cancel),
                ((TextView) activity.findViewById(R.id.speech_hint)).getText().toString());
        touch(button, MotionEvent.ACTION_UP, 350);
        // A full second is idled after release so that any delayed work runs before the checks
        // that nothing was saved or uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.GONE, activity.findViewById(R.id.speech_cover).getVisibility());
        assertEquals(null, event("开会"));
        // No upload service may have been started for the dropped recording.
        assertEquals(0, runStartedUploads());
    }

    /** Holds the button, says the words and lets go, then confirms what the panel understood. */
    private void speak(AllInOneActivity activity, View button, String words) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN, 700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        SpeechRecognizer recognizer = SpeechRecognizer.getRecognizer();
        // Ten chunks of 3200 bytes each, at volumes 8 through 17.
        for (int i = 0; i < 10; i++) {
            recognizer.feedVolume(8 + i, new byte[3200]);
        }
        recognizer.feedText(words);
        shadowOf(Looper.getMainLooper()).idle();
        // The move to 650 is only 50 pixels above the press point, unlike the 350 pixels of the
        // cancel test, so the release ends the recording normally.
        touch(button, MotionEvent.ACTION_MOVE, 650);
        touch(button, MotionEvent.ACTION_UP, 650);

        View ensure = activity.findViewById(R.id.speech_ensure);
        // Polls up to 200 times at 25 ms (about five seconds) for the confirm view. Each round
        // idles the main looper so work posted from other threads gets to run.
        for (int i = 0; i < 200 && (ensure == null || !ensure.isShown()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            ensure = activity.findViewById(R.id.speech_ensure);
        }
        assertTrue(ensure.isShown());
        ensure.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View button, int action, float y) {
        // The down time and event time are both now, and x stays at 100; only y differs between
        // calls. The event is recycled once dispatch returns.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /** "title start" of the event once the provider holds it. */
    private String waitForEvent(String title) throws InterruptedException {
        // Same five-second poll as speak; returns null if the event never appears.
        String event = event(title);
        for (int i = 0; i < 200 && event == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            event = event(title);
        }
        return event;
    }

    private String event(String title) {
        Cursor cursor = app.getContentResolver().query(CalendarContract2.CalendarColumns2.contentUri,
                new String[]{"title", "dtstart"}, "title=?", new String[]{title}, null);
        try {
            // Only the first matching row is read, and null means no such event. The cursor is
            // closed on every path.
            return cursor.moveToFirst() ? cursor.getString(0) + " " + cursor.getLong(1) : null;
        } finally {
            cursor.close();
        }
    }

    /** Runs the upload services the app started, as the system would; returns how many there were. */
    private int runStartedUploads() {
        int count = 0;
        Intent started;
        // Each getNextStartedService call removes the start it returns, so the loop drains them
        // all. Starts for other services are dropped uncounted.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (UploadFileService.class.getName().equals(started.getComponent().getClassName())) {
                // ++count both counts the upload and gives start ids 1, 2 and so on in order.
                Robolectric.buildIntentService(UploadFileService.class, started).create().startCommand(0, ++count);
            }
        }
        return count;
    }

    private List<JsonObject> waitForUploads(int count) throws InterruptedException {
        // Uploads arrive from another thread, so this polls for up to about five seconds. It
        // returns whatever list the server holds, which may be shorter than count.
        for (int i = 0; i < 200 && server.get().voiceUploads().size() < count; i++) {
            Thread.sleep(25);
        }
        return server.get().voiceUploads();
    }

    /**
     * Tomorrow's date at the given hour and minute in the default zone, with seconds and
     * milliseconds zeroed so it matches a parsed start exactly.
     */
    private static long tomorrowAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
