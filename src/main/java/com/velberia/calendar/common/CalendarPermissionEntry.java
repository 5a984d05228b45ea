package com.velberia.calendar.common;

import android.content.Context;

/**
 * Gates of the shared-calendar actions: sharing a calendar and adding members need a signed-in
 * account, since members and share links live on the server.
 */
public final class CalendarPermissionEntry {

    private CalendarPermissionEntry() {
    }

    /** Whether the members of a calendar can be shown and shared: the user is signed in. */
    public static boolean canShare(Context context) {
        // Only reads the sign-in state; canAddMember is the gate that goes on to the login when
        // needed.
        return WpsCalendarPrefs.isLoggedIn(context);
    }

    /** Whether members can be added now; a signed-out user is sent to the login first. */
    public static boolean canAddMember(Context context) {
        return WpsCalendarPrefs.ensureLoggedIn(context);
    }
}
