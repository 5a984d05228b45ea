/*
 * Callback that gets the member removed from the member list.
 */
package com.android.multicalendar;

import com.velberia.calendar.model.User;

interface MemberRemoveListener {
	void onMemberRemoved(User member);
}
