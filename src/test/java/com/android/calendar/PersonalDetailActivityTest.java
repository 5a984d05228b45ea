/*
 * Walks one signed-in user through the personal details screen against a stub server: setting an
 * avatar from a gallery picture and its crop, binding a Google account through the server's
 * sign-in page, hiding and then unbinding its calendar, and saving a changed nickname on leaving.
 * Each screen started by another is built by hand from the intent Robolectric recorded, and
 * results for screens started for a result are delivered with answer. Server-side effects are
 * awaited with SyncRunner.until, queued background work is run with SyncRunner.runQueuedJobs, and
 * the local Google calendar is checked through googleVisible.
 */
package com.android.calendar;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.startMainScreen;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velberia.calendar.BindGoogleCalendarActivity;
import com.velberia.calendar.GoogleCalendarDetail;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.model.User;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PersonalDetailActivityTest {
    /**
     * Account name used for the server-side binding and expected as the bound account's text and
     * its calendar's title.
     */
    private static final String GOOGLE = "xiaoming@gmail.com";

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric reports permissions as denied until granted, so this is granted before any
        // screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void avatarNicknameAndAGoogleAccountBoundShownHiddenAndUnbound() throws Exception {
        SignIn.asUser(server.get(), "小明");
        // Runs the background work queued by the sign-in before the main screen starts.
        SyncRunner.runQueuedJobs();
        AllInOneActivity main = startMainScreen();
        click(main, R.id.toolbar_menu);
        click(main, R.id.user_name);
        // The clicks only record a start; the personal screen is built from that recorded intent
        // and kept as a controller so it can be paused and resumed later.
        ActivityController<PersonalDetailActivity> screen = Robolectric.buildActivity(PersonalDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Activity personal = screen.get();

        // avatar: a picture from the gallery, cropped
        click(personal, R.id.portrait_linear_id);
        ShadowDialog.getLatestDialog().findViewById(R.id.pick_from_gallery).performClick();
        settle();
        ArrayList<String> picked = new ArrayList<String>();
        // A real small PNG is written, because the picked path is handed on as a file.
        picked.add(png(new File(app.getCacheDir(), "holiday.png")));
        answer(personal, new Intent().putStringArrayListExtra("selectedFiles", picked));
        // The crop target chosen by the activity is read from its private field so a PNG can be
        // put at that path before the crop result is answered.
        Uri cropped = ReflectionHelpers.getField(personal, "tempPortraitUri");
        png(new File(cropped.getPath())); // what the crop screen writes
        answer(personal, new Intent());
        // The user's server id, used to find the local user row after the upload and later
        // refreshes.
        final long userId = server.get().user("小明");
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                User me = User.restoreContentWithServerId(app, userId);
                return me != null && me.getUserAvatar() != null;
            }
        });
        // The avatar must point into the stub server's file store, which shows the upload
        // completed.
        assertTrue(User.restoreContentWithServerId(app, userId).getUserAvatar().startsWith(server.url() + "/files/"));

        // Google: the user signs in on the server's Google page
        click(personal, R.id.bind_google_calendar_linear);
        // Paused here and resumed once binding is done, so the screen passes through resume before
        // its bind label is checked.
        screen.pause();
        final Activity bind = Robolectric.buildActivity(BindGoogleCalendarActivity.class,
                shadowOf(personal).getNextStartedActivity()).setup().get();
        // The binding is recorded on the server before the page-finished callback runs, so the
        // check that follows can see it.
        server.get().bindGoogle("小明", GOOGLE);
        WebView page = (WebView) bind.findViewById(R.id.webView);
        // Robolectric's WebView loads no page, so the client's page-finished callback is called
        // directly with the current URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return bind.isFinishing();
            }
        });
        SyncRunner.runQueuedJobs();
        // 1 means one undeleted local Google calendar exists and is visible.
        assertEquals(1, googleVisible());
        screen.resume();
        assertEquals(app.getString(R.string.google_bind), text(personal, R.id.google_calendar_bind_text));

        // the detail: the account, its calendar hidden, then unbound
        click(personal, R.id.bind_google_calendar_linear);
        final Activity detail = Robolectric.buildActivity(GoogleCalendarDetail.class,
                shadowOf(personal).getNextStartedActivity()).setup().get();
        settle();
        assertEquals(GOOGLE, text(detail, R.id.has_bind_account));
        RecyclerView calendars = (RecyclerView) detail.findViewById(R.id.google_calendar_list);
        assertEquals(GOOGLE, ((TextView) calendars.getChildAt(0).findViewById(R.id.google_calendar_title)).getText().toString());
        // The switch is marked pressed around the click, as during a real touch; afterwards the
        // calendar must read as hidden (0).
        View visible = calendars.getChildAt(0).findViewById(R.id.google_calendar_open_switch);
        visible.setPressed(true);
        visible.performClick();
        visible.setPressed(false);
        settle();
        assertEquals(0, googleVisible());
        click(detail, R.id.un_bind_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        // The confirmation finishes the detail screen once the unbinding has run, so this polls
        // for that.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return detail.isFinishing();
            }
        });
        SyncRunner.runQueuedJobs();
        // After unbinding, no server calendar may still carry the account name as its summary.
        for (JsonObject calendar : server.get().calendars("小明")) {
            assertFalse(GOOGLE.equals(calendar.get("summary").getAsString()));
        }
        // -1: no undeleted local Google calendar remains.
        assertEquals(-1, googleVisible());

        // the nickname is saved on leaving
        type(personal, R.id.nick_name_id, "明明");
        personal.onBackPressed();
        // Polls until the local user row holds the new nickname; each pass runs the queued jobs
        // first.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                SyncRunner.runQueuedJobs(); // the login refresh brings the name back from the server
                return "明明".equals(User.restoreContentWithServerId(app, userId).getUserName());
            }
        });
        assertTrue(personal.isFinishing());
        // Leaving the screen with back must not sign the user out.
        assertTrue(WpsCalendarPrefs.isLoggedIn(app));
    }

    /** The screen the activity started for a result answers RESULT_OK with data. */
    private static void answer(Activity activity, Intent data) {
        // Takes the oldest recorded start-for-result and delivers RESULT_OK with the given data to
        // it, then settles so the handling finishes.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        settle();
    }

    /**
     * Writes a 4x4 PNG to the file, creating missing parent folders, and returns its path; the
     * stream is closed even when compress throws.
     */
    private static String png(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getPath();
    }

    /** visible of the local Google calendar; -1 when there is none. */
    private int googleVisible() {
        // Only undeleted rows whose source is google count; if there are several, the first row's
        // value is returned.
        Cursor c = app.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri,
                new String[]{"visible"}, "source=? AND deleted=0", new String[]{"google"}, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
