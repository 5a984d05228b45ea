package com.velberia.calendar.testing;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.velberia.calendar.LoginActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs in the way a user does on the account page: the page, once the user has signed in, calls
 * the app's "qing" bridge with its login code.
 */
public final class SignIn {
    private SignIn() {
    }

    /** Calls a method of the screen's page bridge as the page's script would. */
    public static void callPageBridge(Activity loginScreen, String method, String argument) throws Exception {
        WebView page = (WebView) loginScreen.findViewById(R.id.webView);
        // The bridge is the object the page registered as "qing"; calling its method by name
        // matches the page's script.
        Object bridge = shadowOf(page).getJavascriptInterface("qing");
        Method m = bridge.getClass().getMethod(method, String.class);
        // The bridge class need not be public, so the method is made accessible first.
        m.setAccessible(true);
        m.invoke(bridge, argument);
    }

    /**
     * Opens the sign-in screen, signs in as name and waits until the app holds the session and the
     * screen closed on the server's answer (a user signed in before, e.g. with a refused token, holds
     * a session before that answer).
     */
    public static LoginActivity asUser(StubServer server, String name) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // randCode gives a login code the server accepts for this name.
        callPageBridge(screen, "loginCallback", server.randCode(name));
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                // isLoggedIn alone can already hold from an earlier session, hence the wait for
                // the screen too.
                return WpsCalendarPrefs.isLoggedIn(app) && screen.isFinishing();
            }
        });
        return screen;
    }
}
