package com.velberia.calendar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.etmp.SignIn;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.calendar.etmp.SyncRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void signingInOnTheAccountPageSignsTheUserInOnTheDevice() throws Exception {
        LoginActivity screen = SignIn.asUser(server.get(), "小明");

        String userId = String.valueOf(server.get().user("小明"));
        WpsCalendarPrefs prefs = WpsCalendarPrefs.getInstance(app);
        assertEquals(userId, prefs.getStoredVersion());
        assertTrue(server.get().isTokenValid(prefs.getLatestUserToken()));
        Account[] accounts = AccountManager.get(app).getAccountsByType(BasicContent.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals(userId, accounts[0].name);
        assertEquals(app.getString(R.string.login_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCodeTheServerDoesNotKnowLeavesTheUserSignedOut() throws Exception {
        final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SignIn.callPageBridge(screen, "loginCallback", "not-a-code");
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return ShadowToast.getLatestToast() != null;
            }
        });

        assertEquals(app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(WpsCalendarPrefs.isLoggedIn(app));
        assertFalse(screen.isFinishing());
    }
}
