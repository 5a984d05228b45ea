/*
 * Adapts one day's list of EventView to the sectioned RecyclerView library. The header shows the
 * day relative to today, and each row reuses EventListAdapter's view holder. Tapping a row or its
 * edit action opens the event's detail screen, and the delete action hands the event to
 * EventAsyncHandler. The list is held as passed, so it must not change while the section is shown.
 */
package com.velberia.calendar.event;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.model.EventAsyncHandler;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

import java.util.List;

/**
 * The events of one day in SectionEventListAdapter: a header with the day, then a row per event
 * that opens the event and can be swiped to edit or delete it.
 */
public class EventSection extends Section {
    private final long mDay;
    private final List<EventView> mEvents;
    private final Context mContext;

    public EventSection(long day, List<EventView> events, SectionEventListAdapter adapter, int style,
            Context context) {
        // The header uses the platform one-line layout, whose TextView is android.R.id.text1, read
        // back in onBindHeaderViewHolder.
        super(android.R.layout.simple_list_item_1, R.layout.layout_event_item);
        mDay = day;
        mEvents = events;
        mContext = context;
    }

    @Override
    public int getContentItemsTotal() {
        return mEvents.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // The header keeps no fields, so a bare anonymous holder over the view is enough.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(
                CalendarDateUtils.getRelativeDay(mContext, mDay));
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new EventListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final EventListAdapter.ViewHolder vh = (EventListAdapter.ViewHolder) holder;
        final EventView item = mEvents.get(position);
        // Listeners are made anew on every bind because holders are recycled and must act on the
        // item bound now.
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swiped-open menu is closed before the detail screen opens.
                vh.mSwipeLayout.smoothCloseMenu();
                CommonUtil.showEventDetailActivity(mContext, item);
            }
        };
        vh.itemView.setOnClickListener(open);
        vh.mEditView.setOnClickListener(open);
        vh.mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.mSwipeLayout.smoothCloseMenu();
                // The list is loaded again when the provider tells of the change.
                EventAsyncHandler.getInstance(mContext).startDelete(item.getEventId(), item.getId());
            }
        });
        vh.mTitle.setText(CommonUtil.formatEventContent(mContext, item.getContent(),
                item.getStartTime()));
        vh.mTime.setText(CalendarDateUtils.getStartTimeString(mContext, item.getStartTime()));
        // The time shows only for status 1 (to do), so done events hide it.
        vh.mTime.setVisibility(item.getStatus() == 1 ? View.VISIBLE : View.GONE);
        vh.mTimerIcon.setVisibility(View.GONE);
        vh.mFromUSer.setVisibility(View.GONE);
        // The tag takes the event set's colour, title and public flag, with the second argument
        // fixed at 0.
        vh.mTagIcon.setAttributes(item.getColor(), 0, item.getTitle(), item.isPublic());
        // Rows of events that are not editable cannot be swiped, which keeps the edit and delete
        // actions out of reach.
        vh.mSwipeLayout.setSwipeEnable(item.isEditable(mContext));
    }
}
