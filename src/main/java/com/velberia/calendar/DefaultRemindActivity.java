/*
 * Settings screen for choosing the default reminder text for timed events and for all-day events.
 * Two list views show string-array options. Each list tracks its checked row through last-clicked
 * image and text fields, and its chosen text through a check string. Initial checks come from
 * saved preferences or, when those are empty, from default resource strings. Leaving by the
 * toolbar arrow or back saves both choices to CalendarPreference, logs a stats event and returns
 * the combined text as the result.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.StringUtil;
import com.velberia.calendar.analytics.CalendarsId;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.statistic.KSOStatistics;
import com.velberia.calendar.widget.swipe.app.SwipeBackActivity;

public class DefaultRemindActivity extends SwipeBackActivity {

    private ListView notAllDayListView;
    private ListView allDayListView;

    private String[] notAllDayArray;
    private String[] allDayArray;

    private MyRemindAdapter notAllDayRemindAdapter;
    private MyRemindAdapter allDayRemindAdapter;

    /**
     * Check mark and label of the currently highlighted timed row, kept so the next click can
     * clear them; null until a row is checked.
     */
    private ImageView notAllDayLastClickView;
    private TextView notAllDayLastClickText;

    private ImageView allDayLastClickView;
    private TextView allDayLastClickText;

    /**
     * Saved texts as read from preferences, possibly empty; the adapter uses them to pick the
     * initial check.
     */
    private String notAllDayDefaultStr;
    private String allDayDefaultStr;
    /**
     * Current selections; they start as the saved text or the default and change on each click.
     */
    private String notAllDayCheckStr;
    private String allDayCheckStr;

    /**
     * Result code sent with the chosen text in saveAndCallBack.
     */
    private final int DEFAULT_REMIND_RESULT_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_remind_layout);
        initView();
        // initView must run first, because initDate sets adapters on the list views it finds.
        initDate();
    }

    private void initView() {
        notAllDayListView = (ListView) findViewById(R.id.not_all_day_list_id);
        allDayListView = (ListView) findViewById(R.id.all_day_list_id);
        initToolBar();
    }

    private void initDate() {
        allDayArray = getResources().getStringArray(R.array.remind_all_day_titles);
        notAllDayArray = getResources().getStringArray(R.array.remind_not_all_day_titles);

        notAllDayDefaultStr = CalendarPreference.get(this).getNotAllDayRemindText();
        allDayDefaultStr = CalendarPreference.get(this).getAllDayRemindText();

        // Example: with nothing saved yet, notAllDayCheckStr becomes the
        // remind_not_all_day_default_text string.
        if (StringUtil.isNotEmpty(notAllDayDefaultStr)) {
            notAllDayCheckStr = notAllDayDefaultStr;
        } else {
            notAllDayCheckStr = getResources().getString(R.string.remind_not_all_day_default_text);
        }

        if (StringUtil.isNotEmpty(allDayDefaultStr)) {
            allDayCheckStr = allDayDefaultStr;
        } else {
            allDayCheckStr = getResources().getString(R.string.event_detail_no_reminder);
        }

        notAllDayRemindAdapter = new MyRemindAdapter(notAllDayArray, false);
        notAllDayListView.setAdapter(notAllDayRemindAdapter);

        allDayRemindAdapter = new MyRemindAdapter(allDayArray, true);
        allDayListView.setAdapter(allDayRemindAdapter);

        // Listeners are added after the adapters exist; the adapters fill the last-clicked fields
        // as rows are built.
        addListeners();

    }

    private void addListeners() {
        notAllDayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the previous mark and color before marking the clicked row; both fields
                // are null until some row has been checked.
                if (notAllDayLastClickView != null && notAllDayLastClickText != null) {
                    notAllDayLastClickView.setVisibility(View.GONE);
                    notAllDayLastClickText.setTextColor(getResources().getColor(R.color.title_color_normal));
                }

                ImageView checkView = (ImageView) view.findViewById(R.id.check);
                checkView.setVisibility(View.VISIBLE);
                notAllDayLastClickView = checkView;

                TextView textView = (TextView) view.findViewById(R.id.tag);
                textView.setTextColor(getResources().getColor(R.color.color_remind_checked_text_color));
                // The selection is the row's displayed text, trimmed, not its position.
                notAllDayCheckStr = textView.getText().toString().trim();
                notAllDayLastClickText = textView;
            }
        });

        allDayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (allDayLastClickView != null && allDayLastClickText != null) {
                    allDayLastClickView.setVisibility(View.GONE);
                    allDayLastClickText.setTextColor(getResources().getColor(R.color.title_color_normal));
                }

                ImageView checkView = (ImageView) view.findViewById(R.id.check);
                checkView.setVisibility(View.VISIBLE);
                allDayLastClickView = checkView;

                TextView textView = (TextView) view.findViewById(R.id.tag);
                textView.setTextColor(getResources().getColor(R.color.color_remind_checked_text_color));
                allDayCheckStr = textView.getText().toString().trim();
                allDayLastClickText = textView;
            }
        });
    }

    private void initToolBar() {
        final Toolbar toolBar = (Toolbar) findViewById(R.id.new_toolbar);
        toolBar.setTitle(R.string.default_remind_text);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes before finish, so setResult is in place when the activity closes.
                saveAndCallBack();
                finish();
            }
        });
    }

    private void saveAndCallBack() {
        CalendarPreference.get(this).setAllDayRemindText(allDayCheckStr);
        CalendarPreference.get(this).setNotAllDayRemindText(notAllDayCheckStr);
        Intent resultData = new Intent();
        String defaultRemind;
        // Preferences were already written above, so only the returned text gets this prefix; when
        // all-day is set to no reminder, the all-day label is put in front, and the prefixed value
        // also stays in allDayCheckStr.
        if (allDayCheckStr.equals(getResources().getString(R.string.event_detail_no_reminder))) {
            allDayCheckStr = StringUtil.concat(new String[]{getResources().getString(R.string.mode_selected_all_day), allDayCheckStr});
        }
        // Example: timed choice A and all-day choice B give "A,B".
        defaultRemind = StringUtil.concat(new String[]{notAllDayCheckStr, ",", allDayCheckStr});

        CalendarsId.CALENDAR_DRAW_SETTING.DEFAULT_REMIND_CONTENT = defaultRemind;
        KSOStatistics.onEvent(this, CalendarsId.CALENDAR_DRAW_SETTING.CLICK_DEFAULT_REMIND_CONTENT);

        // Callers read the combined text under the default_remind_text_key extra.
        resultData.putExtra("default_remind_text_key", defaultRemind);
        setResult(DEFAULT_REMIND_RESULT_CODE, resultData);
    }

    @Override
    public void onBackPressed() {
        // Saves before super, so the result is set before the activity finishes.
        saveAndCallBack();
        super.onBackPressed();
    }

    /**
     * Adapter that keeps one inflated row per position in a SparseArray and never uses
     * convertView, so a row's check state, set once when the row is built, survives scrolling.
     */
    private class MyRemindAdapter extends BaseAdapter {

        private String[] mDates;
        private boolean mIsAllDay;
        /**
         * Position-to-row cache; getItem returns the cached row, or null if that position has not
         * been built yet.
         */
        private SparseArray<View> mSparseArray = new SparseArray<>();

        public MyRemindAdapter(String[] dates, boolean isAllDay) {
            mDates = dates;
            mIsAllDay = isAllDay;
        }

        @Override
        public int getCount() {
            return mDates.length;
        }

        @Override
        public Object getItem(int position) {
            return mSparseArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String tagStr = mDates[position];
            View view;
            ViewHolder viewHolder;
            // The first request for a position inflates and marks the row; later requests return
            // the same view, so initCheckState runs once per row.
            if (mSparseArray.get(position) == null) {
                view = getLayoutInflater().inflate(R.layout.layout_checkable_event_detail_item, parent, false);
                viewHolder = new ViewHolder(view, tagStr);
                view.setTag(viewHolder);
                mSparseArray.put(position, view);
            } else {
                view = mSparseArray.get(position);
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.tagTextView.setText(tagStr);

            return view;
        }

        class ViewHolder {
            TextView tagTextView;
            ImageView checkImageView;
            View separatorView;

            public ViewHolder(View convertView, String tagStr) {
                tagTextView = (TextView) convertView.findViewById(R.id.tag);
                checkImageView = (ImageView) convertView.findViewById(R.id.check);
                separatorView = convertView.findViewById(R.id.separator);
                // Separators and check marks start hidden; initCheckState then shows the mark on
                // the matching row.
                separatorView.setVisibility(View.GONE);
                checkImageView.setVisibility(View.GONE);
                initCheckState(this, tagStr);
            }
        }

        /**
         * Marks the row whose text equals the saved value, or the default when nothing was saved,
         * and records it as the last-clicked row so a later click clears it. Example: with nothing
         * saved for all-day, the row reading the event_detail_no_reminder text is checked.
         */
        private void initCheckState(ViewHolder viewHolder, String tagStr) {
            if (mIsAllDay) {
                if (StringUtil.isNotEmpty(allDayDefaultStr)) {
                    if (tagStr.equals(allDayDefaultStr)) {
                        viewHolder.checkImageView.setVisibility(View.VISIBLE);
                        allDayLastClickView = viewHolder.checkImageView;
                        allDayLastClickText = viewHolder.tagTextView;
                        viewHolder.tagTextView.setTextColor(getResources().getColor(R.color.color_remind_checked_text_color));
                    }
                } else {
                    if (tagStr.equals(getResources().getString(R.string.event_detail_no_reminder))) {
                        viewHolder.checkImageView.setVisibility(View.VISIBLE);
                        allDayLastClickView = viewHolder.checkImageView;
                        allDayLastClickText = viewHolder.tagTextView;
                        viewHolder.tagTextView.setTextColor(getResources().getColor(R.color.color_remind_checked_text_color));
                    }
                }
            } else {
                if (StringUtil.isNotEmpty(notAllDayDefaultStr)) {
                    if (tagStr.equals(notAllDayDefaultStr)) {
                        viewHolder.checkImageView.setVisibility(View.VISIBLE);
                        notAllDayLastClickView = viewHolder.checkImageView;
                        notAllDayLastClickText = viewHolder.tagTextView;
                        viewHolder.tagTextView.setTextColor(getResources().getColor(R.color.color_remind_checked_text_color));
                    }
                } else {
                    if (tagStr.equals(getResources().getString(R.string.remind_not_all_day_default_text))) {
                        viewHolder.checkImageView.setVisibility(View.VISIBLE);
                        notAllDayLastClickView = viewHolder.checkImageView;
                        notAllDayLastClickText = viewHolder.tagTextView;
                        viewHolder.tagTextView.setTextColor(getResources().getColor(R.color.color_remind_checked_text_color));
                    }
                }

            }
        }
    }
}
