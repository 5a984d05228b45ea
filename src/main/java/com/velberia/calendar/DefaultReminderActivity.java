/*
 * Lets the user pick one default reminder offset for timed events and one for all-day events, each
 * from a radio-style list built from parallel title and gap resource arrays. onCreate reads the
 * stored gaps, checks the matching rows and records their indices. The click listeners then move
 * the check and update the index. On back, saveReminderTimes writes any changed gap, returns the
 * chosen titles as the activity result and logs an analytics event, and a changed gap starts a
 * rules sync before the screen closes.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.android.calendar.CalendarApplication;
import com.google.android.collect.Lists;
import com.google.gson.Gson;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.widget.SimpleCheckableEventDetailItem;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;

import java.util.ArrayList;

public class DefaultReminderActivity extends SwipeBaseActivity {
    /** The result's extra: the chosen reminders as text, e.g. "提前10分钟,全天当天9点". */
    public static final String EXTRA_REMINDER_TEXT = "default_reminder_text";
    /**
     * Rows are kept in resource order, so a row's position is also its index into the title and
     * gap arrays; the click listeners rely on this to turn a clicked view into a selected index.
     */
    private ArrayList<SimpleCheckableEventDetailItem> notAllDayItems = new ArrayList<>();
    private ArrayList<SimpleCheckableEventDetailItem> allDayItems = new ArrayList<>();
    /**
     * Fallback used when no row matches the stored all-day setting: no row is shown checked, yet
     * saving still reads the all-day gap at index 3 (and the timed gap at index 0 for the field
     * below).
     */
    private int allDaySelectedIndex = 3;
    private int notAllDaySelectedIndex = 0;
    private final int base = 0;
    private View.OnClickListener notAllDayClickListener;
    private View.OnClickListener allDayClickListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_reminder);
        setupToolbar();
        LinearLayout notAllDayContainer = (LinearLayout) findViewById(R.id.default_not_all_day_container);
        LinearLayout allDayContainer = (LinearLayout) findViewById(R.id.default_all_day_container);
        String[] notAllDayTitles = getResources().getStringArray(R.array.remind_not_all_day_titles);
        int[] notAllDayGaps = getResources().getIntArray(R.array.remind_not_all_day_gaps);
        String[] allDayTitles = getResources().getStringArray(R.array.remind_all_day_titles);
        int[] allDayGaps = getResources().getIntArray(R.array.remind_all_day_gaps);

        notAllDayItems.clear();
        allDayItems.clear();
        // Radio behaviour: every row is scanned, only the one that is the clicked view (compared
        // by identity) is checked and its position recorded, and all others are unchecked, so
        // exactly one row stays checked after any click.
        notAllDayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < notAllDayItems.size(); i++) {
                    SimpleCheckableEventDetailItem item = notAllDayItems.get(i);
                    if (item == v) {
                        item.setChecked(true);
                        notAllDaySelectedIndex = i;
                    } else {
                        item.setChecked(false);
                    }
                }
            }
        };
        allDayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < allDayItems.size(); i++) {
                    SimpleCheckableEventDetailItem item = allDayItems.get(i);
                    if (item == v) {
                        item.setChecked(true);
                        allDaySelectedIndex = i;
                    } else {
                        item.setChecked(false);
                    }
                }
            }
        };

        // The row whose gap equals the stored value starts checked; for example, a stored value
        // equal to notAllDayGaps[2] checks row 2 and sets notAllDaySelectedIndex to 2. The loop
        // runs over the titles array, so the gaps array must be at least as long.
        int notAllDayCurSelected = (int)CalendarApplication.getInstance().getSetting("remindTimeOfEvent");
        for (int i = 0; i < notAllDayTitles.length; i++) {
            SimpleCheckableEventDetailItem item = new SimpleCheckableEventDetailItem(this);
            item.setShowSeparator(false);
            item.setTagText(notAllDayTitles[i]);
            item.setOnClickListener(notAllDayClickListener);
            if (notAllDayCurSelected == notAllDayGaps[i]) {
                item.setChecked(true);
                notAllDaySelectedIndex = i;
            } else {
                item.setChecked(false);
            }
            notAllDayItems.add(item);
            notAllDayContainer.addView(item);
        }

        int allDayCurSelected = (int)CalendarApplication.getInstance().getSetting("remindTimeOfAllDayEvent");
        for (int i = 0; i < allDayTitles.length; i++) {
            SimpleCheckableEventDetailItem item = new SimpleCheckableEventDetailItem(this);
            item.setShowSeparator(false);
            item.setTagText(allDayTitles[i]);
            item.setOnClickListener(allDayClickListener);
            // Same matching for all-day events; if two rows share the stored gap, both appear
            // checked but the later one holds the index.
            if (allDayCurSelected == allDayGaps[i]) {
                item.setChecked(true);
                allDaySelectedIndex = i;
            } else {
                item.setChecked(false);
            }
            allDayItems.add(item);
            allDayContainer.addView(item);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.new_toolbar);
        toolbar.setTitle(R.string.default_remind_text);
        setupActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Saving comes before super.onBackPressed because setResult must run before the activity
     * finishes for the caller to receive the text; the sync starts only when a stored gap changed.
     */
    @Override
    public void onBackPressed() {
        if(saveReminderTimes()) {
            SyncService.startRulesSync(getApplicationContext(), null);
        }
        super.onBackPressed();
    }

    /** 保存提醒时间
     * @return, true, 有变化，需要重新刷rules; false, 没有变化，不需要刷新
     */
    private boolean saveReminderTimes() {
        String[] notAllDayTitles = getResources().getStringArray(R.array.remind_not_all_day_titles);
        int[] notAllDayGaps = getResources().getIntArray(R.array.remind_not_all_day_gaps);
        String[] allDayTitles = getResources().getStringArray(R.array.remind_all_day_titles);
        int[] allDayGaps = getResources().getIntArray(R.array.remind_all_day_gaps);

        // Each setting is rewritten only when the selected gap differs from the stored one, and it
        // is stored as a one-element JSON list, so a selected gap of 15 is saved as "[15]".
        boolean needRefreshRules = false;
        int curReminderGap = (int)CalendarApplication.getInstance().getSetting("remindTimeOfEvent");
        if (curReminderGap != notAllDayGaps[notAllDaySelectedIndex]) {
            ArrayList<Integer> reminderTimeTmp = Lists.newArrayList(notAllDayGaps[notAllDaySelectedIndex]);
            UISettingsManager.getInstance(getApplicationContext()).saveValue("remindTimeOfEvent", new Gson().toJson(reminderTimeTmp));
            needRefreshRules = true;
        }
        int curReminderAllDayGap = (int)CalendarApplication.getInstance().getSetting("remindTimeOfAllDayEvent");
        if (curReminderAllDayGap != allDayGaps[allDaySelectedIndex]) {
            ArrayList<Integer> reminderTimeTmp = Lists.newArrayList(allDayGaps[allDaySelectedIndex]);
            UISettingsManager.getInstance(getApplicationContext()).saveValue("remindTimeOfAllDayEvent", new Gson().toJson(reminderTimeTmp));
            needRefreshRules = true;
        }
        // The result text is built on every exit, changed or not: the timed title, a comma, the
        // all-day label, then the all-day title.
        String legacySettingOfNotAllday = notAllDayTitles[notAllDaySelectedIndex];
        String legacySettingOfAllday = allDayTitles[allDaySelectedIndex];
        Intent intent = new Intent();
        StringBuilder result = new StringBuilder();
        result.append(legacySettingOfNotAllday).append(",").append(getResources().getString(R.string.all_day))
                .append(legacySettingOfAllday);
        intent.putExtra(EXTRA_REMINDER_TEXT, result.toString());
        setResult(RESULT_OK, intent);

        // The analytics parameter joins both selected gaps, e.g. gaps 15 and 540 give
        // "15,allDay:540".
        String param = notAllDayGaps[notAllDaySelectedIndex] + ",allDay:" + allDayGaps[allDaySelectedIndex];
        AnalyticsSender.sendEventWithParam(DefaultReminderActivity.this,
                CalendarEvents.CalendarDrawSettingEvents.drawSettingEvent10, "default_reminder_time", param);

        return needRefreshRules;
    }
}
