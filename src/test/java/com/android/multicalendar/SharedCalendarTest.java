/*
 * Covers shared calendars against the stub server. One test creates a calendar from the drawer,
 * previews it, shares its link and subscribes to it as a second account. Another adds a contact as
 * a calendar member. A third keeps an invited contact marked invited on the event invite screen.
 * SignIn picks the account, and SyncRunner runs queued sync jobs or waits for a condition. The
 * server's calendars, access rules and messages are then checked per user. Setup grants the
 * accounts permission before each test.
 */
package com.android.multicalendar;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.startMainScreen;
import static com.android.calendar.testing.EventScreens.returnResult;
import static com.android.calendar.testing.EventScreens.startedForResult;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.MainScreenData.settle;
import static com.velberia.calendar.testing.StubServerRule.summaries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.InviteMemberActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.velberia.calendar.R;
import com.velberia.calendar.WebViewActivity;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.testing.AppState;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.calendar.utils.AccountUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedCalendarTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void aCalendarMadeFromTheDrawerIsSharedByLinkAndTheSecondUserSeesIt() throws Exception {
        // Queued jobs run right after sign-in, so the account's first sync is done before the main
        // screen starts.
        SignIn.asUser(server.get(), "小明");
        SyncRunner.runQueuedJobs();
        AllInOneActivity main = startMainScreen();
        click(main, R.id.toolbar_menu);
        click(main, R.id.add_calendar_item);
        // The create screen is built from the intent the main screen just started.
        Activity create = Robolectric.buildActivity(CreateCalendarActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        type(create, R.id.calendar_title, "家庭");
        type(create, R.id.calendar_description, "周末安排");
        RecyclerView colors = (RecyclerView) create.findViewById(R.id.color_recycler_view);
        // The third swatch (index 2) is chosen; the local row must later hold PRESET_COLORS[2].
        colors.getChildAt(2).findViewById(R.id.color).performClick();
        click(create, R.id.right_button);

        // the preview of the new calendar
        Intent previewIntent = shadowOf(create).getNextStartedActivity();
        assertEquals(PreviewCalendarActivity.class.getName(), previewIntent.getComponent().getClassName());
        assertTrue(create.isFinishing());
        Activity preview = Robolectric.buildActivity(PreviewCalendarActivity.class, previewIntent).setup().get();
        settle();
        TextView title = (TextView) preview.findViewById(R.id.calendar_title_item_id).findViewById(R.id.preview_item_content_id);
        assertEquals("家庭", title.getText().toString());
        assertEquals(CreateCalendarActivity.PRESET_COLORS[2], localColor("家庭"));
        // Sync pushes the new calendar, after which the server lists the user's own calendar first
        // and "家庭" second.
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        assertEquals(Arrays.asList("小明", "家庭"), summaries(server.get().calendars("小明")));

        // invite: the contacts screen, whose share button shares the calendar's link
        clickAddMember(preview);
        CalendarContactsActivity contacts = startedForResult(preview, CalendarContactsActivity.class);
        // shareUrl is a private field filled in asynchronously; the test reads it by reflection
        // until it is no longer null.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return ReflectionHelpers.getField(contacts, "shareUrl") != null;
            }
        });
        // With the messaging app absent, a not-installed toast appears, yet an intent to that
        // app's package is still recorded. Its extras are rebuilt into a request whose thumbnail
        // bytes must be present.
        click(contacts, R.id.calendar_share_weixin);
        assertEquals(app.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());
        String link = ReflectionHelpers.getField(contacts, "shareUrl");
        Intent toWeChat = shadowOf(contacts).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        assertTrue(req.message.thumbData.length > 0);

        // 小红 opens the link on her phone and subscribes on the page
        AppState.wipe(app);
        SignIn.asUser(server.get(), "小红");
        SyncRunner.runQueuedJobs();
        Intent open = new Intent(app, WebViewActivity.class);
        open.putExtra(Intent.EXTRA_ORIGINATING_URI, link);
        Activity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // The code is everything after the first "code=", so a link ending in code=ab12 gives
        // ab12.
        String code = link.substring(link.indexOf("code=") + 5);
        // The page's JavaScript interface registered as "android" is called by reflection with a
        // JSON body holding the code and the type.
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("android");
        bridge.getClass().getMethod("subscribe", String.class).invoke(bridge,
                "{\"code\":\"" + code + "\",\"type\":\"calendar\"}");
        // After the page finishes, queued jobs run so the subscribed calendar reaches the local
        // provider.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return page.isFinishing();
            }
        });
        SyncRunner.runQueuedJobs();

        assertEquals(app.getString(R.string.success_to_subscribe), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("小红", "家庭"), summaries(server.get().calendars("小红")));
        // localColor returns 0 when there is no row, so a non-zero value also shows that the
        // subscribed calendar exists locally.
        assertTrue(localColor("家庭") != 0);
    }

    @Test
    public void aContactPickedOnTheInviteScreenBecomesAMemberOfTheCalendar() throws Exception {
        signInWithAContact();
        Activity create = Robolectric.buildActivity(CreateCalendarActivity.class).setup().get();
        type(create, R.id.calendar_title, "读书会");
        click(create, R.id.right_button);
        Activity preview = Robolectric.buildActivity(PreviewCalendarActivity.class,
                shadowOf(create).getNextStartedActivity()).setup().get();
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();

        clickAddMember(preview);
        // The contacts screen is started for result from the preview; returnResult later hands its
        // result back.
        final CalendarContactsActivity contacts = startedForResult(preview, CalendarContactsActivity.class);
        final RecyclerView list = (RecyclerView) contacts.findViewById(R.id.calendar_contacts_list);
        // Contacts load asynchronously, so the test waits until exactly one row is shown.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return list.getChildCount() == 1;
            }
        });
        assertEquals("小红", ((TextView) list.getChildAt(0).findViewById(R.id.calendar_contacts_name)).getText().toString());
        // Marks the contact and confirms with the right button.
        list.getChildAt(0).findViewById(R.id.calendar_contacts_status).performClick();
        click(contacts, R.id.right_button);
        returnResult(preview, contacts);
        // Leaving the preview and then running jobs comes before the server's rules are read.
        preview.onBackPressed();
        SyncRunner.runQueuedJobs();

        String calendarId = null;
        // If several calendars share the summary, the last one listed is used.
        for (JsonObject calendar : server.get().calendars("小明")) {
            if ("读书会".equals(calendar.get("summary").getAsString())) {
                calendarId = calendar.get("id").getAsString();
            }
        }
        List<String> members = new ArrayList<String>();
        for (JsonObject rule : server.get().rules(calendarId)) {
            members.add(rule.getAsJsonObject("scope").get("value").getAsString() + ":" + rule.get("role").getAsString());
        }
        // Rules are expected in order: the owner, then the contact as writer, each keyed by the
        // user id in the rule's scope.
        assertEquals(Arrays.asList(server.get().user("小明") + ":owner", server.get().user("小红") + ":writer"), members);
        assertTrue(summaries(server.get().calendars("小红")).contains("读书会"));
    }

    @Test
    public void aContactInvitedToAnEventStaysInvitedWhenHerRowIsShownAgain() throws Exception {
        signInWithAContact();
        ContentValues values = new ContentValues();
        // The user's first server calendar is mapped to its local row through _sync_id; -1 means
        // it was not synced.
        values.put("calendar_id", localCalendarId(server.get().calendars("小明").get(0).get("id").getAsString()));
        values.put("title", "读书会");
        // The event lasts one hour: 1717203600000 − 1717200000000 = 3 600 000 ms.
        values.put("dtstart", 1717200000000L);
        values.put("dtend", 1717203600000L);
        values.put("eventTimezone", "UTC");
        Uri event = app.getContentResolver().insert(CalendarContract2.CalendarColumns2.contentUri, values);
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();

        Activity invite = Robolectric.buildActivity(InviteMemberActivity.class, new Intent()
                .putExtra("event_local_id", ContentUris.parseId(event))).setup().get();
        final RecyclerView list = (RecyclerView) invite.findViewById(R.id.contact_list);
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return list.getChildCount() == 1;
            }
        });
        // Tapping the creator view sends the invitation; the test waits until the server holds a
        // message for the second user.
        list.getChildAt(0).findViewById(R.id.creator).performClick();
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return !server.get().messages("小红").isEmpty();
            }
        });
        settle();
        // Rebinding the row checks that the invited label survives being shown again, not just the
        // first bind.
        list.getAdapter().notifyDataSetChanged();
        settle();
        assertEquals(app.getString(R.string.invited),
                ((TextView) list.getChildAt(0).findViewById(R.id.creator)).getText().toString());
    }

    /** 小红 shares 小明's calendar, so she is among his contacts; then 小明 signs in. */
    private void signInWithAContact() throws Exception {
        // The invitation names the first user and that user's first calendar and is posted to the
        // second user. It is then accepted through the share accept endpoint with the message id
        // and the second user's token, which is requested by opening and closing the stream. Only
        // then does the first user sign in.
        JsonObject invitation = new JsonObject();
        invitation.addProperty("action", 6);
        invitation.addProperty("userId", server.get().user("小明"));
        invitation.addProperty("calendarId", server.get().calendars("小明").get(0).get("id").getAsString());
        String messageId = server.get().postMessage("小红", invitation).get("id").getAsString();
        new URL(server.url() + "/calendar-v2/share/accept?action=7&msgId=" + messageId + "&token="
                + server.get().token("小红")).openStream().close();
        SignIn.asUser(server.get(), "小明");
        SyncRunner.runQueuedJobs();
    }

    private long localCalendarId(String syncId) {
        Cursor c = app.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri,
                new String[]{"_id"}, "_sync_id=?", new String[]{syncId}, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Taps the "add member" row under the member list. */
    private static void clickAddMember(Activity preview) {
        ListView members = (ListView) preview.findViewById(R.id.calendar_share_member_list);
        // The add row is taken as the list's last child, so every row has to be laid out as a
        // child.
        members.getChildAt(members.getChildCount() - 1).performClick();
        settle();
    }

    private int localColor(String name) {
        Cursor c = app.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri,
                new String[]{"calendar_color"}, "calendar_displayName=?", new String[]{name}, null);
        try {
            // 0 when no calendar has that display name; with several matches the first row's
            // colour is returned.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
