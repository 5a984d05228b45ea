/*
 * Lists the zones from CalendarDateUtil.getTimeZones, with the one matching the device default
 * moved to the front, and returns the zone the user picks. onCreate needs the current id in
 * "EXTRA_TIMEZONE_ID" and finishes at once without it. It then drops null entries and inserts two
 * header placeholders, giving local header, local zone, other header, remaining zones. initViews
 * binds that list to TimezoneAdapter, scrolls to the current zone when it lies beyond the first
 * screenful, and keeps OK disabled until another zone is tapped. selectedTimezoneId is shared by
 * the click handlers and the adapter, which draws the check mark from it.
 */
package com.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.util.ViewUtils;
import com.velberia.analytics.Analytics;
import com.velberia.calendar.R;
import com.velberia.calendar.StatusBarActivity;
import com.velberia.util.CalendarDateUtil;
import com.velberia.util.CalendarDateUtil.TimeZoneInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class EventDetailTimezoneListActivity extends StatusBarActivity implements OnClickListener {

    private ListView timezoneList = null;
    private TextView navigatorTitle;
    private TextView rightButton;
    private ImageView leftButton;
    private List<TimeZoneInfo> timezones;
    /**
     * Display order including the two header placeholders at positions 0 and 2; the adapter holds
     * this same list.
     */
    private ArrayList<TimeZoneInfo> displayedTimezones;
    private TimezoneAdapter timezoneAdapter;
    /**
     * The id passed in; OK returns a result only when the selection differs from it.
     */
    private String originalTimezoneId;
    /**
     * Starts equal to the original id and changes on each tap of a different zone; the adapter
     * compares every row against it.
     */
    private String selectedTimezoneId;
    private String localTimezoneId;
    private TimeZoneInfo localTimezone;
    /**
     * Rough count of rows visible on one screen; the current zone is scrolled to only when its
     * index exceeds this.
     */
    private int visibleItemCount = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail_timezone_list);
        originalTimezoneId = getIntent().getStringExtra("EXTRA_TIMEZONE_ID");
        if (originalTimezoneId == null) {
            finish();
            return;
        }
        selectedTimezoneId = originalTimezoneId;

        timezones = CalendarDateUtil.getTimeZones(getApplicationContext());

        displayedTimezones = new ArrayList<TimeZoneInfo>();
        localTimezoneId = TimeZone.getDefault().getID();

        // Counts entries so the log line can report the position of a null one, which is then
        // removed from timezones and never displayed.
        int i = 0;
        for(Iterator<TimeZoneInfo> iter = timezones.iterator(); iter.hasNext(); ) {
            TimeZoneInfo info = iter.next();
            if(info != null && info.getId() != null) {
                // The device zone is inserted at the front, so after the headers go in it sits at
                // position 1.
                if(info.getId().equals(localTimezoneId)) {
                    localTimezone = info;
                    displayedTimezones.add(0, info);
                } else {
                    displayedTimezones.add(info);
                }
            } else {
                System.out.print("第" + i + "条数据为空！！");
                iter.remove();
            }

            i++;
            // Insert the section headers for the local and the other time zones
            if(!iter.hasNext()) {
                TimeZoneInfo localZone = new TimeZoneInfo();
                localZone.setId(getString(R.string.local_timezone));
                localZone.setCountry(getString(R.string.local_timezone));
                TimeZoneInfo otherZone = new TimeZoneInfo();
                otherZone.setCountry(getString(R.string.other_timezone));
                otherZone.setId(getString(R.string.other_timezone));

                displayedTimezones.add(0, localZone);
                displayedTimezones.add(2, otherZone);
            }
        }

        initViews();
    }

    private void initViews() {
        this.setTitle(getString(R.string.event_detail_timezone));
        rightButton = (TextView) findViewById(R.id.right_button);
        navigatorTitle = (TextView) findViewById(R.id.navigator_title);
        navigatorTitle.setText(R.string.select_time_zone);
        rightButton.setText(R.string.dialog_ok);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
        ViewUtils.applyStyle(rightButton);
        leftButton = (ImageView) findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        ViewUtils.applyStyle(leftButton);

        timezoneList = (ListView) findViewById(R.id.timezone_list);
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Screen height feeds the row estimate below, using integer division. E.g. height 1920,
        // header 60 and row 100 give (1920 − 120) / 100 = 18, then 18 − 1 + 2 = 19.
        int screenHeight = wm.getDefaultDisplay().getHeight();
        // Number of rows that fit on screen besides the two headers
        visibleItemCount = (screenHeight - getApplicationContext().getResources().getDimensionPixelSize(R.dimen.timezone_item_header_height) * 2) /
                getApplicationContext().getResources().getDimensionPixelSize(R.dimen.timezone_item_height) - 1 + 2;

        timezoneAdapter = new TimezoneAdapter(displayedTimezones);
        timezoneList.setAdapter(timezoneAdapter);

        timezoneList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Positions 0 and 2 are headers and select nothing.
                if(position == 0 || position == 2) {
                    return ;
                }

                TimeZoneInfo info = displayedTimezones.get(position);
                // Only a different zone redraws the list, enables OK and logs its offset and
                // country.
                if(!selectedTimezoneId.equals(info.getId())) {
                    selectedTimezoneId = info.getId();
                    timezoneAdapter.notifyDataSetChanged();
                    if(!rightButton.isEnabled()) {
                        rightButton.setEnabled(true);
                        rightButton.setTextColor(getResources().getColor(R.color.btn_blue));
                    }

                    Analytics.sendEventWithParam(EventDetailTimezoneListActivity.this,
                            "EVENT-VIEW_EDIT_EVENT-09",
                            "eventTimezone",
                            info.getGmtOffset() + " " + info.getCountry());
                }
            }
        });

        // Finds the current zone's index, skipping headers, and jumps there only when it would be
        // off the first screen; otherwise the list stays at the top.
        for(int i = 0; i < displayedTimezones.size(); i++) {
            if(i == 0 || i == 2) {
                continue;
            }

            if(selectedTimezoneId.equals(displayedTimezones.get(i).getId())) {
                if (i > visibleItemCount) {
                    timezoneList.setSelection(i);
                }

                break;
            }
        }

        // OK starts disabled because the selection still equals the original id.
        rightButton.setEnabled(false);
        rightButton.setTextColor(getResources().getColor(R.color.save_btn_disable));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // With no break, the left button logs its event and then falls through to finish like
            // the back image.
            case R.id.left_button:
                Analytics.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-07");
            case R.id.navigator_back_image:
                finish();
                break;
            case R.id.right_button:
                Analytics.sendEvent(this,
                        "EVENT-VIEW_EDIT_EVENT-08");
                // An unchanged zone finishes without setting a result, so the caller gets the
                // default cancelled result.
                if (!selectedTimezoneId.equals(originalTimezoneId)) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_TIMEZONE_ID", selectedTimezoneId);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Adapter over displayedTimezones, drawing positions 0 and 2 as headers and every other
     * position as a selectable zone row.
     */
    private class TimezoneAdapter extends BaseAdapter {
        private ArrayList<TimeZoneInfo> items;

        public TimezoneAdapter(ArrayList<TimeZoneInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The header positions are fixed at 0 and 2, matching where onCreate inserted the
         * placeholders.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == 0 || position == 2) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Two view types make ListView hand back only a convertView of the same type, so each tag
         * cast below finds the matching holder.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            switch (getItemViewType(position)) {
                case 0:
                    HeaderViewHolder headerViewHolder;
                    if(convertView == null) {
                        itemView = getLayoutInflater().inflate(R.layout.layout_timezone_item_header, parent, false);
                        headerViewHolder = new HeaderViewHolder(itemView);
                    } else {
                        itemView = convertView;
                        headerViewHolder = (HeaderViewHolder) itemView.getTag();
                    }

                    // Header titles come from resources by position rather than from the
                    // placeholder's stored text.
                    if(position == 0) {
                        headerViewHolder.titleView.setText(R.string.local_timezone);
                    } else if(position == 2) {
                        headerViewHolder.titleView.setText(R.string.other_timezone);
                    }

                    // Header views are disabled and not clickable, so they do not react to taps.
                    headerViewHolder.layout.setClickable(false);
                    headerViewHolder.layout.setEnabled(false);
                    headerViewHolder.titleView.setEnabled(false);
                    headerViewHolder.titleView.setClickable(false);
                    break;
                case 1:
                    ItemViewHolder itemViewHolder;
                    if(convertView == null) {
                        itemView = getLayoutInflater().inflate(R.layout.layout_timezone_item, parent, false);
                        itemViewHolder = new ItemViewHolder(itemView);
                    } else {
                        itemView = convertView;
                        itemViewHolder = (ItemViewHolder) itemView.getTag();
                    }

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) itemViewHolder.separatorView.getLayoutParams();
                    // The first zone row and the last row get a full-width separator, while middle
                    // rows are indented; e.g. with 5 items, positions 1 and 4 are full width and
                    // position 3 is indented.
                    if(position != 1 && position != items.size() - 1) {
                        lp.setMargins(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_16_dp), 0, 0, 0);
                    } else {
                        lp.setMargins(0, 0, 0, 0);
                    }
                    itemViewHolder.separatorView.setLayoutParams(lp);

                    TimeZoneInfo item = items.get(position);
                    if(item != null) {
                        itemViewHolder.titleView.setText(item.getCountry());
                        itemViewHolder.subtitleView.setText(item.getGmtOffset());

                        // The check mark and colours follow selectedTimezoneId, so
                        // notifyDataSetChanged after a tap moves the mark.
                        itemViewHolder.setSelectedState(selectedTimezoneId.equals(item.getId()));
                    }
                    break;
                default:
                    break;
            }

            return itemView;
        }

        /**
         * Caches a zone row's child views and colours; the colours are resolved once per holder
         * rather than on each bind.
         */
        private class ItemViewHolder {
            View rootView;
            TextView titleView;
            TextView subtitleView;
            ImageView checkView;
            View separatorView;

            private int normalTextColor = getResources().getColor(R.color.very_black);
            private int hintTextColor = getResources().getColor(R.color.common_hint_text_color);
            private int checkedColor = getResources().getColor(R.color.btn_blue);

            public ItemViewHolder(View itemView) {
                // Storing the holder as the view's tag is what lets getView reuse it from
                // convertView.
                itemView.setTag(this);
                rootView = itemView;
                titleView = (TextView) rootView.findViewById(R.id.timezone_item_title);
                subtitleView = (TextView) rootView.findViewById(R.id.timezone_item_subtitle);
                checkView = (ImageView) rootView.findViewById(R.id.timezone_item_check);
                separatorView = rootView.findViewById(R.id.timezone_item_separator);
            }

            /**
             * Selected rows turn both texts the check colour and show the check icon; unselected
             * rows restore the normal and hint colours and clear the icon.
             */
            public void setSelectedState(boolean selected) {
                if (selected) {
                    titleView.setTextColor(checkedColor);
                    subtitleView.setTextColor(checkedColor);
                    checkView.setImageResource(R.drawable.list_check);
                } else {
                    titleView.setTextColor(normalTextColor);
                    subtitleView.setTextColor(hintTextColor);
                    checkView.setImageDrawable(null);
                }
            }
        }

        /**
         * Caches a header row's title and layout so recycled header views skip the lookups.
         */
        private class HeaderViewHolder {
            View rootView;
            TextView titleView;
            RelativeLayout layout;

            public HeaderViewHolder(View itemView) {
                itemView.setTag(this);
                rootView = itemView;
                titleView = (TextView) rootView.findViewById(R.id.timezone_item_header_title);
                layout = (RelativeLayout) rootView.findViewById(R.id.timezone_item_header_layout);
            }
        }
    }

}
