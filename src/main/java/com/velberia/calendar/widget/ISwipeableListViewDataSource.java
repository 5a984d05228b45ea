package com.velberia.calendar.widget;

/**
 * Per-row swipe permissions asked for by a swipeable list.
 */
public interface ISwipeableListViewDataSource {
	
	/**
	 * 获取当前position位置对应项是否可进行滑动. 如果不可以移动, 触摸本项时将会自动将最新滑动的列表项弹回原位置.
	 * @param position 当前列表项所在position
	 * @return true可滑动
	 */
	public boolean getSwipeEnable(int position);
	
	/**
	 * 获取当前滑动项可否左滑
	 * @param position 当前列表项所在position
	 * @return true可左滑
	 */
	public boolean getSwipeLeftEnable(int position);
	
	/**
	 * 获取当前滑动项可否右滑
	 * @param position 当前列表项所在position
	 * @return true可右滑
	 */
	public boolean getSwipeRightEnable(int position);
}
