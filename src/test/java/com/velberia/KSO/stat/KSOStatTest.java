/*
 * Tests that the statistics module counts app use, counted events and crashes and uploads them to
 * the stub server. The module keeps its state in static fields that survive from one test to the
 * next, while each test gets a new Application. For that reason the setup resets those fields by
 * reflection and calls the app's own private initKSOStat again. Each test notes how many uploads
 * the server already had, triggers an upload with tryToUploadData(true), and reads only the
 * uploads received since then. Real sleeps alternate with running the main looper, so background
 * writers and timed retries both get to run.
 */
package com.velberia.KSO.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.CalendarApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velberia.KSO.stat.Events.KSODataUtil;
import com.velberia.KSO.stat.Utils.AppDeviceInfo;
import com.velberia.KSO.stat.Utils.DESUtil;
import com.velberia.calendar.statistic.KSOStatistics;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KSOStatTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void statisticsStartedWithTheApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The statistics start once per process: a test after another one starts them anew for its app.
        if (get(KSOStat.class, "mContext") != app) {
            // Resetting is needed because the static context still points at the previous test's
            // app.
            appStarts();
        }
        waitFor(new Check() {
            public boolean done() {
                // Waits until isUploadBaseDataToday returns false for this app.
                return !KSODataUtil.isUploadBaseDataToday(app);
            }
        });
    }

    @Test
    public void usingTheAppIsCountedAndUploaded() throws Exception {
        int before = server.get().statUploads().size();
        // One full lifecycle of the main screen, which should count as a single use session.
        Robolectric.buildActivity(AllInOneActivity.class).setup().pause().stop().destroy();
        settle(3000);

        // The upload must report success. Only its uploads with a non-empty history are checked:
        // exactly one, whose first entry is dated today and holds one duration.
        assertTrue(KSODataUtil.getInstance(app).tryToUploadData(true));
        List<String> histories = fieldOfUploadsSince(before, "history");
        assertEquals(1, histories.size());
        JsonObject today = JsonParser.parseString(histories.get(0)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(DESUtil.convertTimestampToDateTimestamp(System.currentTimeMillis()), today.get("date").getAsLong());
        assertEquals(1, today.getAsJsonArray("duration").size());
    }

    @Test
    public void eventCountedWithoutAccountIsUploadedOnce() throws Exception {
        int before = server.get().statUploads().size();
        KSOStatistics.onEvent(app, "EVENT-NEW_EVENT-26");
        settle(200);

        KSODataUtil.getInstance(app).tryToUploadData(true);
        // The second upload must not send the same event again, so only one upload since the count
        // carries events.
        KSODataUtil.getInstance(app).tryToUploadData(true);
        List<String> events = fieldOfUploadsSince(before, "events");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("EVENT-NEW_EVENT-26"));
    }

    @Test
    public void crashIsReportedAfterTheNextStart() throws Exception {
        Thread crashing = new Thread() {
            @Override
            public void run() {
                // Thrown on another thread, so it reaches the uncaught exception handler without
                // failing this test.
                throw new IllegalStateException("提醒服务崩溃");
            }
        };
        crashing.start();
        crashing.join();

        int before = server.get().statUploads().size();
        // Starting again is the point where stored crash reports are handled. The wait lasts until
        // no crash file is left.
        appStarts();
        waitFor(new Check() {
            public boolean done() {
                String[] files = KSUncaughtExceptionHandler.getCrashFiles(app);
                return files != null && files.length == 0;
            }
        });
        KSODataUtil.getInstance(app).tryToUploadData(true);
        List<String> errors = fieldOfUploadsSince(before, "error");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("提醒服务崩溃"));
    }

    /** The field of each upload the server got since the given count, where it is not empty. */
    private List<String> fieldOfUploadsSince(int before, String name) {
        List<JsonObject> uploads = server.get().statUploads();
        List<String> found = new ArrayList<String>();
        // Skips the uploads counted before the test. A field is kept only when it is a non-empty
        // JSON array, and it is returned as JSON text.
        for (JsonObject upload : uploads.subList(before, uploads.size())) {
            if (upload.has(name) && upload.get(name).isJsonArray() && upload.get(name).getAsJsonArray().size() > 0) {
                found.add(upload.get(name).toString());
            }
        }
        return found;
    }

    /** The app's start of the statistics, in a process where they have not started yet. */
    private void appStarts() throws Exception {
        set(KSOStat.class, "mContext", null);
        set(KSOStat.class, "mStatisticsDatabaseHelper", null);
        set(KSOStat.class, "isKSOStatInit", false);
        set(KSOStat.class, "isUploaderInit", false);
        set(StatisticsDatabaseHelper.class, "mInstance", null);
        set(StatisticsDatabaseHelper.class, "mWritableDatabase", null);
        set(KSODataUtil.class, "sKSODataUtil", null);
        set(KSODataUtil.class, "sKSOData", null);
        set(KSODataUtil.class, "mStatisticsDatabaseHelper", null);
        set(AppDeviceInfo.class, "mInstance", null);
        // The reflective calls before this point clear the static instances and init flags of four
        // classes. This private method is then run on the current app, so initialisation happens
        // as at a first start.
        Method init = CalendarApplication.class.getDeclaredMethod("initKSOStat");
        init.setAccessible(true);
        init.invoke(app);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so no instance is needed.
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private interface Check {
        boolean done();
    }

    /** Waits (at most 40 s: a failed upload is tried again after 10 s) while the main looper runs. */
    private static void waitFor(Check check) {
        // Each round sleeps 100 ms of real time and moves the main looper 50 ms. The loop stops
        // early once the check passes.
        for (int i = 0; i < 400 && !check.done(); i++) {
            settle(50);
        }
        // Checks once more, so a timeout fails here.
        assertTrue(check.done());
    }

    /** Lets the background writers finish, then runs the main looper that long. */
    private static void settle(long millis) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
