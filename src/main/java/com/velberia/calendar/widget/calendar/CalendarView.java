/*
 * Lets pager fragments set and read the date a calendar page shows.
 */
package com.velberia.calendar.widget.calendar;

import java.util.Calendar;

public interface CalendarView {
	void setDate(Calendar date);

	Calendar getDate();

}
