/*
 * Lets the user pick Sunday (0) or Monday (1) as the first day of the week. onCreate reads the
 * current "weekStart" setting and checks the matching row. A click on either row saves the new
 * value through UISettingsManager as a string, updates the checks and closes the screen. finish is
 * overridden so every exit, including back, returns RESULT_OK with the current weekStart in the
 * "start_weekday" extra.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.CalendarApplication;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.widget.SimpleCheckableEventDetailItem;

public class StartWeekdaySetActivity extends StatusBarActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageView backImage;
    private SimpleCheckableEventDetailItem sundayItem;
    private SimpleCheckableEventDetailItem mondayItem;

    /**
     * Starts at the stored "weekStart" setting and is changed by a click.
     */
    private int weekStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_start_day_set);
        initWeekdayItems();
    }

    private void initWeekdayItems() {
        sundayItem = (SimpleCheckableEventDetailItem) findViewById(R.id.set_sunday);
        mondayItem = (SimpleCheckableEventDetailItem) findViewById(R.id.set_monday);
        initNavigator();
        // Any value other than 0 or 1 leaves both rows unchecked, but it is still kept in
        // weekStart and returned on exit.
        weekStart = (int) CalendarApplication.getInstance().getSetting("weekStart");
        if ((int) CalendarApplication.getInstance().getSetting("weekStart") == 0) {
            sundayItem.setChecked(true);
            mondayItem.setChecked(false);
        } else if ((int) CalendarApplication.getInstance().getSetting("weekStart") == 1) {
            sundayItem.setChecked(false);
            mondayItem.setChecked(true);
        }
    }

    private void initNavigator() {
        titleView = (TextView) findViewById(R.id.navigator_title);
        findViewById(R.id.right_button).setVisibility(View.GONE);
        findViewById(R.id.left_button).setVisibility(View.GONE);
        backImage = (ImageView) findViewById(R.id.navigator_back_image);
        backImage.setVisibility(View.VISIBLE);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon goes through onBackPressed, which ends in the overridden finish,
                // so the result is set on this path too.
                onBackPressed();
            }
        });
        titleView.setText(getString(R.string.week_start_set));
    }

    @Override
    public void onClick(View v) {
        // There is no default branch, so clicks from any other view do nothing.
        if (v != null) {
            int currWeekStart = weekStart;
            switch (v.getId()) {
                case R.id.set_sunday:
                    // 0 = week starts on Sunday
                    weekStart = 0;
                    // Stored as a string, e.g. choosing Sunday writes "0" under "weekStart".
                    UISettingsManager.getInstance(this).saveValue("weekStart", String.valueOf(weekStart));
                    sundayItem.setChecked(true);
                    mondayItem.setChecked(false);
                    finish();
                    break;
                case R.id.set_monday:
                    // 1 = week starts on Monday
                    weekStart = 1;
                    UISettingsManager.getInstance(this).saveValue("weekStart", String.valueOf(weekStart));
                    sundayItem.setChecked(false);
                    mondayItem.setChecked(true);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void finish() {
        // Runs on every exit, so the caller always sees RESULT_OK, even when the user backs out
        // without choosing; the extra then holds the value read at start.
        Intent intent = new Intent();
        intent.putExtra("start_weekday", weekStart);
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
