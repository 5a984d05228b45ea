package com.velberia.calendar.widget;

import android.view.MotionEvent;

/**
 * ListView事件分发和touch事件响应接口. 当使用原生的事件分发和touch事件响应时调用本类相应的类
 * @see android.view.ViewGroup#dispatchTouchEvent
 * @see android.view.View#onTouchEvent
 */
public interface ISwipeEventController {

	/**
	 * Runs the plain ViewGroup dispatch, bypassing any swipe handling in the override.
	 */
	public boolean dispatchTouchEventOriginal(MotionEvent ev);
	
	/**
	 * Runs the plain View onTouchEvent, bypassing any swipe handling in the override.
	 */
	public boolean onTouchEventOriginal(MotionEvent ev);
	
	/**
	 * 返回对应于position位置布局含有的数据接口
	 * @param position 获取数据的位置
	 * @return 返回函数布局含有的数据接口
	 */
	public Object getItem(int position);
}
