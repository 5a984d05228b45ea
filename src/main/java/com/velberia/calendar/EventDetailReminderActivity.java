/*
 * Lets the user choose when an event's reminder fires and hands that choice back to the caller.
 * The event start and any current reminder time arrive as intent extras. onCreate checks them, and
 * initViews marks the option that matches. Tapping no reminder, just in time or thirty minutes
 * early, or picking a custom time in the date-time picker, sets mRemindTime and calls finish.
 * finish puts that value into the result intent. A remind time of zero means no reminder.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velberia.calendar.dialog.DateTimePickerDialogFragment;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.UiUtilities;
import com.velberia.calendar.utils.Utility;
import com.velberia.calendar.widget.SimpleCheckableEventDetailItem;
import com.velberia.calendar.widget.SimpleEventDetailItem;

import java.util.Calendar;

public class EventDetailReminderActivity extends BaseActivity implements DateTimePickerDialogFragment.DateTimePickerListener, View.OnClickListener {

    private static final String TAG = "EventDetailReminderActivity";

    /**
     * Event start in epoch milliseconds; onCreate throws unless it is positive.
     */
    private long mStartTime = 0;
    /**
     * Chosen reminder instant in milliseconds; zero or less means no reminder, and it may equal
     * but never exceed mStartTime.
     */
    private long mRemindTime = 0;

    private SimpleEventDetailItem mCustom;
    private SimpleCheckableEventDetailItem mNoReminder;
    private SimpleCheckableEventDetailItem mJIT;
    private SimpleCheckableEventDetailItem m30MEarly;
    private DateTimePickerDialogFragment mDatePickerDialog;

    public static final String EXTRA_START_TIME = "start_time";
    public static final String EXTRA_REMIND_TIME = "remind_time";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail_reminder);
        mStartTime = getIntent().getLongExtra(EXTRA_START_TIME, 0);
        if (mStartTime <= 0) {
            throw new IllegalArgumentException("Illegal start time " + mStartTime);
        }
        mRemindTime = getIntent().getLongExtra(EXTRA_REMIND_TIME, 0);
        // A remind time equal to the start is allowed and is treated as just in time.
        if (mRemindTime > mStartTime) {
            throw new IllegalArgumentException("Illegal remind time " + mRemindTime
                    + " larger than start time " + mStartTime);
        }
        initViews();

    }

    private void initViews() {
        mCustom = (SimpleEventDetailItem) findViewById(R.id.custom);
        mNoReminder = (SimpleCheckableEventDetailItem) findViewById(R.id.no);
        mJIT = (SimpleCheckableEventDetailItem) findViewById(R.id.jit);
        m30MEarly = (SimpleCheckableEventDetailItem) findViewById(R.id.r_30);
        UiUtilities.setOnClickListenerSafe(this, R.id.nav_back, this);
        UiUtilities.setBtnTouchColorFade(findViewById(R.id.nav_back));
        setTitle(getString(R.string.event_detail_reminder));
        if (mRemindTime <= 0) {
            mNoReminder.setChecked(true);
        } else {
            // less than one minute in advance counts as "just in time"
            if (mStartTime - mRemindTime < 60000L) {
                mJIT.setChecked(true);
            } else {
                // Integer division truncates, e.g. start 10:00 and remind 9:30 give 1,800,000 ms /
                // 60000 = 30, which checks the thirty-minute item; 9:15 gives 45, shown through
                // the custom item's text.
                int advancedMinutes = (int)((mStartTime - mRemindTime) / 60000L);
                if (advancedMinutes == 30) {
                    m30MEarly.setChecked(true);
                } else {
                    mCustom.setDetailText(CalendarDateUtils.formatRemindAdvanceTime(this, advancedMinutes));
                }
            }
        }
    }

    private void showDatePickerDialog(long selectedTime) {
        // The dialog is created once and reused for later custom picks, with this activity as its
        // listener.
        if (mDatePickerDialog == null) {
            mDatePickerDialog = new DateTimePickerDialogFragment();
            mDatePickerDialog.setDateTimePickerListener(this);
        }
        // The visibility check keeps a second tap from showing the same fragment again while it is
        // open.
        if (!mDatePickerDialog.isVisible()) {
            mDatePickerDialog.setTime(selectedTime);
            mDatePickerDialog.setTitle(getString(R.string.event_detail_reminder));
            mDatePickerDialog.setOtherOptionBtnText(getString(R.string.event_detail_no_reminder));
            mDatePickerDialog.show(getFragmentManager(), "DateTimePickerDialogFragment");
        }
    }

    @Override
    public void onPickDate(Calendar calendar) {
        long newTime = calendar.getTimeInMillis();
        // A time after the start is rejected with a toast and the screen stays open so the user
        // can pick again.
        if (newTime > mStartTime) {
            Utility.showToast(mContext, "提醒时间不能晚于开始时间.");
        } else {
            mRemindTime = newTime;
            finish();
        }
    }

    @Override
    public void onOtherOption(Calendar calendar) {
        // The dialog's extra button is labelled no reminder, so it clears the reminder and closes.
        mRemindTime = 0;
        finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view != null) {
            switch (view.getId()) {
                case R.id.custom:
                    // The picker starts at the current reminder only when one exists and is
                    // strictly before the start; otherwise it starts at the start time.
                    showDatePickerDialog(mRemindTime > 0 && mRemindTime < mStartTime ? mRemindTime : mStartTime);
                    break;
                case R.id.no:
                    mRemindTime = 0;
                    finish();
                    break;
                case R.id.jit:
                    // A reminder equal to the start gives a difference of 0 ms, which initViews
                    // later shows as just in time.
                    mRemindTime = mStartTime;
                    finish();
                    break;
                case R.id.r_30:
                    // 30 minutes in milliseconds
                    mRemindTime = mStartTime - 1800000L;
                    finish();
                    break;
                default:break;
            }
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_REMIND_TIME, mRemindTime);
        // The result code is RESULT_CANCELED on every path, so the chosen time travels only in the
        // EXTRA_REMIND_TIME extra.
        setResult(RESULT_CANCELED, intent);
        super.finish();
    }
}
