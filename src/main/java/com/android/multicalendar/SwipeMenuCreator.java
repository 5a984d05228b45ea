package com.android.multicalendar;

/**
 * Builds the items of a swipe menu.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
