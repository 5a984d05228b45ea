/*
 * A marker interface that gives the contracts BaseColumns' _ID and _COUNT names.
 */
package com.velberia.calendar.provider;

import android.provider.BaseColumns;

public interface CalendarBaseColumns extends BaseColumns {

}
