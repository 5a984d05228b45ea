/*
 * Shows the reminder as a bottom dialog over the lock screen and plays a bundled ringtone while it
 * is in front. AlarmReceiver's extras supply the event id, remind time and text. Finish marks the
 * reminded occurrence done and requests a sync, while Defer pushes the alarm back fifteen minutes.
 * Each exit goes through destroyDlgAndActivity or the dialog's dismiss listener, and both end the
 * activity. The media player is stopped on pause and released on destroy.
 */
package com.velberia.calendar.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.calendar.CalendarConstants;
import com.android.calendar.event.EventCursorMapper;
import com.velberia.calendar.R;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;

import java.io.IOException;

public class ReminderActivity extends Activity {

    private TextView mTitleTextView;
    private TextView mContentTextview;
    private Context mContext;
    private Dialog mPopTaskDlg;
    /**
     * This field and mRemindTime are read from the launching intent and default to -1 when absent.
     */
    private long    mEventId;
    private long    mRemindTime;
    private View mFinishButton;
    private View mDeferButton;

    /**
     * 15 * 60 * 1000 = 900000 ms, handed to deferAlarm.
     */
    private static final int DEFER_TIME = 15 * 60 * 1000; // defer 15 minutes

    private static final String DEFAULT_SOUND_FILE_NAME = "ringtone.ogg";
    /**
     * Created once in onCreate, started in each onResume and released in onDestroy.
     */
    MediaPlayer mediaplayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the reminder appear and wake the screen while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mediaplayer = new MediaPlayer();
        mContext = this;
        // Must run before initView, which looks up its views inside the dialog's content.
        initDialog();
        initView();
    }

    private void initView() {
        mContentTextview = (TextView) mPopTaskDlg.findViewById(R.id.content);
        mTitleTextView = (TextView) mPopTaskDlg.findViewById((R.id.reminder_title));
        mFinishButton = mPopTaskDlg.findViewById(R.id.finish_btn);
        mDeferButton = mPopTaskDlg.findViewById(R.id.defer_btn);

        Intent intent = getIntent();
        final String content = intent.getStringExtra("content");
        mEventId = intent.getLongExtra("_id", -1);
        mRemindTime = intent.getLongExtra("remind_time", -1);

        // A missing content extra leaves the text view empty. The title view is looked up but not
        // filled here.
        mContentTextview.setText(content);

        // user finish event after view remind info in dialog.
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markDone(mEventId, mRemindTime);
                destroyDlgAndActivity();
            }
        });

        mDeferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is reloaded at click time, so deferAlarm sees its current stored
                // state.
                Event event = Event.restoreContentWithId(mContext, mEventId);
                NotificationUtils.deferAlarm(mContext, event, DEFER_TIME);
                Utility.showToast(mContext, R.string.defer_toast);
                destroyDlgAndActivity();
            }
        });
    }

    /**
     * Marks the occurrence the reminder was for (the latest alert of the event by remindTime)
     * as done, as the event screen's done does.
     */
    private void markDone(long taskID, long remindTime) {
        ContentResolver cr = getContentResolver();
        CalendarConstants event = new CalendarConstants();
        // Reads the event row by id. With no cursor or no row, the method returns without changing
        // anything.
        Cursor cursor = cr.query(ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, taskID),
                EventCursorMapper.EVENT_PROJECTION, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            EventCursorMapper.readEvent(event, cursor);
        } finally {
            cursor.close();
        }
        // The event's own times are the fallback when no alert row matches.
        long begin = event.startMillis;
        long end = event.endMillis;
        // Descending alarmTime makes the first row the latest alert at or before remindTime. For
        // example, alerts at 9:00 and 10:00 with remindTime 9:30 select the 9:00 alert's begin and
        // end.
        cursor = cr.query(CalendarContract2.CalendarAlerts.contentUri, new String[] {"begin", "end"},
                "event_id=? AND alarmTime<=?", new String[] {String.valueOf(taskID), String.valueOf(remindTime)},
                "alarmTime DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    begin = cursor.getLong(0);
                    end = cursor.getLong(1);
                }
            } finally {
                cursor.close();
            }
        }
        // The copy is a single occurrence at that begin, with no repeat rule or dates and finished
        // set to 1. It is handed to mapEvent together with the original under MODIFY_SELECTED.
        CalendarConstants done = event.copy();
        done.startMillis = begin;
        done.endMillis = end;
        done.originalStart = begin;
        done.rrule = null;
        done.rdate = null;
        done.finished = 1;
        new EventCursorMapper(this).mapEvent(done, event, EventCursorMapper.MODIFY_SELECTED);
        // Then asks AccountUtils for a sync of the change.
        AccountUtils.requestSync(this, false);
    }

    /**
     * Builds the reminder dialog, shows it at the bottom of the screen at full width,
     * and finishes the activity when it is dismissed.
     */
    private void initDialog() {
        // dialog style
        mPopTaskDlg = new Dialog(this, R.style.CustomPopupDialogStyle);
        // A touch outside dismisses the dialog, and the dismiss listener then finishes the
        // activity.
        mPopTaskDlg.setCanceledOnTouchOutside(true);
        mPopTaskDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            destroyDlgAndActivity();
                        }
                        // Returning false lets the dialog still handle the key itself.
                        return false;
                    }
                });

        mPopTaskDlg.getWindow().setGravity(Gravity.BOTTOM);
        mPopTaskDlg.setContentView(R.layout.reminder_dialog);

        mPopTaskDlg.show();

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = mPopTaskDlg.getWindow().getAttributes();

        // The width is changed after show and applied through setAttributes, which stretches the
        // dialog to the full display width.
        lp.width = display.getWidth();
        mPopTaskDlg.getWindow().setAttributes(lp);

        // Any dismissal, whether by an outside touch or from code, ends the activity too.
        mPopTaskDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles Back when it reaches the activity, with the same exit as the dialog's key
        // listener.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            destroyDlgAndActivity();
        }
        return super.onKeyUp(keyCode, event);
    }

    // destroy activity
    private void destroyDlgAndActivity() {
        if (mPopTaskDlg != null) {
            mPopTaskDlg.dismiss();
        }
        // The sound is stopped right away rather than left for onPause.
        stopRing();
        finish();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground silences the ringtone, and onResume starts it again on return.
        stopRing();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The sound comes from the app's assets. If it cannot be opened, the error is printed
            // and the reminder stays silent.
            AssetFileDescriptor afd = getAssets().openFd(DEFAULT_SOUND_FILE_NAME);
            CommonUtil.playMusic(mediaplayer, afd, true, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopRing() {
        try {
            // MediaPlayer's isPlaying and stop throw IllegalStateException when the player is in
            // the wrong state, so failures are caught and printed.
            if (mediaplayer != null && mediaplayer.isPlaying()) {
                mediaplayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources once the activity is going away.
        if (mediaplayer != null){
            mediaplayer.release();
        }
        super.onDestroy();
    }
}
