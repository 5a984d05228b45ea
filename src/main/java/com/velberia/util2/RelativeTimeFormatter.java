/*
 * Wraps DateUtils.getRelativeTimeSpanString for a stored Context, turning an epoch-millisecond
 * time into text relative to now, such as a number of minutes or days ago.
 */
package com.velberia.util2;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Formatter;

public class RelativeTimeFormatter {
	private Context context;
	private StringBuilder builder;
	private Formatter formatter;

	public RelativeTimeFormatter(Context c) {
		context = c;
		builder = new StringBuilder();
		formatter = new Formatter(builder);
	}

	public CharSequence getRelativeTime(long time) {
		return DateUtils.getRelativeTimeSpanString(context, time);
	}
}
