/*
 * Drives WebViewActivity under Robolectric against a stub server. One test gets a real share link
 * for the signed-in user's own calendar, opens it in the page, and calls the page's JavaScript
 * bridge directly, checking the toasts and that the activity stays open. The other test checks
 * that a link to an outside site goes to a browser intent instead of being loaded in the page. The
 * subscribe helper stands in for the page script, so bridge calls need no JavaScript engine.
 */
package com.velberia.calendar;

import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.ShareResult;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * A new rule instance per test, so each test gets its own stub server; sign-in, sync and
     * sharing all go through server.get().
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The share URL, set by the share callback and polled by SyncRunner.until; it stays null until
     * the server answers.
     */
    private String link;

    @Test
    public void aCalendarAlreadyFollowedOrBrokenPageDataIsToldAndThePageStays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before SignIn so account access is in place when the queued jobs run.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        SignIn.asUser(server.get(), "小明");
        SyncRunner.runQueuedJobs();
        // the link of 小明's own calendar, as the invite screen asks for it
        String calendarId = server.get().calendars("小明").get(0).get("id").getAsString();
        CalendarApiClient.getInstance(app).shareCalendar(calendarId, null, "calendar", new Callback<Result<ShareResult>>() {
            @Override
            public void success(Result<ShareResult> result, Response response) {
                link = result.getData().getShareUrl();
            }

            @Override
            public void failure(RetrofitError error) {
                // Rethrowing makes a failed share surface as an error instead of leaving link null
                // and the wait below running on.
                throw error;
            }
        });
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return link != null;
            }
        });
        // The share URL goes in as the originating URI, which is how the activity is told which
        // page to open.
        Intent open = new Intent(app, WebViewActivity.class);
        open.putExtra(Intent.EXTRA_ORIGINATING_URI, link);
        final Activity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();

        // Cleared so the toast waited for below can only come from this subscribe call.
        ShadowToast.reset();
        // Pulls the code out of the share URL: indexOf finds where code= starts and + 5 skips its
        // five characters, so a URL ending in code=abc gives abc. The calendar is the user's own,
        // so the server reports it as already followed.
        subscribe(page, "{\"code\":\"" + link.substring(link.indexOf("code=") + 5) + "\",\"type\":\"calendar\"}");
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.alread_subscribed), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        // Truncated JSON must be refused with a message rather than close the page or add a
        // calendar; the count of one below checks the calendar part.
        subscribe(page, "{code:");
        settle();
        assertEquals(app.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertEquals(1, server.get().calendars("小明").size());
    }

    @Test
    public void aPageOfAnotherSiteOpensInTheBrowserAwayFromTheBridge() {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = new Intent(app, WebViewActivity.class);
        open.putExtra(Intent.EXTRA_ORIGINATING_URI, "http://promo.example.com/p.html");
        Activity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();

        // No URL reaches the WebView; the link goes out as a view intent carrying the same
        // address.
        assertNull(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://promo.example.com/p.html", browser.getDataString());
    }

    /** What the page's script does: calls the "android" bridge. */
    private static void subscribe(Activity page, String info) throws Exception {
        // Fetches the object the activity registered under the name android, as the page script
        // would see it.
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("android");
        // Reflection is needed because the bridge is held here only as Object.
        bridge.getClass().getMethod("subscribe", String.class).invoke(bridge, info);
    }
}
