package com.android.multicalendar;

import com.velberia.calendar.model.User;

/**
 * Callback run just before a member's row is removed from the adapter.
 */
interface CalendarMemberDeleteListener {
    public void onDeleteMember(User user);
}
