/*
 * Callback interface whose one method receives the selected instance as a long.
 */
package com.android.calendar;

public interface RecurrenceEventModifyListener {
    public void onModifySelectedInstance(long selectedInstance);
}
