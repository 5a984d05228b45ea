/*
 * Mutable picker values, with times in epoch millis; editingField 2 is the start and 4 the end.
 */
package com.android.datepicker;

public class PickerState {
    public long startTime;
    public long endTime;
    public boolean allDay;
    public boolean lunar;
    public String timezone;
    public int editingField;
    public long anchorTime;
    public long eventId;
}
