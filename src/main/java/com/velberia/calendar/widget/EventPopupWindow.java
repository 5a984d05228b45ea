/*
 * Shows one day's events in a transparent PopupWindow the size of a CalendarMonthView. Inside it
 * is a content box placed at the given x and y, with an arrow indicator pointing at x. The
 * PopupWindow is created once and reused until dismissPopupWindow clears it, but each call to
 * showPopupWindow inflates a new layout. That call places the box, builds the list through
 * initEventList, shows the window, and then has updateLocation choose and place the indicator. A
 * click on the layout root dismisses the window, while ACTION_DOWN on the layout is passed to the
 * month view's onSingleTapUp. notifyDataChanged refreshes the current adapter and the count in the
 * title.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.event.EventListAdapter;
import com.velberia.calendar.event.EventView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.velberia.calendar.widget.calendar.CalendarMonthView;
import com.velberia.mail.utils.LogUtils;

import java.util.List;

public class EventPopupWindow {
    private static final String TAG = "EventPopupWindow";
    private final Context mContext;
    private PopupWindow mPopupWindow;
    private View             mIndicator;
    private TextView mEventListTitle;
    private int mActionBarHeight;
    private long mMillis;
    private EventListAdapter adapter;

    public EventPopupWindow(Context context) {
        this.mContext = context;
    }

    /**
     * x is the horizontal point the box centers on and the indicator aims at, and y becomes the
     * box's top margin. Gravity BOTTOM shows the top indicator and Gravity TOP shows the bottom
     * one.
     */
    public void showPopupWindow(long millis, final CalendarMonthView parent, int x, int y, int width, int height, final int gravity, List<EventView> eventViews) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // The parent's on-screen top is the vertical offset used when showing, which lines the
        // window up with the month view.
        mActionBarHeight = location[1];
        mMillis = millis;
        if (mPopupWindow == null) {
            // Sized to the whole month view. The transparent background leaves the view visible
            // around the box.
            mPopupWindow = new PopupWindow(parent.getWidth(), parent.getHeight());
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            mPopupWindow.setOutsideTouchable(true);
        }
        View layout = CalendarMonthView.inflate(parent.getContext(), R.layout.layout_event_list, null);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // ACTION_DOWN returns whatever the month view's onSingleTapUp returns, and
                    // every other action returns false.
                    return parent.onSingleTapUp(event);
                }
                return false;
            }
        });

        final View popup = layout.findViewById(R.id.content);
        View layoutRoot = layout.findViewById(R.id.root);
        layoutRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) popup.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        int leftMargin = layoutParams.leftMargin;
        int rightMargin = layoutParams.rightMargin;
        int cXPopupShowed = x;
        int cXCalendarMonthView = parent.getWidth();
        // 计算弹窗显示的位置
        if (x - cXCalendarMonthView / 2 > 0) {
            if (cXCalendarMonthView - x > width / 2) {
                cXPopupShowed = x - width / 2;
            } else {
                cXPopupShowed = cXCalendarMonthView - width;
            }
        } else {
            if (x - width / 2 >= 0) {
                cXPopupShowed = x - width / 2;
            } else {
                cXPopupShowed = 0;
            }
        }
        // The computed offset replaces the layout's left margin, and y becomes the top margin.
        layoutParams.setMargins(cXPopupShowed, y, rightMargin, layoutParams.bottomMargin);
        popup.setLayoutParams(layoutParams);
        mPopupWindow.setContentView(layout);
        initEventList(layout, eventViews);
        mPopupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, 0, mActionBarHeight);
        // Passes x relative to the box's left edge. For example, x 800 with the box at 480 gives
        // 320.
        updateLocation(x - cXPopupShowed, gravity);
    }

    public long getMillis() {
        return mMillis;
    }

    public void dismissPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            // Clearing the field makes the next showPopupWindow build a new PopupWindow.
            mPopupWindow = null;
        }
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // The title count comes from the adapter's item count, so it follows changes to the
            // list.
            mEventListTitle.setText(String.format(mContext.getString(R.string.month_event_list_title_format), adapter.getItemCount()));
        }
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    private void updateLocation(final int x, int gravity) {
        if (mPopupWindow != null && mPopupWindow.getContentView() != null) {
            View topIndicator = mPopupWindow.getContentView().findViewById(R.id.top_indicator);
            View bottomIndicator = mPopupWindow.getContentView().findViewById(R.id.bottom_indicator);
            mIndicator = null;
            if (gravity == Gravity.BOTTOM) {
                mIndicator = topIndicator;
                topIndicator.setVisibility(View.VISIBLE);
                bottomIndicator.setVisibility(View.GONE);
            }
            if (gravity == Gravity.TOP) {
                mIndicator = bottomIndicator;
                topIndicator.setVisibility(View.GONE);
                bottomIndicator.setVisibility(View.VISIBLE);
            }

            // Posted so it runs after layout, when the indicator's width and the content view's
            // screen position are known. It checks the window again because the window may have
            // been dismissed before the post runs.
            mPopupWindow.getContentView().post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();
                    int[] location = new int[2];
                    if (mPopupWindow == null || mPopupWindow.getContentView() == null) {
                        return;
                    }
                    mPopupWindow.getContentView().getLocationOnScreen(location);
                    // Converts to the content view's coordinates and subtracts half the
                    // indicator's width to center the arrow. For example, 320 at screen x 0 with a
                    // 40 px indicator gives a left margin of 300.
                    int indicatorLeft = x - location[0];
                    indicatorLeft = indicatorLeft - mIndicator.getWidth() / 2;
                    layoutParams.setMargins(indicatorLeft, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
                    mIndicator.setLayoutParams(layoutParams);
                }
            });
        } else {
            LogUtils.w(TAG, "event popup window is not ready!");
        }
    }

    /**
     * Each call makes a new adapter, replacing the one notifyDataChanged uses, and sets the title
     * from the list size.
     */
    private View initEventList(View layout, List<EventView> eventViews) {
        SwipeMenuRecyclerView eventListView = (SwipeMenuRecyclerView) layout.findViewById(R.id.event_list_view);
        mEventListTitle = (TextView) layout.findViewById(R.id.events_today);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        eventListView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(layout.getContext());
        eventListView.setLayoutManager(mLayoutManager);

        // specify an adapter
        adapter = new EventListAdapter(layout.getContext());
        adapter.setList(eventViews);

        eventListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        mEventListTitle.setText(String.format(mContext.getString(R.string.month_event_list_title_format), eventViews.size()));
        return layout;
    }
}
