/*
 * Lists one day's events in a ListView row layout: the title, the start time or an all-day label,
 * and a color bar. The adapter keeps its own copy of the event list, and setList replaces that
 * copy. getView reuses recycled rows through a holder object stored in each row's tag.
 */
package com.android.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.utils.CalendarDateUtils;
import com.velberia.calendar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DayAgendaAdapter extends BaseAdapter {

    private Context mContext;

    private List<Event> mDayEventList;

    public DayAgendaAdapter(Context activity, List<Event> allEvents) {
        mContext = activity;
        // Copies the given list so later changes to the caller's list do not change what the
        // adapter shows until setList is called.
        mDayEventList = new ArrayList<Event>();
        mDayEventList.addAll(allEvents);
    }

    /**
     * Clears and refills the same list instance, then redraws the list.
     */
    public void setList(List<Event> dayEventList) {
        mDayEventList.clear();
        mDayEventList.addAll(dayEventList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDayEventList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDayEventList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setList calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DayAgendaHolder holder = null;

        if (convertView == null) {
            // Inflated with a null parent, so the item root's layout parameters are not applied
            // from the XML.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.day_agenda_list_item, null);
            holder = new DayAgendaHolder(convertView);
        } else {
            // The tag was set by the DayAgendaHolder constructor when this row was first inflated.
            holder = (DayAgendaHolder) convertView.getTag();
        }

        Event event = mDayEventList.get(position);
        // For a null entry the recycled row keeps the title, time and color of whatever event it
        // showed before.
        if (event != null) {
            holder.mEventTitle.setText(event.title);
            String mEventTimeDesc;
            if (event.allDay) {
                mEventTimeDesc = mContext.getString(R.string.all_day);
            } else {
                // All-day events get a fixed label; other events get their start time formatted in
                // the device's default time zone.
                mEventTimeDesc = CalendarDateUtils.getAutoHourFormatString(mContext, event.getStartMillis(), TimeZone.getDefault().getID());
            }
            holder.mEventTime.setText(mEventTimeDesc);
            holder.mEventColor.setBackgroundColor(event.color);
        }

        return convertView;
    }

    static class DayAgendaHolder {
        View converView;
        TextView mEventTitle;
        TextView mEventTime;
        View mEventColor;

        public DayAgendaHolder(View converView) {
            // Stores itself as the row's tag so getView can retrieve the holder when the row is
            // recycled.
            converView.setTag(this);
            this.converView = converView;
            mEventColor = converView.findViewById(R.id.event_color);
            mEventTime = (TextView) converView.findViewById(R.id.event_start_time);
            mEventTitle = (TextView) converView.findViewById(R.id.event_title);
        }
    }

}
