/*
 * Callbacks a calendar row raises, keyed by the calendar row id.
 */
package com.android.calendar.view;

import android.view.View;

interface CalendarItemListener {

    void onCheckChanged(long id,boolean checked);

    void onDetailsClick(long id,View view);

}
