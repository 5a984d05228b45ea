/*
 * Binds the toolbar's buttons to one click handler that routes each press to the hosting
 * AllInOneActivity, and shows or hides the strip of view-mode buttons under the title. The memo
 * button's activated and selected flags follow the drag and memo callbacks: activated while the
 * drop area is offered, selected while the pointer is over it. Subclasses must call bindViews with
 * their root view first; until then every view field is null, so setTitle, the strip toggle and
 * the memo state do nothing.
 */
package com.android.calendar;

import android.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.velberia.calendar.R;

/**
 * Fragment of the main screen with the toolbar: drawer button, title (the month shown), back to
 * today and the memo button at the top right, which is also the drop area that turns a dragged
 * event into a memo. Under the toolbar sits the top check view with the four view modes.
 */
public class BaseToolBarFragment extends Fragment implements DragListener, View.OnClickListener {

    /**
     * Told when the toolbar's top check view hides or shows.
     */
    public interface ToolBarListener {
        void onToolBarHidden();

        void onToolBarShown();
    }

    /**
     * The order is the view-type mapping: index i stands for view type i + 1 (agenda 1, day 2,
     * week 3, month 4), both when marking the current mode and when switching.
     */
    private static final int[] MODE_IDS = {R.id.top_mode_agenda, R.id.top_mode_day, R.id.top_mode_week,
            R.id.top_mode_month};

    private TextView titleView;
    private View memoView;
    private View topCheckView;

    /**
     * The fragment is the listener for every button, so onClick tells them apart by view id.
     */
    protected void bindViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.toolbar_title);
        memoView = rootView.findViewById(R.id.toolbar_memo);
        topCheckView = rootView.findViewById(R.id.top_check_view);
        rootView.findViewById(R.id.toolbar_menu).setOnClickListener(this);
        rootView.findViewById(R.id.toolbar_today).setOnClickListener(this);
        titleView.setOnClickListener(this);
        memoView.setOnClickListener(this);
        for (int id : MODE_IDS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    public AllInOneActivity getAllInOneActivity() {
        return (AllInOneActivity) getActivity();
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A request for the state the strip is already in returns here, so ToolBarListener callbacks
     * fire only on a real change.
     */
    protected void toggleTopCheckView(boolean show) {
        if (topCheckView == null) {
            return;
        }
        boolean shown = topCheckView.getVisibility() == View.VISIBLE;
        if (show == shown) {
            return;
        }
        topCheckView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // Without an activity the type is 0, which matches no i + 1, so no mode button is
            // marked.
            int viewType = getAllInOneActivity() == null ? 0 : getAllInOneActivity().getCurrentViewType();
            for (int i = 0; i < MODE_IDS.length; i++) {
                topCheckView.findViewById(MODE_IDS[i]).setSelected(viewType == i + 1);
            }
        }
        if (this instanceof ToolBarListener) {
            if (show) {
                ((ToolBarListener) this).onToolBarShown();
            } else {
                ((ToolBarListener) this).onToolBarHidden();
            }
        }
    }

    protected void revealTopCheckView() {
        toggleTopCheckView(true);
    }

    protected void dismissTopCheckView() {
        toggleTopCheckView(false);
    }

    @Override
    public void onClick(View v) {
        AllInOneActivity activity = getAllInOneActivity();
        if (activity == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.toolbar_menu) {
            activity.onDrawerStateChanged(true);
        } else if (id == R.id.toolbar_today) {
            Time today = new Time();
            today.setToNow();
            CalendarController.getInstance(activity).sendEvent(this, CalendarController.GO_TO, today, today, -1L, 0);
        } else if (id == R.id.toolbar_title) {
            // Shows the strip when it is hidden and hides it when visible; with no strip this
            // passes false and the toggle returns at once.
            toggleTopCheckView(topCheckView != null && topCheckView.getVisibility() != View.VISIBLE);
        } else if (id == R.id.toolbar_memo) {
            activity.showMemoDrawer();
        } else {
            // A mode button first closes the strip, then switches; for example the week button
            // sits at index 2 and calls switchView(3).
            for (int i = 0; i < MODE_IDS.length; i++) {
                if (MODE_IDS[i] == id) {
                    dismissTopCheckView();
                    activity.switchView(i + 1);
                }
            }
        }
    }

    /**
     * visible becomes the activated flag (drop area offered), entered the selected flag (pointer
     * over it).
     */
    private void setMemoState(boolean visible, boolean entered) {
        if (memoView != null) {
            memoView.setActivated(visible);
            memoView.setSelected(entered);
        }
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onDragStarted() {
        setMemoState(true, false);
    }

    @Override
    public void onDragEnded(DragAction action) {
        // A finished drag, dropped or not, clears both flags.
        setMemoState(false, false);
    }

    @Override
    public void onDragAction(DragAction action) {
        setMemoState(false, false);
    }

    @Override
    public void onEnterMemoArea() {
        setMemoState(true, true);
    }

    @Override
    public void onExitMemoArea() {
        // Only while the drop area is offered; after the drag has ended, leaving the area must not
        // switch it back on.
        if (memoView != null && memoView.isActivated()) {
            setMemoState(true, false);
        }
    }

    @Override
    public void onMemoShow() {
        setMemoState(true, false);
    }

    @Override
    public void onMemoEnter() {
        setMemoState(true, true);
    }

    @Override
    public void onMemoExit() {
        setMemoState(true, false);
    }

    @Override
    public void onScrollTop() {
    }

    @Override
    public void onScrollBottom() {
    }
}
