/*
 * Supplies rows for a list of time zones, each showing a zone's country and GMT offset, with a
 * check mark on the zone whose id matches selectedTimezoneId. getView picks a layout from
 * getItemViewType, reuses recycled views through view holders stored as their tags, then fills or
 * restyles them. getItemViewType returns 1 for every position, so rows take the time-zone branch.
 * The header branch, with its local and other time-zone titles, runs only when that value is 0.
 * The selection is held only as an id string and is read again on each getView.
 */
package com.android.calendar.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.util.CalendarDateUtil.TimeZoneInfo;

import java.util.List;

/**
 * <p>
 * 时区列表的适配器
 * </p>
 */
public class TimezoneAdapter extends BaseAdapter {
    private Context context;
    private List<TimeZoneInfo> timezones;
    /**
     * Compared with TimeZoneInfo.getId() in getView; null means no row is checked.
     */
    private String selectedTimezoneId;

    public TimezoneAdapter(List<TimeZoneInfo> timezones, Context context) {
        super();
        this.timezones = timezones;
        this.context = context;
    }

    @Override
    public int getCount() {
        return timezones.size();
    }

    @Override
    public Object getItem(int position) {
        return timezones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, not the zone at that position.
        return position;
    }

    /**
     * Only stores the id. Rows already drawn keep their old check state until the list calls
     * getView for them again.
     */
    public void setSelectedTimezoneId(String id) {
        selectedTimezoneId = id;
    }

    public String getSelectedTimezoneId() {
        return selectedTimezoneId;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Declaring two types keeps recycled header views and recycled row views in separate
        // pools. The getTag casts in getView rely on this to get the holder type they expect.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0: {
                HeaderViewHolder headerViewHolder;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.layout_timezone_item_header,
                            parent, false);
                    headerViewHolder = new HeaderViewHolder(convertView);
                } else {
                    // A recycled view of this type already carries its HeaderViewHolder as its
                    // tag, set in the holder's constructor.
                    headerViewHolder = (HeaderViewHolder) convertView.getTag();
                }

                // Only positions 0 and 2 set a title. A header at any other position keeps the
                // text of the recycled view.
                if (position == 0) {
                    headerViewHolder.titleView.setText(R.string.local_timezone);
                } else if (position == 2) {
                    headerViewHolder.titleView.setText(R.string.other_timezone);
                }

                headerViewHolder.headerLayout.setClickable(false);
                headerViewHolder.headerLayout.setEnabled(false);
                headerViewHolder.titleView.setEnabled(false);
                headerViewHolder.titleView.setClickable(false);
            }
            break;

            case 1: {
                TimezoneViewHolder viewHolder;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.layout_timezone_item, parent, false);
                    viewHolder = new TimezoneViewHolder(convertView);
                } else {
                    viewHolder = (TimezoneViewHolder) convertView.getTag();
                }

                TimeZoneInfo timezone = timezones.get(position);
                // A null entry leaves the recycled row's old text and check state in place.
                if (timezone != null) {
                    viewHolder.titleView.setText(timezone.getCountry());
                    viewHolder.subtitleView.setText(timezone.getGmtOffset());

                    // With no selected id, every row is drawn unchecked.
                    boolean selected = selectedTimezoneId != null
                            && selectedTimezoneId.equals(timezone.getId());
                    viewHolder.setChecked(selected);
                }
            }
            break;
        }
        return convertView;
    }

    private class HeaderViewHolder {
        View rootView;
        TextView titleView;
        RelativeLayout headerLayout;

        public HeaderViewHolder(View convertView) {
            super();
            // Storing the holder as the tag lets getView fetch it from a recycled view without
            // calling findViewById again.
            convertView.setTag(this);
            rootView = convertView;
            titleView = (TextView) rootView.findViewById(R.id.timezone_item_header_title);
            headerLayout = (RelativeLayout) rootView.findViewById(R.id.timezone_item_header_layout);
        }

    }

    private class TimezoneViewHolder {
        View rootView;
        TextView titleView;
        TextView subtitleView;
        ImageView checkView;
        View separatorView;

        /**
         * These colours are resolved each time a holder is created inside getView.
         */
        private int blackTextColor = context.getResources().getColor(R.color.very_black);
        private int hintTextColor = context.getResources().getColor(R.color.common_hint_text_color);
        private int blueTextColor = context.getResources().getColor(R.color.btn_blue);

        public TimezoneViewHolder(View convertView) {
            super();
            convertView.setTag(this);
            rootView = convertView;
            titleView = (TextView) rootView.findViewById(R.id.timezone_item_title);
            subtitleView = (TextView) rootView.findViewById(R.id.timezone_item_subtitle);
            checkView = (ImageView) rootView.findViewById(R.id.timezone_item_check);
            separatorView = rootView.findViewById(R.id.timezone_item_separator);
        }

        /**
         * Both branches set the title colour, subtitle colour and icon, because a recycled row may
         * arrive in either state.
         */
        public void setChecked(boolean selected) {
            if (selected) {
                titleView.setTextColor(blueTextColor);
                subtitleView.setTextColor(blueTextColor);
                checkView.setImageResource(R.drawable.list_check);
            } else {
                titleView.setTextColor(blackTextColor);
                subtitleView.setTextColor(hintTextColor);
                checkView.setImageDrawable(null);
            }
        }
    }
}
