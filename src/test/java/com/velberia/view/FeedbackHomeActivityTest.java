/*
 * Robolectric tests that drive the support chat from the calendar's main screen to the stub server
 * and back. Each test builds AllInOneActivity and opens FeedbackHomeActivity through the drawer
 * with openSupport. It then acts in the chat and checks three things: the rows that rows reads
 * back, what the stub server received, and the visibility of the drawer's unread icon. Because
 * sends, uploads and loads finish off the main thread, every click or lifecycle step is followed
 * by settle before anything is asserted.
 */
package com.velberia.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.google.gson.JsonObject;
import com.velberia.calendar.R;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.device.DeviceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedbackHomeActivityTest {
    /**
     * JUnit builds a new test instance for each method, so every test gets its own StubServerRule.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void textAndPhotoReachSupportAndItsReplyMarksTheDrawer() throws Exception {
        // The stub stores replies and received messages per device id, so the test reads the id
        // the way the app does and uses it for every server query.
        String uuid = DeviceId.createDeviceInstance(RuntimeEnvironment.getApplication()).getDeviceId();
        // The reply is seeded before the main screen starts. It still shows as the first row
        // below, while the unread icon stays invisible at first.
        server.get().feedbackReply(uuid, "您好，有问题请留言");
        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class).setup();
        settle();
        View unread = main.get().findViewById(R.id.new_feedback_icon);
        assertEquals(View.INVISIBLE, unread.getVisibility());

        FeedbackHomeActivity support = openSupport(main);
        ((EditText) support.findViewById(android.R.id.input)).setText("提醒不响");
        support.findViewById(R.id.send_conversation).performClick();
        settle();
        // A real 40x30 PNG is written so that the picker result below names a file that exists and
        // can be uploaded.
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        support.findViewById(R.id.feedback_tools).performClick();
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.add_image).performClick();
        // The add_image button starts an activity for a result. The test answers that request with
        // RESULT_OK and a one-path "selectedFiles" list, as a picker would.
        Intent pick = shadowOf(support).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(photo.getAbsolutePath());
        shadowOf(support).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedFiles", paths));
        settle();

        // Order is greeting, sent text, then picture. The picture row reads "[图片]" because rows
        // finds its text view hidden.
        assertArrayEquals(new String[]{"您好，有问题请留言", "提醒不响", "[图片]"}, rows(support).toArray());
        List<JsonObject> received = server.get().feedbackMessages(uuid);
        assertEquals(3, received.size());
        assertEquals("提醒不响", received.get(1).get("content").getAsString());
        // The picture arrives with messagetype "1". Its content is a key that feedbackFile
        // resolves to the uploaded bytes, which must not be empty.
        assertEquals("1", received.get(2).get("messagetype").getAsString());
        byte[] uploaded = server.get().feedbackFile(received.get(2).get("content").getAsString());
        assertEquals(true, uploaded != null && uploaded.length > 0);

        // Coming back with no newer reply on the server must leave the unread icon hidden.
        support.finish();
        main.resume();
        settle();
        assertEquals(View.INVISIBLE, unread.getVisibility());

        server.get().feedbackReply(uuid, "已收到，我们会尽快处理");
        // The pause and resume make the main screen check again; the reply posted just before is
        // what makes the icon visible.
        main.pause().resume();
        settle();
        assertEquals(View.VISIBLE, unread.getVisibility());

        // Reopening the chat lists the new reply after the three earlier rows.
        support = openSupport(main);
        assertArrayEquals(new String[]{"您好，有问题请留言", "提醒不响", "[图片]", "已收到，我们会尽快处理"},
                rows(support).toArray());
    }

    /**
     * Input of only spaces counts as blank. It gives a toast, adds no row and sends nothing to the
     * server.
     */
    @Test
    public void blankTextIsNotSent() {
        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class).setup();
        settle();
        FeedbackHomeActivity support = openSupport(main);
        ((EditText) support.findViewById(android.R.id.input)).setText("   ");
        support.findViewById(R.id.send_conversation).performClick();
        settle();

        assertEquals(support.getString(R.string.blank_feedback_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(support).size());
        String uuid = DeviceId.createDeviceInstance(support).getDeviceId();
        assertEquals(0, server.get().feedbackMessages(uuid).size());
    }

    @Test
    public void uploadedLogReachesSupportAndItsFirstReplyMarksTheDrawer() throws Exception {
        // External storage is marked mounted before anything starts, because the log lives under
        // the external cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class).setup();
        settle();
        FeedbackHomeActivity support = openSupport(main);
        // the host has no logcat: the log folder holds a fresh dump, which the upload takes
        String uuid = DeviceId.createDeviceInstance(support).getDeviceId();
        File logDir = new File(support.getExternalCacheDir(), "document/debug_log");
        logDir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(logDir, uuid + "_20240101_120000.txt"));
        out.write("E/Calendar: alarm missed".getBytes("UTF-8"));
        out.close();
        support.findViewById(R.id.feedback_tools).performClick();
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.upload_log).performClick();
        // Uploading a log waits for a confirm dialog; only confirm_yes starts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        settle();

        // The only row is the upload success text, and the server holds exactly one message of
        // messagetype "2". Its file content matches the dump byte for byte.
        assertArrayEquals(new String[]{support.getString(R.string.upload_log_success)}, rows(support).toArray());
        List<JsonObject> received = server.get().feedbackMessages(uuid);
        assertEquals(1, received.size());
        assertEquals("2", received.get(0).get("messagetype").getAsString());
        assertEquals("E/Calendar: alarm missed",
                new String(server.get().feedbackFile(received.get(0).get("content").getAsString()), "UTF-8"));

        support.finish();
        main.resume();
        settle();
        // The icon is looked up only after the chat closes, and it stays hidden until the first
        // reply is posted.
        View unread = main.get().findViewById(R.id.new_feedback_icon);
        assertEquals(View.INVISIBLE, unread.getVisibility());
        server.get().feedbackReply(uuid, "日志已收到");
        main.pause().resume();
        settle();
        assertEquals(View.VISIBLE, unread.getVisibility());
    }

    /**
     * Hand-builds the version 4 schema with a single stored reply, then checks that opening the
     * chat upgrades the file to version 7 and still lists that row.
     */
    @Test
    public void replyKeptInAVersion4DatabaseIsListedAfterTheUpgrade() {
        File dbFile = RuntimeEnvironment.getApplication().getDatabasePath("feedback.db");
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        old.execSQL("create table feedback (_id integer primary key autoincrement, messageid text, "
                + "content text, role text, dateline long, type text, imagepath text, "
                + "isread int default 1, messagetype int default 0, sendstate int default 1)");
        old.execSQL("insert into feedback (messageid, content, role, dateline, type) "
                + "values ('1', '旧的回复', '0', 1700000000000, '0')");
        // The stored version is what makes the app's database open run its upgrade path rather
        // than creating the tables.
        old.setVersion(4);
        old.close();

        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class).setup();
        settle();
        FeedbackHomeActivity support = openSupport(main);

        assertArrayEquals(new String[]{"旧的回复"}, rows(support).toArray());
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(7, upgraded.getVersion());
        upgraded.close();
    }

    /**
     * Clicks the toolbar menu and then the drawer's feedback item, and captures the intent that
     * click started. Robolectric does not launch it, so the test builds the activity from that
     * intent itself. Main is paused first, as real navigation would do, so a later resume acts as
     * a return to the main screen.
     */
    private static FeedbackHomeActivity openSupport(ActivityController<AllInOneActivity> main) {
        main.get().findViewById(R.id.toolbar_menu).performClick();
        settle();
        main.get().findViewById(R.id.draw_user_feedback).performClick();
        settle();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        FeedbackHomeActivity support = Robolectric.buildActivity(FeedbackHomeActivity.class, started).setup().get();
        settle();
        return support;
    }

    /** The conversation as shown: each message's text, or "[图片]" for a picture. */
    private static List<String> rows(Activity support) {
        ListView list = (ListView) support.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        // A list with header views wraps its adapter so that getCount includes the headers.
        // Starting at the header count therefore yields only message rows, and an empty chat
        // yields an empty list.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView content = (TextView) row.findViewById(R.id.feedback_content);
            // A picture message hides the text view, so visibility alone tells the two kinds
            // apart.
            rows.add(content.getVisibility() == View.VISIBLE ? content.getText().toString() : "[图片]");
        }
        return rows;
    }

    /** Runs the main looper while the chat's background sends and loads finish. */
    static void settle() {
        // Each of the 60 rounds moves the main looper clock 20 ms and also sleeps 20 ms of real
        // time. This gives background threads about 1.2 seconds to post their results; the closing
        // idle runs whatever they posted last.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the wait fails the test rather than letting it assert on
                // half-finished work.
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
