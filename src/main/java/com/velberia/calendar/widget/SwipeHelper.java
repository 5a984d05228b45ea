/*
 * Turns horizontal drags on RecyclerView rows into a sliding reveal of a button panel on either
 * side, and passes all other touches to the list's own handlers through the swipe event
 * controller. It works through three entry points. dispatchTouchEvent picks the touched row and
 * decides whether the gesture is a horizontal slide. onTouchEvent moves the row's content with the
 * finger and, on release, starts a Scroller animation. computeScroll plays that animation frame by
 * frame and reports the finished action to the ActionListener. Only one row is recorded as open,
 * and a touch elsewhere first closes it; while a slide is under way, pull-to-refresh on the
 * attached layout is switched off.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Scroller;

import com.velberia.calendar.R;

public class SwipeHelper implements Pullable {

    public static final int NORMAL_MODE = 0;
    private static final String TAG = "SwipeHelper";
    /**
     * Speed in pixels per second, as computed by getScrollVelocity. Above it a drag counts as a
     * slide, and a release snaps open or shut regardless of the distance dragged.
     */
    private static final int SNAP_VELOCITY = 600;
    private ISwipeEventController mTouchController;
    private ISwipeableListViewDataSource mSwipeableListviewDataSource;
    private RecyclerView mListView;
    private Context mContext;
    /**
     * Adapter position of the row under the last ACTION_DOWN, or -1 when no row was hit; it is
     * also passed to the data source and to the action listener.
     */
    private int slidePosition;
    /**
     * After the down event, onTouchEvent overwrites this on every move so it holds the last x,
     * which makes each move's distance incremental.
     */
    private int downX;
    private int downY;

    private Scroller scroller;
    private int screenWidth;
    private VelocityTracker velocityTracker;

    /**
     * Content view of the touched row, which is the view actually scrolled; the two backgrounds
     * below are the side panels shown or hidden as it moves.
     */
    private View itemView;
    /**
     * Content view last animated open by scrollLeft or scrollRight; the next ACTION_DOWN checks it
     * and closes it before a new gesture can start.
     */
    private View mPreviousItemView;
    private View mPreviousRightLayout;
    private View mPreviousLeftLayout;
    private View leftBackground;
    private View rightBackground;

    /**
     * Kind of the running Scroller animation; computeScroll reads it to pick which view to move
     * and which final offset to snap to.
     */
    private ActionType action;
    private int mMode = NORMAL_MODE;
    private int mTouchSlop;
    private ActionListener mActionListener;
    /**
     * Set once a drag qualifies as horizontal; onTouchEvent ignores the gesture until then and
     * clears this on release.
     */
    private boolean isSlide = false;
    /**
     * Side the current gesture has opened: Left means the content is scrolled to a positive
     * offset, Right to a negative one, and None between gestures.
     */
    private ScrollDirection mCurrentDirection = ScrollDirection.None;
    private CustomSwipeRefreshLayout mRefreshLayout;
    private MoveListener mMoveListner;
    /**
     * Cleared when a down event closes a previously open row, so the rest of that gesture cannot
     * start a slide.
     */
    private boolean swipeEnable = true;

    public interface ActionListener {
        /**
         * Called once per finished animation with its kind and the touched row's position.
         */
        public abstract void doAction(ActionType actionType, int slidePosition);
    }

    public enum ActionType {
        Right,
        Left,
        previousOriginal,
        Original
    }

    public enum ScrollDirection {
        Left, Right, None
    }

    public SwipeHelper(Context context, RecyclerView listview,
            ISwipeEventController touchController, ISwipeableListViewDataSource dataSource) {
        this.mContext = context;
        this.mListView = listview;
        this.screenWidth = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        this.scroller = new Scroller(mContext);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTouchController = touchController;
        mSwipeableListviewDataSource = dataSource;
    }

    public void setSwipeableDataSource(ISwipeableListViewDataSource dataSource) {
            mSwipeableListviewDataSource = dataSource;
    }

    public void setMoveListener(MoveListener moveListener) {
        mMoveListner = moveListener;
    }
    /**
     * Returns the result of the controller's original dispatch, except that a down event is
     * consumed while an animation is still running or when it closes an open row.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            swipeEnable = true;
            addVelocityTracker(event);
            // A new gesture cannot start mid-animation; the down event is swallowed, so the list
            // does not react to it either.
            if (!scroller.isFinished()) {
                return true;
            }

            downX = (int) event.getX();
            downY = (int) event.getY();

            // previousPosition and currentPosition are child indexes within the list, not adapter
            // positions, so they compare rows on screen.
            if (mPreviousItemView != null) {
                int previousPosition = -1;
                try {
                    previousPosition = mListView.indexOfChild(mPreviousItemView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                View mCurrentItemView = mListView.findChildViewUnder(downX, downY);
                int currentPosition = mListView.indexOfChild(mCurrentItemView);

                // The open row closes when the touch lands on another row, or on its own row but
                // outside its panel. For a row scrolled left, the panel spans two buttons plus two
                // margins at the right edge; for a row scrolled right, the same width at the left
                // edge. Example: screen width 1080, button width 100 and margin 10 give a panel
                // 220 wide, so a row open to the left closes on a touch at x below 860.
                if (mPreviousItemView.getScrollX() != 0
                        && (previousPosition != currentPosition
                        || mPreviousItemView.getScrollX() > 0
                        && downX < screenWidth
                        - mContext.getResources().getDimensionPixelSize(
                                R.dimen.event_item_button_width) * 2
                        - mContext.getResources().getDimensionPixelSize(
                                R.dimen.event_item_button_margin) * 2
                        || mPreviousItemView.getScrollX() < 0
                        && downX > mContext.getResources().getDimensionPixelSize(
                                R.dimen.event_item_button_width) * 2
                        + mContext.getResources().getDimensionPixelSize(
                                R.dimen.event_item_button_margin) * 2)) {

                    scrollToOriginal();
                    setDeleteBtnVisibility(View.GONE);
                    setStarBtnVisibility(View.GONE);
                    swipeEnable = false;
                    return true;
                }
            }
            View view = mListView.findChildViewUnder(downX, downY);
            // A miss, or a row without an adapter position, leaves -1, and the event then goes on
            // to the list untouched.
            slidePosition = view == null ? -1 : mListView.getChildAdapterPosition(view);
            if (slidePosition == -1) {
                return mTouchController.dispatchTouchEventOriginal(event);
            }

            if (view != null) {
                // A row without swipe_content leaves itemView null, which makes onTouchEvent pass
                // the whole gesture through.
                itemView = view.findViewById(R.id.swipe_content);
                leftBackground = view.findViewById(R.id.swipe_right_layout);
                rightBackground = view.findViewById(R.id.swipe_left_layout);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (swipeEnable) {
                // A move becomes a slide when the finger is fast enough, or has passed the touch
                // slop sideways while staying within it vertically. With a slop of 16, dx 20 and
                // dy 5 qualify, but dx 20 and dy 20 do not.
                if (Math.abs(getScrollVelocity()) > SNAP_VELOCITY
                        || ((Math.abs(event.getX() - downX) > mTouchSlop && Math
                                .abs(event.getY() - downY) < mTouchSlop))) {

                    isSlide = true;
                    if (mRefreshLayout != null) {
                        // Stops the refresh layout from treating the slide as a pull.
                        mRefreshLayout.setCanRefresh(false);
                    }
                }
            }
        // The move case falls through to here, so move events are still forwarded to the
        // controller's dispatch.
        default:
            break;
        }
        return mTouchController.dispatchTouchEventOriginal(event);
    }

    /**
     * Drives the open row while a slide is under way and settles it on release; otherwise it only
     * hands the event to the controller, resetting the direction on an up.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        if (itemView == null || !isSlide || slidePosition == -1) {
            if (action == MotionEvent.ACTION_UP) {
                mCurrentDirection = ScrollDirection.None;
            }
            return mTouchController.onTouchEventOriginal(ev);
        }

        // Keeps parents from taking over the gesture once the row is moving.
        mListView.requestDisallowInterceptTouchEvent(true);
        addVelocityTracker(ev);
        int x = (int) ev.getX();
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            // A cancel copy sent to the list makes it drop its own handling of the gesture while
            // the row moves.
            MotionEvent cancelEvent = MotionEvent.obtain(ev);
            cancelEvent
                    .setAction(MotionEvent.ACTION_CANCEL
                            | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
            mListView.onTouchEvent(cancelEvent);
            // Positive when the finger moves left, which scrolls the content to a larger offset.
            int distance = downX - x;
            downX = x;
            if (Math.abs(distance) > 0 && mRefreshLayout != null) {
                mRefreshLayout.setCanRefresh(false);
            }

            // A gesture may not cross zero into the other side's panel; if this move would, the
            // row is put back at zero and the buttons hidden. Example: with direction Left, offset
            // 30 and a move of -50 would give -20, so the row snaps to 0.
            if (mCurrentDirection != ScrollDirection.None) {
                if (mCurrentDirection == ScrollDirection.Left
                        && (itemView.getScrollX() + distance <= 0)
                    || mCurrentDirection == ScrollDirection.Right
                        && (itemView.getScrollX() + distance >= 0)) {
                    itemView.scrollBy(-itemView.getScrollX(), 0);
                    setDeleteBtnVisibility(View.GONE);
                    setStarBtnVisibility(View.GONE);
                    return true;
                }
            }

            // Moving further toward a side is refused when the data source disables that side for
            // this row, while moving back toward zero from an open offset is allowed.
            if (itemView.getScrollX() >= 0 && distance > 0 && !mSwipeableListviewDataSource.getSwipeLeftEnable(slidePosition)
                    || (itemView.getScrollX() <= 0 && distance < 0 && !mSwipeableListviewDataSource.getSwipeRightEnable(slidePosition))) {
                return true;
            }

            itemView.scrollBy(distance, 0); // 随着手指的移动而移动
            // The direction and the visible panel are updated only when a move listener is set;
            // the listener receives the position of the row now under the finger.
            if(mMoveListner != null) {
                if(itemView.getScrollX() > 0){
                    mCurrentDirection = ScrollDirection.Left;
                    showRightMenuByScroll();
                    View view = mListView.findChildViewUnder(ev.getX(), ev.getY());
                    int position = view == null ? -1 : mListView.getChildAdapterPosition(view);
                    mMoveListner.scrollRight(position);
                }else{
                    mCurrentDirection = ScrollDirection.Right;
                    showLeftMenuByScroll();
                    View view = mListView.findChildViewUnder(ev.getX(), ev.getY());
                    int position = view == null ? -1 : mListView.getChildAdapterPosition(view);
                    mMoveListner.scrollLeft(position);
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
            // A fast release acts on its direction. A fast rightward fling closes a row opened to
            // the left and otherwise runs scrollRight; a leftward fling mirrors that. Slower
            // releases fall back to the distance dragged.
            int velocityX = getScrollVelocity();
            if (velocityX > SNAP_VELOCITY) {
                if (mCurrentDirection == ScrollDirection.Left) {
                    currentViewScrollToOriginalPoint();
                } else {
                    scrollRight();
                }
            } else if (velocityX < -SNAP_VELOCITY) {
                if (mCurrentDirection == ScrollDirection.Right) {
                    currentViewScrollToOriginalPoint();
                } else {
                    scrollLeft();
                }
            } else {
                scrollByDistanceX();
            }
            // Resetting these lets the next gesture and pull-to-refresh start fresh; the tracker
            // is recycled here and obtained again on the next down.
            mCurrentDirection = ScrollDirection.None;
            if (mRefreshLayout != null) {
                mRefreshLayout.setCanRefresh(true);
            }
            recycleVelocityTracker();
            isSlide = false;
            break;

        default:
            break;
        }

        return mTouchController.onTouchEventOriginal(ev);
    }

    /**
     * Acts on the row recorded as open, not the current one, so hiding after a close targets the
     * panel that was showing.
     */
    private void setDeleteBtnVisibility(int isVisible) {
        if(mPreviousRightLayout != null){
            View deleteButton = mPreviousRightLayout.findViewById(R.id.swipe_left_menu);
            if(deleteButton != null) {
                deleteButton.setVisibility(isVisible);
            }
        }
    }

    /**
     * Same as setDeleteBtnVisibility, for the star button in the other panel.
     */
    private void setStarBtnVisibility(int isVisible){
        if(mPreviousLeftLayout != null){
            View deleteButton = mPreviousLeftLayout.findViewById(R.id.star_button);
            if(deleteButton != null) {
                deleteButton.setVisibility(isVisible);
            }
        }
    }

    /**
     * Expects to be called on each frame while an animation runs: it moves the animated view to
     * the Scroller's current offset and requests another frame with postInvalidate. On the last
     * frame it snaps the view to the exact end offset (plus or minus the two-button panel width,
     * or zero) and hides the buttons if the current row is closed. It then reports the action to
     * the listener, which must be set beforehand or this throws.
     */
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            if (action == ActionType.previousOriginal) {
                mPreviousItemView.scrollTo(scroller.getCurrX(),
                        scroller.getCurrY());
            } else {
                itemView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            }
            mListView.postInvalidate();

            if (scroller.isFinished()) {
                if (mActionListener == null) {
                    throw new NullPointerException(
                            "RemoveListener is null, we should called setRemoveListener()");
                }
                if (action == ActionType.Right) {
                    itemView.scrollTo(
                                    -(mContext.getResources().getDimensionPixelSize(R.dimen.event_item_button_width) * 2
                                            + mContext.getResources().getDimensionPixelSize(R.dimen.event_item_button_margin)
                                            * 2),
                                    0);
                } else if (action == ActionType.Left) {
                    itemView.scrollTo(
                                    mContext.getResources().getDimensionPixelSize(R.dimen.event_item_button_width) * 2
                                            + mContext.getResources().getDimensionPixelSize(R.dimen.event_item_button_margin)
                                            * 2, 0);
                } else if (action == ActionType.Original) {
                    itemView.scrollTo(0, 0);
                } else if (mPreviousItemView != null) {//action == ActionType.previousOriginal
                    mPreviousItemView.scrollTo(0, 0);
                }
                if (itemView.getScrollX() == 0) {
                    setDeleteBtnVisibility(View.GONE);
                    setStarBtnVisibility(View.GONE);
                }
                mActionListener.doAction(action, slidePosition);
            }
        }
    }

    /**
     * 添加X方向追踪器
     *
     * @param event
     */
    private void addVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * 移除X方向追踪器
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * 返回滑动速度，parm:1s的时间内移过的像素数量
     *
     * @return
     */
    private int getScrollVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) velocityTracker.getXVelocity();
        return velocity;
    }

    /**
     * 滚动显示和隐藏左侧和右侧内容
     */
    private void scrollRight() {
        // Opens the row to a negative offset of one panel width and records it as the open row;
        // the duration in milliseconds equals the distance in pixels. Example: offset -100 and
        // panel width 220 give delta 120, so the row scrolls from -100 to -220 in 120 ms.
        if (mSwipeableListviewDataSource.getSwipeRightEnable(slidePosition)) {
            showLeftMenuByScroll();

            action = ActionType.Right;
            mPreviousItemView = itemView;
            mPreviousRightLayout = rightBackground;
            mPreviousLeftLayout = leftBackground;
            int rightLayoutWidth = mContext.getResources().getDimensionPixelSize(R.dimen.event_item_button_width) * 2
                    + mContext.getResources().getDimensionPixelSize(R.dimen.event_item_button_margin) * 2;
            int delta = itemView.getScrollX() + rightLayoutWidth;
            scroller.startScroll(itemView.getScrollX(), 0, -delta, 0,
                    Math.abs(delta));
            mListView.postInvalidate();
        }
    }

    private void scrollLeft() {
        // Mirror of scrollRight toward a positive offset: offset 100 and width 220 give delta 120,
        // ending at 220 after 120 ms. Does nothing when the data source disables left swipes for
        // the row.
        if (mSwipeableListviewDataSource.getSwipeLeftEnable(slidePosition)) {

            showRightMenuByScroll();

            action = ActionType.Left;
            mPreviousItemView = itemView;
            mPreviousRightLayout = rightBackground;
            mPreviousLeftLayout = leftBackground;
            int layoutWidth = mContext.getResources().getDimensionPixelSize(R.dimen.event_item_button_width) * 2
                    + mContext.getResources().getDimensionPixelSize(R.dimen.event_item_button_margin) * 2;
            int delta = layoutWidth - itemView.getScrollX();
            scroller.startScroll(itemView.getScrollX(), 0, delta, 0,
                    Math.abs(delta));
            mListView.postInvalidate();
        }
    }

    private void scrollByDistanceX() {
        // A side opens only when the content has been dragged at least half the screen width, e.g.
        // 540 of 1080; anything shorter closes the row.
        if (itemView.getScrollX() >= screenWidth / 2) {
            scrollLeft();
        } else if (itemView.getScrollX() <= -screenWidth / 2) {
            scrollRight();
        } else {
            // Records the current panels when none are recorded, so the end of the close animation
            // still has buttons to hide.
            if (mPreviousRightLayout == null) {
                mPreviousRightLayout = rightBackground;
            }
            if (mPreviousLeftLayout == null) {
                mPreviousLeftLayout = leftBackground;
            }
            currentViewScrollToOriginalPoint();
        }
    }

    public void setActionListener(ActionListener removeListener) {
        this.mActionListener = removeListener;
    }

    /**
     * Shows the panel for a row going to a negative offset: rightBackground and its delete button
     * are hidden and the star button is shown.
     */
    private void showLeftMenuByScroll(){
        if (rightBackground != null) {
            rightBackground.setVisibility(View.GONE);
            View  deleteButton = rightBackground.findViewById(R.id.swipe_left_menu);
            if(deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
            View starButton = leftBackground.findViewById(R.id.star_button);
            if(starButton != null) {
                starButton.setVisibility(View.VISIBLE);
            }
        }
        if (leftBackground != null) {
            leftBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opposite of showLeftMenuByScroll, for a positive offset: the delete button is shown and the
     * star button hidden.
     */
    private void showRightMenuByScroll(){
        if (leftBackground != null) {
            leftBackground.setVisibility(View.GONE);
        }
        if (rightBackground != null) {
            rightBackground.setVisibility(View.VISIBLE);
            View  deleteButton = rightBackground.findViewById(R.id.swipe_left_menu);
            if(deleteButton != null) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            View starButton = leftBackground.findViewById(R.id.star_button);
            if(starButton != null) {
                starButton.setVisibility(View.GONE);
            }
        }
    }

    public int getMode() {
        return mMode;
    }

    /**
     * 点击除当前item之外的其他Item 使其他Item滚动至原始状态
     */
    private void scrollToOriginal() {
        // Animates the recorded open row, not the touched one, back to zero; computeScroll moves
        // mPreviousItemView while the action is previousOriginal.
        action = ActionType.previousOriginal;
        int delta = 0 - mPreviousItemView.getScrollX();
        scroller.startScroll(mPreviousItemView.getScrollX(), 0, delta, 0,
                Math.abs(delta));
        mListView.postInvalidate();
    }

    private void currentViewScrollToOriginalPoint(){
        // Closes the current row over as many milliseconds as it is pixels away from zero.
        action = ActionType.Original;
        int delta = 0 - itemView.getScrollX();
        scroller.startScroll(itemView.getScrollX(), 0, delta, 0,
                Math.abs(delta));
        mListView.postInvalidate();
    }

    @Override
    public boolean canPullDown() {
        // The list counts as at the top when it is empty, or when its first item is visible with
        // its top edge not above the list, and never during a slide. Requires a
        // LinearLayoutManager.
        boolean isTop = true;

        if (isSlide) {
            return false;
        } else if (mListView.getAdapter().getItemCount() != 0) {
            LinearLayoutManager llm = (LinearLayoutManager) mListView.getLayoutManager();
            if ((llm.findFirstVisibleItemPosition() != 0)
                    || (mListView.getChildAt(0).getTop() < 0)) {
                isTop = false;
            }
        }

        return isTop;
    }

    @Override
    public boolean canPullUp() {
        // Pulling up is never offered, whether or not a slide is under way.
        if (isSlide) {
            return false;
        } else {
            return false;
        }
    }

    public void setRefreshLayout(CustomSwipeRefreshLayout layout) {
        // Optional; when set, its refresh is blocked while a row slides and re-enabled on release.
        mRefreshLayout = layout;
    }

    /**
     * Receives the position of the row under the finger on every slide move: scrollRight for a
     * positive content offset, scrollLeft for a negative one.
     */
    public interface MoveListener{
        public void scrollRight(int position);
        public void scrollLeft(int position);
    }
}
