/*
 * Arranges a title bar from its first three children: the third, which must be a TextView, is
 * pinned to the right edge, and the first two sit to its left. onMeasure sizes the bar to the
 * tallest visible child, and onLayout then positions the three views from their measured sizes and
 * margins. When all three fit side by side, the first two are packed from the left. Otherwise the
 * first view is stretched to fill the gap and the second is pushed up against the right view.
 * Children after the third are measured but never laid out here.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TitleBarLayout extends FrameLayout {
    /**
     * 子View的数量
     */
    private static final int CHILDREN_COUNT = 3;

    public TitleBarLayout(Context context) {
        super(context);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TitleBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Width is never taken from the children: maxWidth stays 0 until it is raised to the suggested
     * minimum, so an exact width spec yields its own size and an at-most spec yields no more than
     * the suggested minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;

        int childState = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children take no space and contribute neither height nor measured state.
            if (child.getVisibility() != GONE) {
                //计算对于孩子标准的大小和模式
                this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Height is the tallest child plus its vertical margins, with padding excluded;
                // e.g. children of 40 and 56 px with 4 px margins give 64.
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                childState = combineMeasuredStates(childState, child.getMeasuredState());

            }
        }

        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        // The combined child state is packed the way View.getMeasuredState packs it, so shifting
        // it left by MEASURED_HEIGHT_STATE_SHIFT moves the height bits back into place for
        // resolveSizeAndState.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left, top, right, bottom;
        int count = getChildCount();
        // Children 0, 1 and 2 are read unconditionally below, so fewer than three children throws
        // before any view is placed.
        if (count < CHILDREN_COUNT) {
            throw new IllegalArgumentException("invalid children count!");
        }
        int parentLeftPadding = getPaddingLeft();//父类的左边填充
        int parentRightPadding = getPaddingRight();//父类右边填充
        int parentTopPadding = getPaddingTop();//父类上边填充
        int parentBottomPadding = getPaddingBottom();//父类下边填充

        // The cast requires the third child to be a TextView, and the casts below require each of
        // the three children to carry FrameLayout.LayoutParams.
        TextView rightView = (TextView) getChildAt(CHILDREN_COUNT - 1);//右视图
        int rightViewWidth = rightView.getMeasuredWidth();//右视图的宽度（包括内容）
        int rightViewHeight = rightView.getMeasuredHeight();//右视图的高度（包括内容）
        LayoutParams lp = (LayoutParams) rightView.getLayoutParams();
        int rightViewLeftMargin = lp.leftMargin;//右视图左边距
        int rightViewRightMargin = lp.rightMargin;//右视图右边距
        int rightViewTopMargin = lp.topMargin;//右视图上边距
        int rightViewBottomMargin = lp.bottomMargin;//右视图底边距
        //右视图的布局
        left = getWidth() - parentRightPadding - rightViewRightMargin - rightViewWidth;
        // Vertical centring uses the full height before the top padding and margin are added; e.g.
        // height 96 and child 48 with no padding or margins gives top 24 and bottom 72.
        top = parentTopPadding + rightViewTopMargin + (getHeight() - rightViewHeight) / 2;
        // The right edge sits inside the right padding and margin; e.g. width 720, padding 16,
        // margin 8 and child 100 give left 596 and right 696.
        right = getWidth() - parentRightPadding - rightViewRightMargin;
        bottom = getHeight() - (getHeight() - rightViewHeight) / 2 - parentBottomPadding - rightViewBottomMargin;
        rightView.layout(left, top, right, bottom);

        View leftView = getChildAt(0);//左边第一个view
        View middleView = getChildAt(1);//左边第二个view

        int leftViewWidth = leftView.getMeasuredWidth();
        int leftViewHeight = leftView.getMeasuredHeight();
        lp = (LayoutParams) leftView.getLayoutParams();
        int leftViewLeftMargin = lp.leftMargin;//左视图左边距
        int leftViewRightMargin = lp.rightMargin;//左视图右边距
        int leftViewTopMargin = lp.topMargin;//左视图上边距
        int leftViewBottomMargin = lp.bottomMargin;//左视图底边距

        int middleViewWidth = middleView.getMeasuredWidth();
        int middleViewHeight = middleView.getMeasuredHeight();
        lp = (LayoutParams) middleView.getLayoutParams();
        int middleViewLeftMargin = lp.leftMargin;//中间视图左边距
        int middleViewRightMargin = lp.rightMargin;//中间视图右边距
        int middleViewTopMargin = lp.topMargin;//中间视图上边距
        int middleViewBottomMargin = lp.bottomMargin;//中间视图底边距

        // The sum of all horizontal padding, margins and measured widths decides the mode; e.g. 16
        // px padding on each side, widths 80, 300 and 100 and no margins total 512, which fits in
        // 720, so the row layout is used.
        if (parentLeftPadding + leftViewLeftMargin + leftViewWidth + leftViewRightMargin + middleViewLeftMargin + middleViewWidth + middleViewRightMargin + rightViewLeftMargin
                + rightViewWidth + rightViewRightMargin + parentRightPadding <= getWidth()) {//各部分横向排布

            //左边view第一个
            left = parentLeftPadding + leftViewLeftMargin;
            // The first view starts at the left padding plus its own margin and keeps its measured
            // width.
            top = parentTopPadding + leftViewTopMargin + (getHeight() - leftViewHeight) / 2;
            right = left + leftViewWidth;
            bottom = getHeight() - (getHeight() - leftViewTopMargin - leftViewBottomMargin - leftViewHeight) / 2
                    - parentBottomPadding - leftViewBottomMargin;
            leftView.layout(left, top, right, bottom);

            //左边view第二个
            left = parentLeftPadding + leftViewLeftMargin + leftViewWidth + leftViewRightMargin + middleViewLeftMargin;
            top = parentTopPadding + middleViewTopMargin + (getHeight() - middleViewHeight) / 2;
            // The second view starts after the first view's right margin plus its own left margin
            // and keeps its measured width.
            right = left + middleViewWidth;
            bottom = getHeight() - (getHeight() - middleViewTopMargin - middleViewBottomMargin - middleViewHeight) / 2
                    - parentBottomPadding - middleViewBottomMargin;
            middleView.layout(left, top, right, bottom);

        } else {

            // Overflow mode: the first view keeps its left position, but its right edge comes from
            // the space left after the right and second views and their margins. Its laid-out
            // width can therefore differ from its measured width, which lets it absorb the
            // shortage.
            left = parentLeftPadding + leftViewLeftMargin;
            top = parentTopPadding + leftViewTopMargin
                    + (getHeight() - leftViewTopMargin - leftViewBottomMargin - leftViewHeight) / 2;
            right = getWidth() - rightViewRightMargin - leftViewRightMargin - rightViewWidth - middleViewWidth - middleViewLeftMargin -
                    middleViewRightMargin;
            bottom = getHeight() - (getHeight() - leftViewTopMargin - leftViewBottomMargin - leftViewHeight) / 2
                    - parentBottomPadding - leftViewBottomMargin;
            leftView.layout(left, top, right, bottom);

            //左边view第二个
            left = getWidth() - parentRightPadding - rightViewRightMargin - rightViewLeftMargin - rightViewWidth - middleViewRightMargin - middleViewWidth;
            // The second view is right-aligned against the right view's left margin, mirroring how
            // the right view is placed.
            top = parentTopPadding + middleViewTopMargin + (getHeight() - middleViewHeight) / 2;
            right = left + middleViewWidth;
            bottom = getHeight() - (getHeight() - middleViewTopMargin - middleViewBottomMargin - middleViewHeight) / 2
                    - parentBottomPadding - middleViewBottomMargin;
            middleView.layout(left, top, right, bottom);

        }
    }
}
