/*
 * Backs a list of sub-agenda rows with a private list of SubAgendaItem. getView inflates
 * sub_agenda_item only when no recycled view is given, keeps its child views in a ViewHolder
 * stored as the view tag, and shows each item's title and a start text formatted from its start
 * time, all-day flag and location.
 */
package com.android.calendar.subagenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.util.CalendarDateUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class SubAgendaAdapter extends BaseAdapter{

    private Context context;
    /**
     * Holds its own copy of the references, so later changes to the caller's list do not show
     * here.
     */
    private ArrayList<SubAgendaItem> items = new ArrayList<>();

    public SubAgendaAdapter(Context context, ArrayList<SubAgendaItem> items) {
        this.context = context;
        this.items.addAll(items);
    }

    /**
     * Replaces the contents; nothing in this class notifies the list view, so the caller must call
     * notifyDataSetChanged.
     */
    public void updateItems(ArrayList<SubAgendaItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflating with a null parent means the root's layout params are not applied; the
            // ViewHolder constructor tags the new view so later calls can reuse it.
            convertView = LayoutInflater.from(context).inflate(R.layout.sub_agenda_item, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        SubAgendaItem item = items.get(position);
        if (item != null) {
            holder.titleView.setText(item.getTitle());
            long raw_start = item.getStartTime();
            long raw_end = item.getEndTime();
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(raw_start);
            holder.startTimeView.setText(CalendarDateUtil.formatDateOrAllDay(context, raw_start, item.isAllDay(), item.getLocation()));
        }

        return convertView;
    }

    static class ViewHolder {
        View itemView;
        LinearLayout rootLayout;
        TextView titleView;
        TextView startTimeView;
        View swipeContentView;

        public ViewHolder(View view) {
            view.setTag(this);
            itemView = view;
            rootLayout = (LinearLayout)view.findViewById(R.id.sub_agenda_item_root);
            titleView = (TextView)view.findViewById(R.id.sub_agenda_title);
            startTimeView = (TextView)view.findViewById(R.id.sub_agenda_start_time);
            swipeContentView = view.findViewById(R.id.sub_agenda_swipe_content);
        }
    }
}
