/*
 * Shows a list of EventView items as swipeable rows with delete and edit actions. setList replaces
 * the backing list and redraws it. onBindViewHolder fills each row's title, time, tag and swipe
 * state, and attaches the click handlers. A delete removes the row from the list first and then
 * asks EventAsyncHandler to delete the stored event in the background. getItem gives
 * bounds-checked access to the same list that getItemCount and binding read.
 */
package com.velberia.calendar.event;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.calendar.R;
import com.velberia.calendar.eventSet.EventSetView;
import com.velberia.calendar.model.EventAsyncHandler;
import com.velberia.calendar.model.EventSetUsedView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;

import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder> {
    private static final String TAG = "EventListAdapter";
    private final Context mContext;
    /**
     * The adapter owns this list: setList copies entries into it rather than keeping the caller's
     * list, so the delete handler can remove rows without touching the caller's data.
     */
    private List<EventView> mEventList = Lists.newArrayList();

    /**
     * Passing null empties the list, as EventLoaderInDayCallback does on reset.
     * notifyDataSetChanged redraws every row because no finer change is tracked.
     */
    public void setList(List<EventView> list) {
        mEventList.clear();
        if (list != null) {
            mEventList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public EventListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_event_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, int i) {
        // item is captured final so the listeners below act on the event bound here. The row
        // position is read again at click time, because earlier deletions shift the rows.
        final EventView item = mEventList.get(i);
        String content = item.getContent();
        vh.mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe menu is closed before acting so the row does not stay swiped open.
                vh.mSwipeLayout.smoothCloseMenu();
                // getAdapterPosition gives the row's current index, whereas i from binding can be
                // stale after a removal without a rebind. NO_POSITION drops the click.
                int position = vh.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The local row goes first so the list updates at once. The stored event is then
                // deleted asynchronously by its event id and local id.
                mEventList.remove(position);
                notifyItemRemoved(position);
                EventAsyncHandler.getInstance(vh.mDeleteView.getContext()).startDelete(
                        item.getEventId(), item.getId());
                AnalyzeUtil.onEvent(mContext, "EVENT-EVENT_EVENT-00");

            }
        });

        vh.mEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.mSwipeLayout.smoothCloseMenu();
                CommonUtil.showEventDetailActivity(mContext, item);
            }
        });
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.mSwipeLayout.smoothCloseMenu();
                CommonUtil.showEventDetailActivity(mContext, item);
            }
        });

        vh.mTitle.setText(CommonUtil.formatEventContent(vh.mTitle.getContext(), content,
                item.getStartTime()));

        // Status 1 shows a time line. A reminder above 0 and earlier than the start is shown with
        // the timer icon, otherwise the start time is shown; for example, remind 900 and start
        // 1000 shows the reminder. Other statuses clear the text and hide both views, so a
        // recycled row shows nothing stale.
        if (item.getStatus() == 1) {
            if (item.getRemindTime() > 0 && item.getRemindTime() < item.getStartTime()) {
                vh.mTime.setText(
                        CalendarDateUtils.getRemindTimeString(mContext, item.getRemindTime()));
                vh.mTimerIcon.setVisibility(View.VISIBLE);
            } else {
                vh.mTime.setText(
                        CalendarDateUtils.getStartTimeString(mContext, item.getStartTime()));
                vh.mTimerIcon.setVisibility(View.GONE);
            }
            vh.mTime.setVisibility(View.VISIBLE);
        } else {
            vh.mTime.setText("");
            vh.mTime.setVisibility(View.GONE);
            vh.mTimerIcon.setVisibility(View.GONE);
        }
        vh.mFromUSer.setVisibility(View.GONE);

        int colorValue = item.getColor();

        // The tag uses the event set's own color and title when the local id resolves to a set.
        // Otherwise it falls back to the event's color and title.
        EventSetUsedView eventSetUsedView = EventSetUsedView.restoreContentWithId(mContext,
                item.getEventSetLocalId());
        if (eventSetUsedView != null) {
            vh.mTagIcon.setAttributes(eventSetUsedView.getColor(), 0, eventSetUsedView.getTitle(),
                    item.isPublic());
        } else {
            vh.mTagIcon.setAttributes(colorValue, 0, item.getTitle(), item.isPublic());
        }

        // Only type 1 tags open the set's event list. Other types get a null listener so a
        // recycled holder does not keep the previous row's handler.
        if (item.getType() == 1) {
            vh.mTagIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtil.showEventSetEventListActivity(vh.mTagIcon.getContext(),
                            item.getEventSetLocalId());
                }
            });
        } else {
            vh.mTagIcon.setOnClickListener(null);

        }
        // Events that report they are not editable cannot be swiped, which keeps the delete and
        // edit buttons out of reach.
        vh.mSwipeLayout.setSwipeEnable(item.isEditable(mContext));
        vh.mBottomLine.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null instead of throwing for a position outside 0..size-1; with 3 items, getItem(3)
     * is null. EventRecyclerView depends on this null.
     */
    public EventView getItem(int position) {
        if (position < 0 || position >= mEventList.size()) {
            return null;
        }
        return mEventList.get(position);
    }

    @Override
    public int getItemCount() {
        return mEventList.size();
    }


    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder {

        EventSetView mTagIcon;

        TextView mFromUSer;

        TextView mTime;

        TextView mTitle;

        View mEditView;

        View mDeleteView;

        SwipeMenuLayout mSwipeLayout;
        View mBottomLine;
        View mSwipeContent;
        View mTimerIcon;

        /**
         * Looks up every child view once per holder so binding never searches the view tree. The
         * casts assume the layout declares these view types.
         */
        public ViewHolder(View v) {
            super(v);
            mTagIcon = (EventSetView) v.findViewById(R.id.tag_item);
            mFromUSer = (TextView) v.findViewById(R.id.from_user);
            mTime = (TextView) v.findViewById(R.id.time);
            mTitle = (TextView) v.findViewById(R.id.title);
            mEditView = v.findViewById(R.id.edit_image);
            mDeleteView = v.findViewById(R.id.delete_image);
            mSwipeLayout = (SwipeMenuLayout) v.findViewById(R.id.sml);
            mBottomLine = v.findViewById(R.id.bottom_line);
            mSwipeContent = v.findViewById(R.id.swipe_content);
            mTimerIcon = v.findViewById(R.id.timer_icon);
        }
    }
}
