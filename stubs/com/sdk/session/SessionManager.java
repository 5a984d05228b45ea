/*
 * Stands in for the account SDK's session store (the signed-in account service session the SDK
 * keeps beside the app's own token). No registry serves the SDK; the stand-in keeps the session
 * values in memory, and logging out clears them.
 */
package com.sdk.session;

import java.util.HashMap;
import java.util.Map;

public final class SessionManager {
    private static final Map<String, String> session = new HashMap<String, String>();

    private SessionManager() {
    }

    /** Forgets the account service session of the signed-out user. */
    public static synchronized void clearSession() {
        session.clear();
    }
}
