/*
 * The drawer's settings screen. It shows three setting values, each of which opens its own screen,
 * and binds four switches to boolean app settings. Values are read from the CalendarApplication
 * settings cache and redrawn in onResume, so they are current again on return from a sub-screen.
 * Every switch change is saved through UISettingsManager and then triggers a rules sync plus a
 * config-change broadcast. SettingsQueryHandler fills that cache from a cursor of key/value rows.
 */
package com.velberia.calendar;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.calendar.CalendarApplication;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.service.SyncService;
import com.velberia.util.CommonUtil;

/**
 * The settings screen of the drawer: shows the default reminders, the reminder type and the first
 * day of the week (each opens its own screen) and switches the display settings. Every value is
 * an app setting (CalendarApplication.getSetting), saved through UISettingsManager and synced.
 */
public class DrawerSettingActivity extends StatusBarActivity implements View.OnClickListener {
    private static final int REQUEST_DEFAULT_REMINDER = 1;
    private static final int REQUEST_REMINDER_TYPE = 2;
    private static final int REQUEST_WEEK_START = 3;

    /**
     * SWITCH_KEYS and SWITCH_IDS are parallel arrays: the key at index i belongs to the switch at
     * index i, so they must keep the same length and order.
     */
    private static final String[] SWITCH_KEYS = {"showLunar", "showWeekOfYear", "hideCompletedEvents",
            "hideDeclinedEvents"};
    private static final int[] SWITCH_IDS = {R.id.setting_show_lunar, R.id.setting_show_week_of_year,
            R.id.setting_hide_completed, R.id.setting_hide_declined};

    private TextView reminderText;
    private TextView reminderTypeText;
    private TextView weekStartText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.new_toolbar);
        toolbar.setTitle(R.string.settings_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        reminderText = (TextView) findViewById(R.id.default_reminder_value);
        reminderTypeText = (TextView) findViewById(R.id.reminder_type_value);
        weekStartText = (TextView) findViewById(R.id.week_start_value);
        findViewById(R.id.default_reminder_item).setOnClickListener(this);
        findViewById(R.id.reminder_type_item).setOnClickListener(this);
        findViewById(R.id.week_start_item).setOnClickListener(this);

        for (int i = 0; i < SWITCH_KEYS.length; i++) {
            final String key = SWITCH_KEYS[i];
            SwitchCompat view = (SwitchCompat) findViewById(SWITCH_IDS[i]);
            // The switch is set before its listener is attached, so showing the stored value does
            // not save it again or start a sync. A missing or non-Boolean setting shows as off.
            view.setChecked(Boolean.TRUE.equals(CalendarApplication.getInstance().getSetting(key)));
            view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The boolean is saved as its text, "true" or "false".
                    UISettingsManager.getInstance(getApplicationContext()).saveValue(key, String.valueOf(isChecked));
                    settingsChanged();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showValues();
    }

    private void showValues() {
        CalendarApplication app = CalendarApplication.getInstance();
        // The casts expect these settings to be held as Integers in the cache.
        reminderText.setText(getReminderText((Integer) app.getSetting("remindTimeOfEvent"),
                (Integer) app.getSetting("remindTimeOfAllDayEvent")));
        // A reminderMethod of 1 shows the notification label and any other value shows the alarm
        // label; likewise a weekStart of 1 shows Monday, otherwise Sunday.
        reminderTypeText.setText((Integer) app.getSetting("reminderMethod") == 1
                ? R.string.reminder_type_notification : R.string.reminder_type_alarm);
        weekStartText.setText((Integer) app.getSetting("weekStart") == 1 ? R.string.set_monday : R.string.set_sunday);
    }

    /** The chosen reminders as DefaultReminderActivity words them: "timed,全天all-day". */
    private String getReminderText(int minutes, int allDayMinutes) {
        return getTitle(R.array.remind_not_all_day_titles, R.array.remind_not_all_day_gaps, minutes) + ","
                + getString(R.string.all_day) + getTitle(R.array.remind_all_day_titles, R.array.remind_all_day_gaps,
                allDayMinutes);
    }

    /**
     * Finds minutes in the gaps array and returns the title at the same index. For example, if the
     * gaps were {0, 5, 15} and minutes were 15, the result would be titles[2]; a value not in the
     * array gives an empty string.
     */
    private String getTitle(int titlesId, int gapsId, int minutes) {
        String[] titles = getResources().getStringArray(titlesId);
        int[] gaps = getResources().getIntArray(gapsId);
        for (int i = 0; i < gaps.length; i++) {
            if (gaps[i] == minutes) {
                return titles[i];
            }
        }
        return "";
    }

    private void settingsChanged() {
        // The sync runs first, then a broadcast tells other components that the configuration
        // changed.
        SyncService.startRulesSync(getApplicationContext(), null);
        CommonUtil.sendConfigChangeBroadcast(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.default_reminder_item:
                startActivityForResult(new Intent(this, DefaultReminderActivity.class), REQUEST_DEFAULT_REMINDER);
                break;
            case R.id.reminder_type_item:
                startActivityForResult(new Intent(this, DefaultReminderTypeActivity.class), REQUEST_REMINDER_TYPE);
                break;
            case R.id.week_start_item:
                startActivityForResult(new Intent(this, StartWeekdaySetActivity.class), REQUEST_WEEK_START);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEFAULT_REMINDER && resultCode == RESULT_OK && data != null) {
            // Only the default-reminder screen hands back its text; the other screens' values are
            // shown again by showValues in onResume.
            reminderText.setText(data.getStringExtra(DefaultReminderActivity.EXTRA_REMINDER_TEXT));
        }
        // Sent for every returning request, whatever its result code.
        CommonUtil.sendConfigChangeBroadcast(this);
    }

    /**
     * Reads the settings not yet synced (Settings.changedUri) into the app's settings cache.
     */
    public static class SettingsQueryHandler extends AsyncQueryHandler {

        public SettingsQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor leaves the cache untouched.
            if (cursor == null) {
                return;
            }
            try {
                // The key and value columns are looked up by name once, then every row is put into
                // the cache as a string pair; the finally block closes the cursor even if
                // putSetting throws.
                int keyColumn = cursor.getColumnIndex("key");
                int valueColumn = cursor.getColumnIndex("value");
                while (cursor.moveToNext()) {
                    CalendarApplication.getInstance().putSetting(cursor.getString(keyColumn),
                            cursor.getString(valueColumn));
                }
            } finally {
                cursor.close();
            }
        }
    }
}
