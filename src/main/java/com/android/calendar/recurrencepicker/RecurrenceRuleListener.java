package com.android.calendar.recurrencepicker;

/**
 * A custom repeat picked as a unit (0 day, 1 week, 2 month, 3 year) and a count of them.
 */
public interface RecurrenceRuleListener {
    /**
     * type follows the order of RecurrencePickerDialog's type wheel, and value is the number of
     * units. Type 1 with value 2 means every two weeks.
     */
    void onRecurrenceSelected(int type, int value);
}
