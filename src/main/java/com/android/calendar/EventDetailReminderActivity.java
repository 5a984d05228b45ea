/*
 * Lets the user choose up to maxReminders reminders for an event and hands the chosen list back to
 * the caller. onCreate reads the event id, times and any passed-in ReminderItem list from the
 * intent. initViews then builds one checkable row per preset title, plus a row for each passed-in
 * reminder that matches no preset. Row clicks add and remove a row in selectedItems together with
 * its ReminderItem in selectedReminders, and a separate "no reminder" row clears both lists.
 * Custom reminders arrive from CustomReminderDialog through onReminderSet, and the OK button fills
 * unit and interval via parseReminderDurations before returning the list under "remind_time_list".
 */
package com.android.calendar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.dialogs.CustomReminderDialog;
import com.android.calendar.dialogs.ReminderListener;
import com.android.calendar.reminder.ReminderItem;
import com.velberia.analytics.Analytics;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.SimpleCheckableEventDetailItem;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;
import com.velberia.util.AppUtils;
import com.velberia.util.ViewUtils;

import java.util.ArrayList;

/**
 * Implements ReminderListener so that CustomReminderDialog can deliver a user-built reminder to
 * onReminderSet.
 */
public class EventDetailReminderActivity extends SwipeBaseActivity implements ReminderListener {

    private long eventLocalId;
    private boolean isAllDayEvent;
    private SimpleCheckableEventDetailItem noReminderItem;
    private LinearLayout reminderContainer;
    private OnClickListener itemClickListener;
    private TextView customReminderView;
    private TextView rightButton;
    private long startTime = 0;
    private long endTime = 0;

    /**
     * Cap checked by every path that selects a row: the preset listener, the custom-row listener,
     * the custom button and onReminderSet.
     */
    private int maxReminders = 5;
    /**
     * Rows currently checked; kept alongside selectedReminders by adding and removing the row and
     * its ReminderItem in the same step.
     */
    private ArrayList<SimpleCheckableEventDetailItem> selectedItems = new ArrayList<SimpleCheckableEventDetailItem>();
    /**
     * Every preset and custom row, but not the "no reminder" row; used for click analytics and for
     * matching an existing row in onReminderSet.
     */
    private ArrayList<SimpleCheckableEventDetailItem> itemViews = new ArrayList<SimpleCheckableEventDetailItem>();
    /**
     * Every ReminderItem known to the screen (passed-in, presets and custom), deduplicated with
     * contains; row clicks resolve a row's tag text back to its ReminderItem here.
     */
    private ArrayList<ReminderItem> reminderOptions = new ArrayList<ReminderItem>();
    private ArrayList<ReminderItem> selectedReminders = new ArrayList<ReminderItem>();
    /**
     * Preset titles for the current event kind; onReminderSet also uses titles[0] as the key for a
     * non-all-day method 0 reminder.
     */
    String[] titles = null;
    private OnClickListener customItemClickListener;
    /**
     * Overwritten in onCreate from the app setting; stored as each preset's amount and compared
     * with a custom reminder's interval in onReminderSet.
     */
    private int reminderMethod = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail_reminder);
        // The stored setting must be an Integer for this cast and unboxing to succeed.
        reminderMethod = (Integer) CalendarApplication.getInstance().getSetting("reminderMethod");
        selectedItems.clear();
        reminderOptions.clear();
        selectedReminders.clear();
        itemViews.clear();
        Intent intent = getIntent();
        if (intent != null) {
            eventLocalId = intent.getLongExtra("event_local_id", -1);
            startTime = intent.getLongExtra("start_time", 0);
            endTime = intent.getLongExtra("EXTRA_END_TIME", 0);
            // Replaces the field with the caller's list, or null when the extra is absent; this
            // same list is edited in place and returned on OK.
            selectedReminders = intent.getParcelableArrayListExtra("remind_time_list");

            if(selectedReminders != null) {
                // Seeding reminderOptions with the passed objects lets clicks on their rows
                // resolve back to those exact instances.
                reminderOptions.addAll(selectedReminders);
            } else {
                selectedReminders = new ArrayList<ReminderItem>();
            }
        }
        // Runs after the extras are read so that preset rows can be pre-checked against
        // selectedReminders.
        initViews();
    }

    private void setNavigatorTitle(String title) {
        TextView navigatorTitle = (TextView) findViewById(R.id.navigator_title);
        navigatorTitle.setText(title);
    }

    private void initViews() {
        setNavigatorTitle(getString(R.string.event_detail_reminder));

        ImageView leftButton = (ImageView) findViewById(R.id.left_button);
        ImageView navigatorBack = (ImageView) findViewById(R.id.navigator_back_image);
        ViewUtils.setVisibility(leftButton, View.GONE);
        ViewUtils.setVisibility(navigatorBack, View.VISIBLE);

        customReminderView = (TextView) findViewById(R.id.custom_reminder);
        rightButton = (TextView) findViewById(R.id.right_button);
        rightButton.setText(R.string.dialog_ok);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (eventLocalId > 0) {
                    AnalyticsSender.sendEvent(EventDetailReminderActivity.this, "EVENT-VIEW_EDIT_EVENT-13");
                } else {
                    AnalyticsSender.sendEvent(EventDetailReminderActivity.this, "EVENT-NEW_EVENT-13");
                }

                // Collects the tag text of each checked row, each followed by a comma, e.g. "A,B,"
                // for two rows, as the analytics parameter.
                StringBuilder sb = new StringBuilder();
                sb.append("");
                for (SimpleCheckableEventDetailItem item : selectedItems) {
                    if (item.isChecked()) {
                        sb.append(item.getTagText() + ",");
                    }
                }

                if (eventLocalId > 0) {
                    Analytics.sendEventWithParam(EventDetailReminderActivity.this, "EVENT-VIEW_EDIT_EVENT-12",
                            "REMIND_TYPE", sb.toString());
                } else {
                    Analytics.sendEventWithParam(EventDetailReminderActivity.this, "EVENT-NEW_EVENT-12", "REMIND_TYPE",
                            sb.toString());
                }

                // Keys must be parsed before returning, since the caller receives unit and
                // interval only as set here.
                parseReminderDurations();
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("remind_time_list", selectedReminders);
                // The result is set only on this path; leaving the screen any other way returns no
                // list.
                setResult(RESULT_OK, intent);

                finish();
            }
        });
        ViewUtils.applyStyle(rightButton);

        itemClickListener = new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // One listener serves both the "no reminder" row and every preset row; identity
                // with v decides which branch runs.
                boolean nochecked = noReminderItem == v;
                noReminderItem.setChecked(nochecked);
                if (!nochecked) {
                    SimpleCheckableEventDetailItem item = (SimpleCheckableEventDetailItem) v;

                    // At the cap, tapping an unchecked row only shows a toast and leaves it
                    // unchecked, while tapping a checked row unchecks it; below the cap the row
                    // simply toggles.
                    if (selectedItems.size() >= maxReminders) {
                        if (!item.isChecked()) {
                            AppUtils.showToast(EventDetailReminderActivity.this, R.string.max_reminders);
                        } else {
                            item.setChecked(false);
                        }
                    } else {
                        item.setChecked(!item.isChecked());
                    }

                    // Looks up the ReminderItem whose key equals the row's tag text; if none
                    // matches, a fresh empty ReminderItem is used instead.
                    ReminderItem result = new ReminderItem();
                    for (ReminderItem reminderItem : reminderOptions) {
                        if (reminderItem.getKey().equals(item.getTagText())) {
                            result = reminderItem;
                            break;
                        }
                    }

                    // Row and reminder are added or removed together, so that the OK handler and
                    // the cap see the same selection.
                    if (item.isChecked()) {
                        selectedItems.add(item);
                        selectedReminders.add(result);
                    } else {
                        selectedItems.remove(item);
                        selectedReminders.remove(result);
                    }

                    // The "no reminder" row is re-derived from the selection after every toggle,
                    // so unchecking the last row checks it again.
                    if(selectedItems.size() == 0) {
                        noReminderItem.setChecked(true);
                    } else {
                        noReminderItem.setChecked(false);
                    }
                } else {
                    // Choosing "no reminder" unchecks every selected row and empties both
                    // selection lists.
                    noReminderItem.setChecked(true);
                    if (selectedItems.size() > 0) {
                        for (SimpleCheckableEventDetailItem item : selectedItems) {
                            item.setChecked(false);
                        }
                    }

                    selectedItems.clear();
                    selectedReminders.clear();
                }

                // Only rows in itemViews are matched, so a click on the "no reminder" row sends no
                // event here.
                for (SimpleCheckableEventDetailItem item : itemViews) {
                    if (item == v) {
                        Analytics.sendEventWithParam(EventDetailReminderActivity.this, "EVENT-VIEW_EDIT_EVENT-11",
                                "REMIND_TYPE", item.getTagText() + "");
                    }
                }

                // Any click enables OK; nothing disables it again later.
                updateSaveButton();
            }
        };
        noReminderItem = (SimpleCheckableEventDetailItem) findViewById(R.id.detail_remind_no);
        noReminderItem.setOnClickListener(itemClickListener);
        reminderContainer = (LinearLayout) findViewById(R.id.detail_remind_container);
        // Defaults to true when the extra is absent, which selects the all-day titles.
        isAllDayEvent = getIntent().getBooleanExtra("EXTRA_IS_FOR_ALL_DAY_EVENT", true);


        if (isAllDayEvent) {
            titles = getResources().getStringArray(R.array.detail_remind_allday_titles);
        } else {
            titles = getResources().getStringArray(R.array.detail_remind_nonallday_titles);
        }
        // With no passed-in reminders the screen opens with "no reminder" checked.
        if (selectedReminders.size() == 0) {
            noReminderItem.setChecked(true);
        } else {
            noReminderItem.setChecked(false);
        }
        ArrayList<ReminderItem> defaultReminders = new ArrayList<ReminderItem>();
        for (int i = 0; i < titles.length; i++) {
            SimpleCheckableEventDetailItem item = new SimpleCheckableEventDetailItem(this);
            item.setTagText(titles[i]);
            ReminderItem reminderItem = new ReminderItem();
            reminderItem.setKey(titles[i]);
            reminderItem.setAmount(reminderMethod);
            // All-day presets get extra 9 for the first title and 17 for the rest, with flags 0;
            // non-all-day presets leave extra and flags at their defaults.
            if (isAllDayEvent) {
                if (i == 0) {
                    reminderItem.setExtra(9);
                    reminderItem.setFlags(0);
                } else {
                    reminderItem.setExtra(17);
                    reminderItem.setFlags(0);
                }
            }

            if (selectedReminders != null && selectedReminders.size() > 0) {
                // Pre-checks a preset when an equal ReminderItem (by ReminderItem's equals) was
                // passed in.
                if (selectedReminders.contains(reminderItem)) {
                    item.setChecked(true);
                    selectedItems.add(item);
                } else {
                    item.setChecked(false);
                }
            }

            item.setOnClickListener(itemClickListener);
            item.setShowSeparator(false);
            reminderContainer.addView(item);
            itemViews.add(item);

            // Avoids a duplicate when the preset already came in through the intent.
            if (!reminderOptions.contains(reminderItem)) {
                reminderOptions.add(reminderItem);
            }
            // Tracks every preset, so the loop below can tell which passed-in reminders still need
            // a row.
            defaultReminders.add(reminderItem);
        }
        // Reminders passed in that are not among the default titles get their own items
        if (selectedReminders != null && selectedReminders.size() > 0) {
            // These rows share itemClickListener, and clicks on them resolve through
            // reminderOptions, which already holds these items from onCreate.
            for (ReminderItem reminderItem : selectedReminders) {
                if(!defaultReminders.contains(reminderItem)) {
                    SimpleCheckableEventDetailItem item = new SimpleCheckableEventDetailItem(this);
                    item.setTagText(reminderItem.getKey());

                    item.setShowSeparator(false);
                    reminderContainer.addView(item);
                    item.setChecked(true);
                    itemViews.add(item);
                    item.setOnClickListener(itemClickListener);
                    selectedItems.add(item);
                }
            }
        }

        // OK starts disabled and grey, and stays that way until updateSaveButton runs after the
        // first change.
        rightButton.setEnabled(false);
        rightButton.setTextColor(getResources().getColor(R.color.save_btn_disable));
        customReminderView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Checks the cap before opening the dialog, so a custom reminder cannot be started
                // once maxReminders rows are checked.
                if (selectedItems.size() < maxReminders) {
                    showCustomReminderDialog();
                } else {
                    AppUtils.showToast(EventDetailReminderActivity.this, R.string.max_reminders);
                }

            }
        });

    }

    // Derives unit and interval of each selected reminder from its display text
    private void parseReminderDurations() {
        if (selectedReminders != null && selectedReminders.size() > 0) {
            for (ReminderItem reminderItem : selectedReminders) {
                String key = reminderItem.getKey();
                if(!TextUtils.isEmpty(key)) {
                    String matchKey = "";
                    // Order matters: "当天" contains "天", so it must be tested before the "天"
                    // branch. The first two cases set unit 0 directly and parse no number.
                    if(key.contains("当天")) {
                        reminderItem.setUnit(0);
                        reminderItem.setInterval(3);
                    } else if(key.contains("开始时")) {
                        reminderItem.setUnit(0);
                        reminderItem.setInterval(1);
                    } else if(key.contains("分钟")) {
                        matchKey = "分钟";
                        reminderItem.setInterval(1);
                    } else if(key.contains("小时")) {
                        matchKey = "小时";
                        reminderItem.setInterval(2);
                    } else if(key.contains("天")) {
                        matchKey = "天";
                        reminderItem.setInterval(3);
                    } else if(key.contains("周")) {
                        matchKey = "周";
                        reminderItem.setInterval(4);
                    }

                    // Takes the text before the matched keyword as the unit; e.g. "2小时" gives
                    // indexOf 1, substring "2", unit 2, interval 2.
                    if(!TextUtils.isEmpty(matchKey)) {
                        int value = key.indexOf(matchKey);
                        // A keyword at index 0 leaves no number in front of it, so unit keeps its
                        // prior value.
                        if(value > 0) {
                            try {
                                reminderItem.setUnit(Integer.valueOf(key.substring(0, value)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    private void showCustomReminderDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CustomReminderDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The dialog receives the all-day flag and start time, and this activity as its listener,
        // so that its result comes back through onReminderSet.
        CustomReminderDialog dialog = new CustomReminderDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_IS_FOR_ALL_DAY_EVENT", isAllDayEvent);
        bundle.putLong("start_time", startTime);
        dialog.setArguments(bundle);
        dialog.setReminderListener(this);
        dialog.show(fragmentManager, "CustomReminderDialog");
    }

    /**
     * Enables OK and switches it to the active colour; called after any change to the selection.
     */
    private void updateSaveButton() {
        rightButton.setEnabled(true);
        rightButton.setTextColor(getResources().getColor(R.color.btn_blue));
    }

    @Override
    protected void onDestroy() {
        // Empties the lists that held rows and reminders once the activity is gone.
        super.onDestroy();
        if (selectedItems != null) {
            selectedItems.clear();
        }
        if (reminderOptions != null) {
            reminderOptions.clear();
        }
        if (itemViews != null) {
            itemViews.clear();
        }
        if(selectedReminders != null) {
            selectedReminders.clear();
        }
    }

    /**
     * Receives a reminder built in CustomReminderDialog. It either adds a new checked row or
     * checks a matching existing row; the minutes and afterAllDay arguments are not read here.
     */
    @Override
    public void onReminderSet(
            final int method,
            final int minutes,
            final int beforeAllDayMinutes,
            final int afterAllDayDays,
            final String afterRemindString,
            final int afterMinutes,
            final boolean afterAllDay) {
        // A reminder is about to be added, so "no reminder" is unchecked up front.
        if (noReminderItem != null && noReminderItem.isChecked()) {
            noReminderItem.setChecked(false);
        }

        final ReminderItem reminderItem = new ReminderItem();

        // Method 0 gets a generated key: for all-day events, the formatted string with both
        // numbers padded to two digits; otherwise the first preset title. Any other method uses
        // the dialog's own text.
        if(method == 0) {
            if (isAllDayEvent) {
                reminderItem.setKey(String.format(getResources().getString(R.string.allday_reminder_0_str), ReminderItem.padTwoDigits(beforeAllDayMinutes), ReminderItem.padTwoDigits(afterAllDayDays)));
            } else {
                reminderItem.setKey(titles[0]);
            }
        } else {
            reminderItem.setKey(afterRemindString);
        }

        // Maps the dialog values onto the item: amount from afterMinutes, extra from
        // beforeAllDayMinutes, flags from afterAllDayDays and interval from method; equality
        // against reminderOptions is judged on this filled item.
        reminderItem.setAmount(afterMinutes);
        reminderItem.setExtra(beforeAllDayMinutes);
        reminderItem.setFlags(afterAllDayDays);
        reminderItem.setInterval(method);

        if (reminderOptions != null && !reminderOptions.contains(reminderItem)) {
            reminderOptions.add(reminderItem);
            SimpleCheckableEventDetailItem item = new SimpleCheckableEventDetailItem(this);
            item.setTagText(reminderItem.getKey());
            item.setShowSeparator(false);
            reminderContainer.addView(item);
            itemViews.add(item);
            // Below the cap the new row starts checked and selected; at the cap it is still
            // appended, but unchecked and with a toast.
            if(selectedItems.size() < maxReminders) {
                item.setChecked(true);
                selectedItems.add(item);
                selectedReminders.add(reminderItem);
            } else {
                item.setChecked(false);
                AppUtils.showToast(this, R.string.max_reminders);
            }
            // Each custom row gets its own listener that captures its reminderItem; the field only
            // ever holds the most recent one.
            customItemClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SimpleCheckableEventDetailItem item = (SimpleCheckableEventDetailItem) v;
                    if (item.isChecked()) {
                        selectedItems.remove(item);
                        selectedReminders.remove(reminderItem);
                        item.setChecked(false);
                    } else {
                        // At the cap an unchecked custom row stays unchecked, with no toast on
                        // this path.
                        if (selectedItems.size() < maxReminders) {
                            selectedItems.add(item);
                            selectedReminders.add(reminderItem);
                            item.setChecked(true);
                        } else {
                            item.setChecked(false);
                        }
                    }

                    updateSaveButton();

                    if (selectedItems.size() == 0) {
                        noReminderItem.setChecked(true);
                    } else {
                        noReminderItem.setChecked(false);
                    }
                }
            };
            item.setOnClickListener(customItemClickListener);
            updateSaveButton();
        } else {
            // A reminder equal to a known one gets no new row; instead, rows whose tag text
            // matches its key are checked.
            for(SimpleCheckableEventDetailItem item : itemViews) {
                if(item.getTagText().equals(reminderItem.getKey())) {
                    // Skips a row when whether its sub-tag is shown agrees with whether the
                    // interval equals reminderMethod. E.g. with reminderMethod 1, interval 1 and
                    // no sub-tag shown, the row is not skipped.
                    if(item.isSubTagTextShown() && reminderItem.getInterval() == reminderMethod
                            || (!item.isSubTagTextShown() && reminderItem.getInterval() != reminderMethod)) {
                        continue;
                    }

                    // Only an unchecked row is selected here; an already checked one is left as it
                    // is.
                    if(!item.isChecked()) {
                        selectedItems.add(item);
                        selectedReminders.add(reminderItem);
                        item.setChecked(true);
                        updateSaveButton();
                    }
                }
            }
        }
    }

}
