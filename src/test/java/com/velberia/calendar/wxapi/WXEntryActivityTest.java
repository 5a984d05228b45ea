/*
 * Tests the WeChat sign-in screen from tapping its login button to the outcome the server's answer
 * leads to. weChatAnswers plays WeChat's part: it checks that WeChat was opened and calls onResp
 * with a code from the stub server and the state the screen is waiting for. The screen then starts
 * an intent carrying the code, which signInWithWeChat delivers back to the same instance and waits
 * on. That leads to a direct sign-in, the page for binding an existing account, or the page for
 * choosing among several bound accounts. The signedIn condition is shared by the tests that wait
 * for the stored login.
 */
package com.velberia.calendar.wxapi;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velberia.calendar.R;
import com.velberia.calendar.WeChatAccountBindActivity;
import com.velberia.calendar.WeChatLoginOrWPSBindActivity;
import com.velberia.calendar.common.WpsCalendarPrefs;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;
    /**
     * The condition reads app only when evaluated, so it sees the application set in setUp.
     */
    private final SyncRunner.Condition signedIn = new SyncRunner.Condition() {
        @Override
        public boolean met() {
            return WpsCalendarPrefs.isLoggedIn(app);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** Taps "WeChat login", lets WeChat answer with the user's auth code and returns the next screen. */
    /** Taps WeChat login and answers as WeChat does; returns the intent the screen then starts with the code. */
    private Intent weChatAnswers(WXEntryActivity screen, String unionid) {
        screen.findViewById(R.id.login_with_wechat_account).performClick();
        assertEquals("com.tencent.mm", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = server.get().weChatCode(unionid);
        // The state is read from the screen's static pendingAuthState, so the response matches the
        // request the click just started.
        resp.state = ReflectionHelpers.getStaticField(WXEntryActivity.class, "pendingAuthState");
        screen.onResp(resp);
        // The returned intent is the one the screen starts with the code; it is delivered back to
        // a WXEntryActivity by the callers.
        return shadowOf(screen).getNextStartedActivity();
    }

    private Intent signInWithWeChat(String unionid) {
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
        // the screen hands the code to itself (singleTop) to sign in with it
        controller.newIntent(weChatAnswers(controller.get(), unionid));
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                // Waiting ends on either outcome, a direct sign-in or the app starting another
                // screen, so one helper serves every case.
                return WpsCalendarPrefs.isLoggedIn(app) || shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // Returns whatever activity the app started next; callers that expect a direct sign-in
        // ignore it.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aWeChatUserWithOneAccountIsSignedInToIt() {
        server.get().bindWeChat("wx-u1", "小明");

        signInWithWeChat("wx-u1");

        assertEquals(String.valueOf(server.get().user("小明")), WpsCalendarPrefs.getInstance(app).getLatestUserServerId());
        assertEquals(app.getString(R.string.login_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWeChatUserIsSignedInWhenTheCodeOpensANewScreen() {
        server.get().bindWeChat("wx-u1", "小明");
        WXEntryActivity screen = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // the first screen has finished, so the code arrives in a new one
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswers(screen, "wx-u1")).setup();
        SyncRunner.until(signedIn);

        assertEquals(String.valueOf(server.get().user("小明")), WpsCalendarPrefs.getInstance(app).getLatestUserServerId());
    }

    @Test
    public void aNewWeChatUserBindsAnExistingAccount() {
        // The account exists with a password but no WeChat binding, so the unknown wx-u2 is sent
        // to the bind page.
        server.get().account("小红", "secret");

        Intent next = signInWithWeChat("wx-u2");
        assertEquals(WeChatLoginOrWPSBindActivity.class.getName(), next.getComponent().getClassName());
        WeChatLoginOrWPSBindActivity bind = Robolectric.buildActivity(WeChatLoginOrWPSBindActivity.class, next).setup().get();
        ((EditText) bind.findViewById(R.id.user_name)).setText("小红");
        ((EditText) bind.findViewById(R.id.password)).setText("secret");
        bind.findViewById(R.id.bind_with_wps).performClick();
        SyncRunner.until(signedIn);

        assertEquals(String.valueOf(server.get().user("小红")), WpsCalendarPrefs.getInstance(app).getLatestUserServerId());
        // After binding, the server lists 小红 as the only account for wx-u2.
        assertEquals(Arrays.asList("小红"), server.get().weChatAccounts("wx-u2"));
    }

    @Test
    public void aWrongPasswordIsShownAndNothingIsBound() {
        server.get().account("小红", "secret");
        Intent next = signInWithWeChat("wx-u2");
        WeChatLoginOrWPSBindActivity bind = Robolectric.buildActivity(WeChatLoginOrWPSBindActivity.class, next).setup().get();
        ((EditText) bind.findViewById(R.id.user_name)).setText("小红");
        ((EditText) bind.findViewById(R.id.password)).setText("guess");
        bind.findViewById(R.id.bind_with_wps).performClick();
        final android.widget.TextView error = (android.widget.TextView) bind.findViewById(R.id.error);
        // The server's reply arrives asynchronously, so the test waits until the error view
        // becomes visible.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return error.getVisibility() == android.view.View.VISIBLE;
            }
        });

        assertEquals(app.getString(R.string.invalid_error), error.getText().toString());
        assertFalse(WpsCalendarPrefs.isLoggedIn(app));
        // A rejected password leaves wx-u2 with no bound accounts.
        assertEquals(0, server.get().weChatAccounts("wx-u2").size());
    }

    @Test
    public void aWeChatUserWithTwoAccountsChoosesOneAndDropsTheOther() {
        server.get().bindWeChat("wx-u3", "甲");
        // Two accounts bound to the same WeChat user lead to the choose page instead of a direct
        // sign-in.
        server.get().bindWeChat("wx-u3", "乙");

        Intent next = signInWithWeChat("wx-u3");
        assertEquals(WeChatAccountBindActivity.class.getName(), next.getComponent().getClassName());
        WeChatAccountBindActivity choose = Robolectric.buildActivity(WeChatAccountBindActivity.class, next).setup().get();
        ListView list = (ListView) choose.findViewById(R.id.list_view);
        // The list's rows are populated first so the second row, 乙, exists and can be clicked.
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        ((CheckBox) choose.findViewById(R.id.delete)).setChecked(true);
        choose.findViewById(R.id.ok).performClick();
        SyncRunner.until(signedIn);

        assertEquals(String.valueOf(server.get().user("乙")), WpsCalendarPrefs.getInstance(app).getLatestUserServerId());
        assertEquals(Arrays.asList("乙"), server.get().weChatAccounts("wx-u3"));
    }

    @Test
    public void anAnswerForAnotherRequestIsRefused() {
        server.get().bindWeChat("wx-u1", "小明");
        WXEntryActivity screen = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        screen.findViewById(R.id.login_with_wechat_account).performClick();
        shadowOf(screen).getNextStartedActivity(); // WeChat opens

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = server.get().weChatCode("wx-u1");
        // The state does not match pendingAuthState, so the response must be refused even though
        // its code is valid.
        resp.state = "forged";
        screen.onResp(resp);

        // Refusal starts no activity, shows share_error and stores no login.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
        assertFalse(WpsCalendarPrefs.isLoggedIn(app));
    }
}
