/*
 * Shows two mutually exclusive reminder types, notification and alarm, with one preselected from
 * the stored reminderMethod setting. Each click moves the check and logs the clicked row's tag
 * text to analytics. On back, saveReminderMethod derives the method code from the alarm row,
 * stores it and starts a rules sync only if it changed, and always sets result code 3 before the
 * screen closes.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.calendar.CalendarApplication;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.widget.SimpleCheckableEventDetailItem;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;

import java.util.ArrayList;

public class DefaultReminderTypeActivity extends SwipeBaseActivity {
    private ArrayList<SimpleCheckableEventDetailItem> typeItems = new ArrayList<>();
    private SimpleCheckableEventDetailItem notificationItem;
    private SimpleCheckableEventDetailItem alarmItem;
    private View.OnClickListener typeClickListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_reminder_type);
        typeItems.clear();
        // The listener is created before initViews runs, because initViews attaches it to both
        // rows; only the clicked row is checked and reported, the other is unchecked.
        typeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SimpleCheckableEventDetailItem item : typeItems) {
                    if (v == item) {
                        item.setChecked(true);
                        String typeDesc = item.getTagText();
                        AnalyticsSender.sendEventWithParam(DefaultReminderTypeActivity.this,
                                CalendarEvents.CalendarDrawSettingEvents.drawSettingEvent12, "default_reminder_type", typeDesc);
                    } else {
                        item.setChecked(false);
                    }
                }
            }
        };
        setupToolbar();
        initViews();
    }

    private void initViews() {
        notificationItem = (SimpleCheckableEventDetailItem) findViewById(R.id.default_reminder_type_notification);
        alarmItem = (SimpleCheckableEventDetailItem) findViewById(R.id.default_reminder_type_alarm);
        typeItems.add(notificationItem);
        typeItems.add(alarmItem);
        notificationItem.setOnClickListener(typeClickListener);
        alarmItem.setOnClickListener(typeClickListener);
        // Both rows are cleared first so exactly one ends up checked: a stored value of 1 checks
        // the notification row, and any other value checks the alarm row.
        for (SimpleCheckableEventDetailItem item : typeItems) {
            item.setChecked(false);
        }
        int reminderMethod = (int)CalendarApplication.getInstance().getSetting("reminderMethod");
        if (reminderMethod == 1) {
          notificationItem.setChecked(true);
        } else {
            alarmItem.setChecked(true);
        }

    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.new_toolbar);
        toolbar.setTitle(R.string.default_reminder_type);
        setupActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void saveReminderMethod() {
        int value;
        // The code follows the alarm row alone, so if neither row were checked the value would
        // still be 1.
        if (!alarmItem.isChecked()) {
            value = 1; // 1为通知类, 4为闹铃
        } else {
            value = 4;
        }
        // The value is saved as a decimal string, and the rules sync runs only when it differs
        // from the stored setting.
        if ((int)CalendarApplication.getInstance().getSetting("reminderMethod") != value) {
            UISettingsManager.getInstance(getApplicationContext()).saveValue("reminderMethod", String.valueOf(value));
            SyncService.startRulesSync(getApplicationContext(), null);
        }
        Intent intent = new Intent();
        setResult(3, intent);
    }

    /**
     * Saving runs before super.onBackPressed so the result is set before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        saveReminderMethod();
        super.onBackPressed();
    }
}
