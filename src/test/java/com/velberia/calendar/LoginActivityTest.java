/*
 * Robolectric tests of signing in from the account page against a fresh stub server for each test.
 * One test goes through the SignIn.asUser helper, and one calls the page's bridge with a code the
 * server rejects. A third takes the WeChat route, where WXEntryActivity receives WeChat's answer
 * and hands the result back to the page as a new intent. The checks cover the stored user id and
 * token, the device account, the toast shown and whether the page finishes.
 */
package com.velberia.calendar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.wxapi.WXEntryActivity;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.calendar.testing.SyncRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // GET_ACCOUNTS is granted up front because the tests read accounts through AccountManager.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void signingInOnTheAccountPageSignsTheUserInOnTheDevice() throws Exception {
        // asUser drives the page through a full sign-in against the stub server and returns the
        // page so its finishing state can be checked.
        LoginActivity screen = SignIn.asUser(server.get(), "小明");

        // The server's numeric id for the user, as a string, is expected both as the stored latest
        // server id and as the device account's name.
        String userId = String.valueOf(server.get().user("小明"));
        WpsCalendarPrefs prefs = WpsCalendarPrefs.getInstance(app);
        assertEquals(userId, prefs.getLatestUserServerId());
        assertTrue(server.get().isTokenValid(prefs.getLatestUserToken()));
        Account[] accounts = AccountManager.get(app).getAccountsByType(BasicContent.ACCOUNT_TYPE);
        // Exactly one account of the app's type must exist after sign-in.
        assertEquals(1, accounts.length);
        assertEquals(userId, accounts[0].name);
        assertEquals(app.getString(R.string.login_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCodeTheServerDoesNotKnowLeavesTheUserSignedOut() throws Exception {
        final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The page bridge's loginCallback is called as the page would call it, with a code the
        // stub server has never issued.
        SignIn.callPageBridge(screen, "loginCallback", "not-a-code");
        // The sign-in runs asynchronously, so the test waits for any toast to appear before
        // checking which toast it was.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return ShadowToast.getLatestToast() != null;
            }
        });

        assertEquals(app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(WpsCalendarPrefs.isLoggedIn(app));
        // A failed code leaves the page open rather than finishing it.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void signingInWithWeChatOnTheAccountPage() throws Exception {
        // the account service knows the WeChat user by the account it is bound to
        server.get().bindWeChat("wx-u9", "小明");
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class).setup();
        // Calling the bridge's oauthLogin with type wechat must start an activity in the WeChat
        // package.
        SignIn.callPageBridge(page.get(), "oauthLogin", "{\"type\":\"wechat\"}");
        Intent weChat = shadowOf(page.get()).getNextStartedActivity();
        assertEquals("com.tencent.mm", weChat.getComponent().getPackageName());

        // WeChat answers the page's request through the app's WeChat entry
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        // The test plays WeChat: a successful response carrying the stub server's code for wx-u9
        // and a fixed state literal.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = server.get().weChatCode("wx-u9");
        resp.state = "wpsC";
        entry.onResp(resp);
        // The activity the entry starts after onResp is delivered to the same page as a new
        // intent, which is how the page receives the code and signs in with it.
        page.newIntent(shadowOf(entry).getNextStartedActivity());
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return WpsCalendarPrefs.isLoggedIn(app);
            }
        });

        assertEquals(String.valueOf(server.get().user("小明")), WpsCalendarPrefs.getInstance(app).getLatestUserServerId());
        // The page finishes once the WeChat sign-in has stored the bound user's id.
        assertTrue(page.get().isFinishing());
    }
}
