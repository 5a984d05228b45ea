/*
 * Shows agenda rows in a list view from the adapter's own copy of EventItem objects. Changes to
 * the caller's list do not reach the adapter until setItems copies the new contents in and
 * notifies the view. getView reuses rows through a ViewHolder kept in each row's tag, then fills
 * the title, start time and color from the item at that position.
 */
package com.android.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.util.CalendarDateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AgendaAdapter extends BaseAdapter {

    private Context context;

    private List<EventItem> itemList;

    public AgendaAdapter(Context context, List<EventItem> list) {
        this.context = context;
        itemList = new ArrayList<EventItem>();
        // The items are copied into a new list, so the caller can later change or clear its own
        // list without affecting the rows shown.
        itemList.addAll(list);
    }

    public void setItems(List<EventItem> list) {
        itemList.clear();
        itemList.addAll(list);
        // Notifying after the copy makes the list view call getCount and getView again against the
        // new contents.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row ID, so an ID points at a different item once setItems
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.day_agenda_list_item, null);
            // The ViewHolder constructor stores itself in the new row's tag, which the else branch
            // reads back when the list view hands in a recycled row.
            holder = new ViewHolder(view);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        EventItem item = itemList.get(position);
        if (item != null) {
            holder.titleView.setText(item.title);
            // All-day items show a fixed string instead of a time; other items have their start
            // formatted in the device's current default time zone.
            String timeText = item.allDay ? context.getString(R.string.all_day) : CalendarDateUtil
                    .formatTimeOnly(context, item.getStartMillis(), TimeZone.getDefault().getID());
            holder.startTimeView.setText(timeText);
            holder.colorView.setBackgroundColor(item.color);
        }
        return view;
    }

    static class ViewHolder {
        public View rowView;

        public View colorView;

        public TextView startTimeView;

        public TextView titleView;

        public ViewHolder(View view) {
            // Storing the holder in the tag lets getView skip the three findViewById lookups each
            // time this row is recycled.
            view.setTag(this);
            rowView = view;
            colorView = view.findViewById(R.id.event_color);
            startTimeView = (TextView) view.findViewById(R.id.event_start_time);
            titleView = (TextView) view.findViewById(R.id.event_title);
        }
    }
}
