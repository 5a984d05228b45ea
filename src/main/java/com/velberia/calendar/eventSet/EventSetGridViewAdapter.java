/*
 * Adapts a list of event sets for a grid of TagItemView cells, each filled with the set's color
 * and, for EventSetUsedView items, its use count. The constructor works on its own copy of the
 * list, sort() orders that copy by use count, most used first, and getView reuses or builds cells
 * and stores each EventSet as the cell's tag. A delete-mode flag is kept here and redraws the grid
 * when it changes.
 */
package com.velberia.calendar.eventSet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetUsedView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventSetGridViewAdapter extends ArrayAdapter<EventSet> {

    private int mItemResource;
    private Context mContext;
    private boolean mIsInDeleteMode = false;
    /**
     * Sorts by use count, largest first: lhs 3 and rhs 7 give -3 + 7 = 4, so rhs comes first. Any
     * pair that is not two EventSetUsedView items compares equal.
     */
    private Comparator mEventSetComparator = new Comparator<EventSet>() {
        @Override
        public int compare(EventSet lhs, EventSet rhs) {
            if (lhs instanceof EventSetUsedView && rhs instanceof EventSetUsedView) {
                return -((EventSetUsedView) lhs).getUsedTimes() + ((EventSetUsedView) rhs).getUsedTimes();
            }
            return 0;
        }
    };

    public EventSetGridViewAdapter(Context context, int resource, List<EventSet> objects) {
        // The list is copied, so add, remove and sort on this adapter leave the caller's list
        // unchanged.
        super(context, resource, new ArrayList<EventSet>(objects));
        mContext = context;
        mItemResource = resource;
    }

    public void sort() {
        sort(mEventSetComparator);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Cells are built in code as TagItemView, so any recycled view must also be a
            // TagItemView for the cast below.
            convertView = new TagItemView(mContext);
        }

        TagItemView tagItemView = (TagItemView) convertView;
        EventSet eventSet = getItem(position);
        tagItemView.fillData(getViewDataFromEventSet(eventSet));
        // The cell carries its EventSet as its tag, so code holding only the view can get the set
        // back.
        tagItemView.setTag(eventSet);

        return convertView;
    }

    protected TagItemView.TagItemViewData getViewDataFromEventSet(EventSet eventSet) {
        TagItemView.TagItemViewData itemViewData = new TagItemView.TagItemViewData();
        itemViewData.color = eventSet.getColor();
        // Only EventSetUsedView items carry a use count; for other sets usedTimes keeps its
        // default.
        if (eventSet instanceof EventSetUsedView) {
            itemViewData.usedTimes = ((EventSetUsedView) eventSet).getUsedTimes();
        }

        return itemViewData;
    }

    public void setIsInDeleteMode(boolean isInDeleteMode) {
        // The grid is redrawn only when the mode actually changes; setting the same value again
        // does nothing.
        if (mIsInDeleteMode != isInDeleteMode) {
            mIsInDeleteMode = isInDeleteMode;
            notifyDataSetChanged();
        }
    }

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }
}
