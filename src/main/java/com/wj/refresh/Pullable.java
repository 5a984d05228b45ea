package com.wj.refresh;

/**
 * Implemented by pullable content views to report whether pulling may start.
 */
public interface Pullable {
	/**
     * 判断是否可以下滑
     * 用于下滑时判断
     */
    boolean canPullDown();
    /**
     * 判断是否可以上滑
     * 用于上滑时判断
     */
    boolean canPullUp();
}
