package com.android.multicalendar;

import com.yanzhenjie.recyclerview.swipe.SwipeMenu;

/**
 * Callback that receives a SwipeMenu in create.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
