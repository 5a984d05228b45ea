package com.velberia.calendar.widget;

/**
 * 判断是否可以滑动的接口，如果想要让一个View下拉刷新中发挥作用，
 * 就让其实现Pullable接口，并判定canPullUp()和canPullDown()是在任何条件下
 */
public interface Pullable {
    /**
     * 判断是否可以下拉，如果不需要下拉功能可以直接return false
     *
     * @return true如果可以下拉否则返回false
     */
    boolean canPullDown();

    /**
     * 判断是否可以上拉，如果不需要上拉功能可以直接return false
     *
     * @return true如果可以上拉否则返回false
     */
    boolean canPullUp();
}
