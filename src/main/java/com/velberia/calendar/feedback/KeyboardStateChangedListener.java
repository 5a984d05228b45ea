/*
 * Callback invoked when the soft keyboard appears or hides, with shown set to true or false.
 */
package com.velberia.calendar.feedback;

/** 
 * 键盘弹出或退出的状态变化后回调的callback
 *
 */ 
public interface KeyboardStateChangedListener { 
	public void onStateChanged(boolean shown);
}
