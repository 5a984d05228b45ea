package com.android.calendar.event.nlpwizard.base;

/**
 * A panel of the event wizard that is shown over the screen hosting it.
 */
public interface BasePanel {
}
