/*
 * Callback contract for reacting to a back press, with no arguments.
 */
package com.android.calendar.view;

public interface BackPressedListener {
	public void onBackPressed();
}
