/*
 * Groups a flat list of event views into one section per calendar day for a sectioned
 * RecyclerView. setList buckets events by start time rounded down to midnight, sorts the day keys
 * ascending, adds one EventSection per day in that order, and records the tag addSection returns
 * under each day key. getKeyToSectionTag exposes that day-to-tag map so callers can find the
 * section for a given day.
 */
package com.velberia.calendar.event;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.velberia.calendar.utils.CalendarDateUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 切割事件列表Adapter
 */
public class SectionEventListAdapter extends SectionedRecyclerViewAdapter {
    /**
     * 日志Tag
     */
    private static final String TAG = "EventListAdapter";

    /**
     * 上下文对象
     */
    private final Context mContext;

    /**
     * 样式
     */
    private int mStyle = 0;

    /**
     * 事件切割容器对应索引
     */
    private Map<Long, String> mKeyToSectionTag = Maps.newHashMap();

    /**
     * 构造函数
     * @param context 上下文
     * @param style 样式
     */
    public SectionEventListAdapter(Context context, int style) {
        mContext = context;
        mStyle = style;
    }

    /**
     * 设置切割展示Map
     * @param eventList 事件列表
     */
    public void setList(List<EventView> eventList) {
        // A null list leaves the current sections and map untouched, but the view is still told to
        // redraw.
        if (eventList != null) {
            removeAllSections();
            Map<Long, List<EventView>> allEvents
                    = Maps.newHashMap();
            for (EventView event : eventList) {
                long startTime = event.getStartTime();
                // Events at 09:00 and 15:30 on the same day map to the same midnight key and so
                // share one section.
                startTime = CalendarDateUtils.toMidnightOfDay(startTime);
                if (allEvents.containsKey(startTime)) {
                    List<EventView> events = allEvents.get(startTime);
                    events.add(event);
                } else {
                    allEvents.put(startTime, Lists.newArrayList(event));
                }
            }

            if (!mKeyToSectionTag.isEmpty()) {
                mKeyToSectionTag.clear();
            }

            Set<Long> keys = allEvents.keySet();
            // HashMap key order is undefined, so the keys are copied into a TreeSet to add
            // sections in ascending day order.
            Set<Long> sortedKeys = Sets.newTreeSet(keys);
            for (Long key : sortedKeys) {
                String tag = addSection(new EventSection(key,
                        allEvents.get(key), this, mStyle, mContext));
                // The map is rebuilt together with the sections, so its tags match only the
                // sections added by this call.
                mKeyToSectionTag.put(key, tag);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * 获取事件容器与key对应关系
     * @return Map<Long, String> 事件容器与key对应关系
     */
    public Map<Long, String> getKeyToSectionTag() {
        return mKeyToSectionTag;
    }
}
