/*
 * Shows event sets as a vertical RecyclerView list fed by a CursorLoader, and tracks which of them
 * are selected. Attaching to a window starts the loader under an id taken from hashCode().
 * onCreateLoader builds the query from mEditable and mMode. onLoadFinished turns each cursor row
 * into an EventSetUsedView, puts the optional "all" (-2) and "system" (-1) pseudo-entries in
 * front, and hands the list to the inner adapter. The adapter draws each row from that list and
 * from the shared mEventSetFilter set, and row clicks go through addEventSet/removeEventSet before
 * the OnItemClickListener hears of them. Flags read during a load (editable, mode, filterable,
 * system entry) only take effect on the next load, so set them before attaching or call
 * restartLoader().
 */
package com.velberia.calendar.eventSet;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.android.calendar.CalendarController;
import com.velberia.calendar.R;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetUsedView;
import com.velberia.calendar.provider.EventContract;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 在tag/事件集合的UI中，显示的列表view。使用前需要：
 * <p/>
 * 1、设置ItemLayout，需要调用{@link #setItemLayoutResources(int, int)}。
 * 2、设置mode，通过调用{@link #setMode(int)}。
 * 3、设置Item点击的监听，通过调用{@link #setOnItemClickListener(OnItemClickListener)}。
 */
public class EventSetListView extends RecyclerView implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Of these modes, only MODE_PICK_SINGLE is tested here: it widens the query, makes selection
     * exclusive and shows a radio image, while every other value gets checkbox rows.
     */
    public static final int MODE_LIST = 0;
    public static final int MODE_TIME_LINE = 1;
    public static final int MODE_PICK_MULTIPLE = 2;
    public static final int MODE_PICK_SINGLE = 3;
    private static final String TAG = "EventSetListView";
    /**
     * Layout ids inflated for event-set rows and for the trailing add row; the constructor sets
     * defaults and setItemLayoutResources replaces them.
     */
    private int mItemLayoutRes;
    private int mAddItemLayoutRes;
    private Context mContext;
    private EventSetListAdapter mAdapter;
    private CalendarController mCalendarController;
    private OnItemClickListener mOnItemClickListener;

    /**
     * 记录当前列表选中了哪些类别的事件，
     * 可以含有特殊的id：-2 表示"所有事件"，-1 表示"系统事件"。
     */
    private Set<Long> mEventSetFilter = Sets.newHashSet();
    private int mMode = MODE_LIST;
    //是否在列表末尾显示添加新类别的item
    private boolean mShowAddItem;
    //是否可编辑，影响加载类别时的查询条件
    private boolean mEditable = false;
    //是否带有过滤元素"所有事件"类别
    private boolean mFilterable = false;
    // 是否显示"系统事件"类别
    private boolean mContainSystemEventSet = false;

    /**
     * Notified after each finished load has been pushed into the adapter.
     */
    private EventListListener mListener;

    public EventSetListView(Context context) {
        this(context, null);
    }

    public EventSetListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here; the adapter is created and attached at once, but it stays empty
     * until the loader delivers rows.
     */
    public EventSetListView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemLayoutRes = R.layout.layout_tag_list_item;
        mAddItemLayoutRes = R.layout.layout_tag_list_add_tag;
        mContext = context;
        mAdapter = new EventSetListAdapter();
        setLayoutManager(new LinearLayoutManager(getContext()));
        setAdapter(mAdapter);
    }

    /**
     * 设置是否可编辑
     *
     * @param editable 是否可以编辑
     */
    public void setEditable(boolean editable) {
        // Only stores the flag; onCreateLoader reads it, so the new value applies to the next
        // query, for example after restartLoader().
        if (editable != mEditable) {
            mEditable = editable;
        }
    }

    /**
     * Nothing is redrawn here; getItemCount and getItemViewType read the flag on their next call,
     * so the add row changes at the next adapter refresh.
     */
    public void setShowAddItem(boolean show) {
        if (show != mShowAddItem) {
            mShowAddItem = show;
        }
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * 重新加载一下loader
     */
    public void restartLoader() {
        // Does nothing when the view's context leads to no Activity; otherwise the loader is
        // rebuilt through onCreateLoader with the current flags.
        if (getActivity() != null && getActivity().getLoaderManager() != null) {
            getActivity().getLoaderManager().restartLoader(getEventSetLoaderId(), null, this);
        }
    }

    public void setFilterable(boolean filterable) {
        if (filterable != mFilterable) {
            mFilterable = filterable;
            // Only rebinds existing rows; the "all" pseudo-entry is inserted by addFilterItem
            // during a load, so it appears or disappears after the next load.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置此列表是否包含系统事件类别
     *
     * @param value true：包含系统事件，false：不包含
     */
    public void setContainSystemEventSet(boolean value) {
        // Read by addFilterItem, so the "system" entry follows this value only from the next
        // finished load.
        if (value != mContainSystemEventSet) {
            mContainSystemEventSet = value;
        }
    }
    

    /**
     * 重新设置item layout，在外部当定制自己的类别item布局后再设置进去
     */
    public void setItemLayoutResources(int itemLayoutResources, int addItemLayoutRes) {
        // The layout ids are read only when onCreateViewHolder inflates a new holder.
        mItemLayoutRes = itemLayoutResources;
        mAddItemLayoutRes = addItemLayoutRes;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setEventListListener(EventListListener listener) {
        mListener = listener;
    }

    public int getItemCount() {
        // Includes the add row when it is shown, so it can be one more than the number of loaded
        // entries.
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getActivity() != null) {
            // initLoader reuses an existing loader with this id and delivers its data again, or
            // creates one through onCreateLoader.
            getActivity().getLoaderManager().initLoader(getEventSetLoaderId(), null, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getActivity() != null) {
            // Same hashCode()-based id as on attach, so the loader created there is the one
            // destroyed.
            getActivity().getLoaderManager().destroyLoader(getEventSetLoaderId());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (mContainSystemEventSet) {

        }
        String selection = "sync_flag != ?";
        String[] selectionArgs;
        // Both branches exclude sync_flag 3; the wider branch also keeps only rows owned by the
        // current user, rows with no owner, or rows with allow_add 1.
        if (mEditable || mMode == MODE_PICK_SINGLE) {
            // 可编辑EventSet，或者模式是选择单个EventSet，只查询当前用户的或允许添加的EventSet
            long currentUser = CalendarPreference.get(mContext).getUserId();
            selection += " AND (user_id = ? OR user_id IS NULL OR allow_add = ?)";
            // Bound to the three ? placeholders in order: sync_flag, user_id, allow_add.
            selectionArgs = new String[]{
                    String.valueOf(3),
                    String.valueOf(currentUser),
                    String.valueOf(1),
            };
        } else {
            // 不可编辑则只按同步标记过滤
            selectionArgs = new String[]{
                    String.valueOf(3)
            };
        }
        // Rows are sorted by used_times, most used first.
        return new CursorLoader(getContext(), EventContract.EventSetUsedView.CONTENT_URI,
                EventContract.EventSetUsedView.CONTENT_PROJECTION, selection, selectionArgs,
                "used_times DESC");
    }

    /**
     * Both pseudo-entries are inserted at index 0, so with both flags set the list starts with
     * "all" (-2), then "system" (-1); onLoadFinished appends the loaded rows after this call.
     */
    private void addFilterItem(List<EventSetUsedView> data) {
        if (data == null) {
            return;
        }
        if (mContainSystemEventSet) {
            EventSetUsedView fakeSystemEventSet = getFakeSystemEventSet(getActivity());
            data.add(0, fakeSystemEventSet);
        }
        
        if (mFilterable) {
            EventSetUsedView fakeAllEventSet = getFakeAllEventSet(getActivity());
            data.add(0, fakeAllEventSet);
        }
    }

    /**
     * Pseudo-entry with both ids set to -2, the value that addEventSet, removeEventSet, isChecked
     * and onBindViewHolder treat as "all"; a new object is built on each call.
     */
    public static EventSetUsedView getFakeAllEventSet(Context context) {
        EventSetUsedView fakeAllEventSet = new EventSetUsedView();
        fakeAllEventSet.setEventSetId(-2L);
        fakeAllEventSet.mId = -2L;
        fakeAllEventSet.setUsedTimes(-1);
        fakeAllEventSet.setColor(context.getResources().getColor(R.color.middle_black));
        fakeAllEventSet.setIsPublic(1);
        fakeAllEventSet.setSyncFlag(0);
        fakeAllEventSet.setTitle(context.getString(R.string.all_event_set));
        return fakeAllEventSet;
    }

    /**
     * Pseudo-entry with both ids set to -1, which onBindViewHolder draws with a system-calendar
     * icon instead of a coloured dot.
     */
    public static EventSetUsedView getFakeSystemEventSet(Context context) {
        EventSetUsedView systemEventSet = new EventSetUsedView();
        systemEventSet.setEventSetId(-1L);
        systemEventSet.mId = -1L;
        systemEventSet.setUsedTimes(-1);
        systemEventSet.setColor(EventSet.getDefaultColor());
        systemEventSet.setIsPublic(0);
        systemEventSet.setSyncFlag(0);
        systemEventSet.setTitle(context.getString(R.string.system_events_tag));
        return systemEventSet;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Skips a null cursor and results of other loaders that share the Activity's
        // LoaderManager.
        if (data != null && loader.getId() == getEventSetLoaderId()) {
            List<EventSetUsedView> eventSetUsedViews = new ArrayList<EventSetUsedView>();
            addFilterItem(eventSetUsedViews);
            // Cursor rows keep the used_times DESC order and land after any pseudo-entries.
            while (data.moveToNext()) {
                EventSetUsedView eventSetUsedView = new EventSetUsedView();
                eventSetUsedView.restore(data);
                eventSetUsedViews.add(eventSetUsedView);
            }
            if (mAdapter != null) {
                mAdapter.updateData(eventSetUsedViews);
                if (mListener != null) {
                    mListener.onDataChanged(this);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * 设置List当前选中的EventSet的id
     */
    public void setEventSetFilter(Set<Long> filter) {
        // Copies the ids into the existing set rather than keeping the caller's set, and null
        // clears the selection; rows are not redrawn here.
        mEventSetFilter.clear();
        if (filter != null) {
            mEventSetFilter.addAll(filter);
        }
    }

    /**
     * 将列表中全部添加到过滤器中
     */
    private void setAllEventSet() {
        // Adds the id of every loaded entry, pseudo-entries included; the add row is not in
        // mDatas, so it is never added.
        for (int i = 0; i < mAdapter.mDatas.size(); i++) {
            EventSetUsedView eventSetUsedView = mAdapter.getItemInPosition(i);
            mEventSetFilter.add(eventSetUsedView.getId());
        }
    }

    /**
     * 添加一个EventSet到选中列表中
     *
     * @param eventSetId     要选中的EventSet的id，-2 表示选中全部
     */
    public void addEventSet(long eventSetId) {
        // Selecting -2 adds every loaded id as well as -2, so a later single removal can take out
        // one entry while the rest stay selected.
        if (eventSetId == -2L) {
            setAllEventSet();
            mEventSetFilter.add(eventSetId);
            mAdapter.notifyDataSetChanged();
        } else if (!mEventSetFilter.contains(eventSetId)) {
            // In single-pick mode the previous choice, including any -2, is dropped first.
            if (mMode == MODE_PICK_SINGLE) {
                mEventSetFilter.clear();
            }
            mEventSetFilter.add(eventSetId);
            // Once the set is as large as getItemCount(), -2 is added so every row shows as
            // checked. Example: three loaded rows, no add row, filter {5, 7}; adding 9 gives size
            // 3 = count 3, so -2 joins. The count includes the add row when it is shown.
            if (mEventSetFilter.size() == mAdapter.getItemCount()) {
                mEventSetFilter.add(-2L);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 从选中列表中去除一个EventSet
     *
     * @param eventSetId     要移除的EventSet的id，-2 表示清空全部
     */
    public void removeEventSet(long eventSetId) {
        // -2 clears the whole selection; a refresh is requested only if something was selected.
        if (eventSetId == -2L) {
            boolean changed = !mEventSetFilter.isEmpty();
            mEventSetFilter.clear();
            if (changed) {
                mAdapter.notifyDataSetChanged();
            }
        } else if (mEventSetFilter.contains(eventSetId)) {
            // Any single removal also drops -2; otherwise isChecked would still report every row
            // as selected.
            mEventSetFilter.remove(-2L);
            mEventSetFilter.remove(eventSetId);
            mAdapter.notifyDataSetChanged();
        }
    }

    public Set<Long> getEventSetFilter() {
        // Returns the live set, so changes made through it skip the adapter refresh.
        return mEventSetFilter;
    }

    private int getEventSetLoaderId() {
        // The view's hashCode() serves as the loader id, so attach, detach and restartLoader on
        // this view all address one loader.
        return hashCode();
    }

    private Activity getActivity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until an Activity is found; returns null when the chain
        // ends without one, for example with an application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Adapter over mDatas plus an optional trailing add row; it reads and changes the outer view's
     * filter and flags directly.
     */
    class EventSetListAdapter extends RecyclerView.Adapter<ViewHolder> {

        private static final int ITEM_VIEW_TYPE_EVENT_SET = 0;
        private static final int ITEM_VIEW_TYPE_ADD_EVENT_SET = 1;

        private static final String TAG = "EventSetListAdapter";

        /**
         * Loaded entries in display order, pseudo-entries first; updateData replaces the whole
         * list.
         */
        private List<EventSetUsedView> mDatas = Lists.newArrayList();

        public void updateData(List<EventSetUsedView> data) {
            mDatas.clear();
            mDatas.addAll(data);
            notifyDataSetChanged();
        }

        private CalendarController getCalendarController() {
            // Created on first use from the application context and kept in the outer view's
            // field.
            if (mCalendarController == null) {
                mCalendarController = CalendarController.getInstance(mContext.getApplicationContext());
            }
            return mCalendarController;
        }

        private boolean isChecked(long eventSetId) {
            // Having -2 in the filter makes every entry show as selected.
            return mEventSetFilter.contains(-2L)
                    || mEventSetFilter.contains(eventSetId);
        }

        @Override
        public int getItemViewType(int position) {
            // With the add row shown, the last position is the add row; for example, 4 entries
            // give a count of 5, and position 4 is the add row.
            return mShowAddItem && position == getItemCount() - 1 ?
                    ITEM_VIEW_TYPE_ADD_EVENT_SET : ITEM_VIEW_TYPE_EVENT_SET;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            ViewHolder viewHolder;
            if (viewType == ITEM_VIEW_TYPE_EVENT_SET) {
                final View itemView = LayoutInflater.from(getContext())
                        .inflate(mItemLayoutRes, parent, false);
                viewHolder = new ViewHolder(itemView);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtils.d(TAG, "click: " + v);
                        // The position is read at click time, not captured at bind, so it follows
                        // rows that have moved since binding.
                        final int position = getChildAdapterPosition(v);
                        EventSetUsedView eventSetUsedView = getItemInPosition(position);
                        // When the clicked entry is selected, the first entry in mDatas with the
                        // same id is also refreshed; if none matches, position 0 is refreshed.
                        if (isChecked(eventSetUsedView.getId())) {
                            long eventSetId = eventSetUsedView.getId();
                            int positionOfCheckedItem = 0;
                            for (EventSetUsedView usedView : mDatas) {
                                if (usedView.getId() == eventSetId) {
                                    positionOfCheckedItem = mDatas.indexOf(usedView);
                                    break;
                                }
                            }
                            notifyItemChanged(positionOfCheckedItem);
                        }
                        // These refreshes are queued before the filter changes below, and the rows
                        // are rebound on a later layout pass, so they see the updated filter.
                        notifyItemChanged(position);
                        // Checks direct membership, not isChecked, so an entry selected only
                        // through -2 is added rather than removed.
                        if (mEventSetFilter.contains(eventSetUsedView.getId())) {
                            removeEventSet(eventSetUsedView.getId());
                        } else {
                            addEventSet(eventSetUsedView.getId());
                        }
                        // The listener runs after the filter has been updated.
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked(EventSetListView.this, position, eventSetUsedView);
                        }

                    }
                });
            } else {
                final View itemView = LayoutInflater.from(getContext())
                        .inflate(mAddItemLayoutRes, parent, false);
                viewHolder = new ViewHolder(itemView);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add row only forwards the click; it changes no selection.
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onCreateEventSetItemClicked(EventSetListView.this);
                        }
                    }
                });
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            if (getItemViewType(position) != ITEM_VIEW_TYPE_ADD_EVENT_SET) {
                EventSetUsedView eventSetUsedView = getItemInPosition(position);

                int color = eventSetUsedView.getColor();
                if (holder.mEventSetItemView != null) {
                    // The -2 entry is drawn with the split-line colour as an outline ring through
                    // the three-argument setAttributes.
                    if (eventSetUsedView.getId() == -2L) {
                        holder.mEventSetItemView
                                .setAttributes(color,
                                        getResources().getColor(R.color.split_line_color), eventSetUsedView.getTitle());
                    } else if (eventSetUsedView.getId() == -1L) {
                        int resId = R.drawable.icon_system_calendar_small;
                        // The larger icon is used when the dot view's configured radius exceeds
                        // the small item radius; a radius left at -1 always gets the small icon.
                        if (holder.mEventSetItemView.getRadius() > mContext.getResources()
                                .getDimensionPixelSize(R.dimen.event_set_small_item_radius)) {
                            resId = R.drawable.icon_system_calendar;
                        }
                        holder.mEventSetItemView.setAttributes(resId);
                    } else {
                        // Ordinary entries pass state 0 (normal) and their public flag, so the dot
                        // is filled or hollow according to isPublic and never shows the checked
                        // ring.
                        holder.mEventSetItemView.setAttributes(color, 0,
                                eventSetUsedView.getTitle(), eventSetUsedView.getIsPublic());
                    }
                }
                if (holder.mEventSetNameView != null) {
                    holder.mEventSetNameView.setText(eventSetUsedView.getTitle());
                }
                if (holder.mEventSetPublicIcon != null) {
                    holder.mEventSetPublicIcon.setVisibility(
                            eventSetUsedView.getIsPublic() == 1
                                    ? View.VISIBLE : View.GONE);
                }
                
                // Single-pick rows hide the checkbox and show the radio image only for the
                // selected entry; other modes show a checkbox whose state comes from isChecked.
                if (mMode == EventSetListView.MODE_PICK_SINGLE) {

                    if (holder.mCheck != null) {
                        holder.mCheck.setVisibility(View.GONE);
                    }
                    if (holder.mRadiobox != null) {
                        holder.mLeftPadding.setVisibility(View.VISIBLE);
                        holder.mRadiobox.setVisibility(View.VISIBLE);
                        holder.mRadiobox.setVisibility(
                                isChecked(eventSetUsedView.getId()) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    if (holder.mRadiobox != null) {
                        holder.mRadiobox.setVisibility(View.GONE);
                    }
                    if (holder.mCheck != null) {
                        holder.mLeftPadding.setVisibility(View.GONE);
                        holder.mCheck.setVisibility(View.VISIBLE);
                        holder.mCheck.setChecked(isChecked(eventSetUsedView.getId()));
                    }
                }
            }
            // Every row except the last shows its separator.
            if (holder.mSeparator != null) {
                holder.mSeparator.setVisibility(position != getItemCount() - 1 ?
                        View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Clears the leftover line colour, bitmap and drawable so a reused holder does not
            // draw the previous entry's dot.
            if (holder.mEventSetItemView != null) {
                holder.mEventSetItemView.recycle();
            }
        }

        @Override
        public int getItemCount() {
            int totalSize = mDatas.size();
            return totalSize + (mShowAddItem ? 1 : 0);
        }

        @Override
        public long getItemId(int position) {
            long result;
            // Entry rows report their event-set id, so pseudo-entries report -2 and -1; the add
            // row falls back to the default id.
            if (getItemViewType(position) != ITEM_VIEW_TYPE_ADD_EVENT_SET) {
                EventSetUsedView eventSetUsedView = getItemInPosition(position);
                result = eventSetUsedView.getId();
            } else {
                result = super.getItemId(position);
            }
            return result;
        }

        private EventSetUsedView getItemInPosition(int position) {
            // Throws for a position outside mDatas, such as the add row's, so callers check the
            // view type first.
            return mDatas.get(position);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public EventSetView mEventSetItemView;
        public TextView mEventSetNameView;
        public View mEventSetPublicIcon;
        public CheckBox mCheck;
        public ImageView mRadiobox;
        public View mLeftPadding;
        public View mSeparator;

        public ViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null for ids a custom item layout does not contain, which is
            // why binding tests these fields before use.
            mEventSetItemView = (EventSetView)
                    itemView.findViewById(R.id.event_set_color);
            mEventSetNameView = (TextView) itemView.findViewById(R.id.event_set_title);
            mEventSetPublicIcon = itemView.findViewById(R.id.event_set_group_icon);
            mCheck = (CheckBox) itemView.findViewById(R.id.event_set_check);
            mRadiobox = (ImageView) itemView.findViewById(R.id.event_set_radio_box);
            mLeftPadding = itemView.findViewById(R.id.left_padding);
        }
    }

    /**
     * 监听Event list View中数据变化的时候的回调，该view中数据变化是指"列表需要重新设计(刷新）"
     */
    public interface EventListListener {
        /**
         * Called once per finished load, after the adapter has the new data.
         */
        void onDataChanged(EventSetListView view);
    }

    /**
     * Listener for the event that an item in the EventSetListView is clicked.
     */
    public interface OnItemClickListener {
        /**
         * Callback when an item from the {@link EventSetListView} is clicked.
         *
         * @param view    The view in which this click event occurred.
         * @param viewPos The view position.
         */
        public void onItemClicked(EventSetListView view, int viewPos, EventSetUsedView eventSetUsedView);

        public void onCreateEventSetItemClicked(EventSetListView view);
    }
}
