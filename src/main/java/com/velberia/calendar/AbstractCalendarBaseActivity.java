package com.velberia.calendar;

import android.support.v7.app.AppCompatActivity;

/**
 * The activity base of AbstractCalendarActivity, which adds the status bar and the reporting.
 */
public abstract class AbstractCalendarBaseActivity extends AppCompatActivity {
}
