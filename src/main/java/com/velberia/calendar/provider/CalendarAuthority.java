/*
 * Holds the provider authority, a content URI built from it, and an account type formed by
 * appending ".account" to it.
 */
package com.velberia.calendar.provider;

import android.net.Uri;

public abstract class CalendarAuthority {
	public static String authority = "com.velberia.calendar";
	public static Uri contentUri = Uri.parse("content://" + CalendarAuthority.authority);
	private static String accountBase = authority;
	
	/**
	 * These values are computed once when the class loads, so reassigning authority later changes
	 * neither contentUri nor accountType.
	 */
	public static String accountType = accountBase + ".account";
	
}
