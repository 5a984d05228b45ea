package com.velberia.calendar.testing;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velberia.crypto.AppConfig;
import com.velberia.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in server (one per test JVM, emptied before each test), forgets the app
 * singletons of earlier tests and points the app's "server_url" setting at the server. Use as
 * {@code @Rule public StubServerRule server = new StubServerRule();} then {@code server.get()} for
 * the test-side calls (randCode, weChatCode, events, memos ...).
 */
public class StubServerRule extends ExternalResource {
    /**
     * One server serves every test in the JVM; only its data is reset between tests.
     */
    private static StubServer shared;

    /**
     * Synchronized so concurrent first calls start only one server.
     */
    public static synchronized StubServer shared() {
        if (shared == null) {
            shared = StubServer.start();
        }
        return shared;
    }

    @Override
    protected void before() {
        // Singletons are cleared first, so later instances are built on this test's application
        // and read the new URL.
        AppState.resetSingletons();
        shared().reset();
        Context app = RuntimeEnvironment.getApplication();
        // commit so the URL is on disk before the test's first request.
        app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(AppConfig.KEY_SERVER_URL, shared().getUrl()).commit();
    }

    /** The "summary" of each item the server keeps (events, calendars), in order. */
    public static List<String> summaries(List<JsonObject> items) {
        List<String> out = new ArrayList<String>();
        for (JsonObject item : items) {
            out.add(item.get("summary").getAsString());
        }
        return out;
    }

    public StubServer get() {
        return shared();
    }

    public String url() {
        return shared().getUrl();
    }
}
