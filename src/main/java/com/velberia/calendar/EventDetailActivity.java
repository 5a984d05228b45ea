/*
 * Shows one calendar event and lets the user edit it when the event allows. The event comes from
 * the intent, or, when none is passed, a new type 1 event is built from the user's most-used event
 * set and an optional start time. onCreate fills mEventData, then initViews fills the screen
 * through either the type 1 path, which can be editable, or the type 0 path, which is always
 * read-only and loads its reminder through a cursor loader. Pickers, dialogs and child activities
 * write changes into mEventData and call setEdited. onBackPressed, which the save button also
 * calls, inserts or updates through EventAsyncHandler only when that flag is set.
 */
package com.velberia.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.dialog.DateTimePickerDialogFragment;
import com.velberia.calendar.dialog.EventRecurrenceSelectorDialogFragment;
import com.velberia.calendar.event.AndroidEventData;
import com.android.calendar.RecurrenceFormatter;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.calendar.event.EventView;
import com.velberia.calendar.eventSet.EventSetView;
import com.velberia.calendar.model.EventAsyncHandler;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetUsedView;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.UiUtilities;
import com.velberia.calendar.utils.Utility;
import com.velberia.calendar.widget.SimpleEventDetailItem;
import com.velberia.mail.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 事件详情、编辑界面Activity
 *
 */
public class EventDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, DateTimePickerDialogFragment.DateTimePickerListener,
		EventRecurrenceSelectorDialogFragment.EventRecurrenceSelectorListener {

	private static final String TAG = "EventDetailActivity";

	/**
	 * Loader id for the reminder query: initLoader in initAndroidEventView and destroyLoader in
	 * onDestroy must use the same value.
	 */
	private static final int SYSTEM_REMINDER_LOADER = 1100;

	/**
	 * Request codes that onActivityResult matches to tell which child activity returned.
	 */
	private static final int REQUEST_CODE_EDIT_LOCATION = 0;

	private static final int REQUEST_CODE_EVENT_SET = 1;

	private static final int REQUEST_CODE_EDIT_REMINDER = 2;

	/**
	 * mSelectMode values: onClick sets one before opening the shared date-time picker, so
	 * onPickDate and onOtherOption know which field the picked time belongs to.
	 */
	private static final int TIME_SELECT_MODE_NONE = 0;

	private static final int TIME_SELECT_MODE_START = 1;

	private static final int TIME_SELECT_MODE_END = 2;

	private static final int TIME_SELECT_MODE_REMIND = 3;

	private EventView mEventData;

	private AndroidEventData mAndroidEvent;

	private EventSet mEventSet;

	private int mSelectMode = TIME_SELECT_MODE_NONE;

	/**
	 * Used by updateWPSTimes when the event status is 0; the literal suffix in the pattern is
	 * printed unchanged after the date.
	 */
	SimpleDateFormat mDateFormatAllDay = new SimpleDateFormat("yyyy.MM.dd 全天");

	SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

	/**
	 * Parsed from the event's recurrence string in initWpsEventView; the same instance is handed
	 * to the recurrence dialog each time it opens.
	 */
	private RecurrenceRule mRecurrenceModel = new RecurrenceRule();

	private EditText mTitleEditText;

	private SimpleEventDetailItem mStartTime, mEndTime, mReminder,
			mEventSetLayout, mRecurrence, mLocation;

	private EventSetView mEventSetIcon;

	private View mDeleteBtn, mSaveBtn, mBackBtn, mCancelBtn;

	private DateTimePickerDialogFragment mDatePickerDialog;

	private EventRecurrenceSelectorDialogFragment mRecurrenceSelectorDialog;

	/**
	 * Dirty flag: set only through setEdited and never cleared here; onBackPressed writes the
	 * event only when it is true.
	 */
	private boolean mEdited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);

		// Null when the screen is opened to create an event; the else branch then builds one.
		mEventData = getIntent().getParcelableExtra("EventView");

		if (mEventData != null) {
			mAndroidEvent = mEventData.getAndroidEventData();

			// Only type 1 events load their event set; for other types mEventSet stays null, so
			// updateEventSetDisplay leaves the selector untouched.
			if (mEventData.getType() == 1) {
				mEventSet = EventSet.restoreContentWithId(this,
						mEventData.getEventSetLocalId());
			}
		} else {
			// The event-set lookup must return non-null, because getId and getEventSetId are
			// called on it below.
			mEventSet = EventSetUsedView
					.getMostUsedEventSetsByUserId(
							getApplicationContext(),
							CalendarPreference.get(getApplicationContext())
									.getUserId());
			mEventData = new EventView();
			// A missing or non-positive startTime extra falls back to the current time; an end
			// time of 0 is shown as blank by updateWPSTimes.
			long startTime = getIntent().getLongExtra("startTime", 0);
			mEventData.setType(1);
			mEventData
					.setUserId(CalendarPreference.get(getApplicationContext())
							.getUserId());
			mEventData
					.setStartTime(startTime > 0 ? startTime : System
							.currentTimeMillis());
			mEventData.setEndTime(0);
			mEventData.setEventSetLocalId(mEventSet.getId());
			mEventData.setEventSetId(mEventSet.getEventSetId());
			mEventData.setSyncFlag(1);
			// Marked edited at once, so leaving through back or save inserts the new event even if
			// no field was changed.
			setEdited();
		}

		// initViews must run first, because initNewEventView uses mDeleteBtn, which initViews
		// looks up.
		initViews();
		initNewEventView();
	}

	private void initNewEventView() {
		// 如果是新建事件
		if (mEventData.getId() > 0
				|| mEventData.getType() == 0) {
			LogUtils.w(TAG, "No a new event!");
		} else {
			if (mEventData.getId() <= 0) {
				mDeleteBtn.setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.navigator_title))
					.setText(R.string.new_event_title);
		}
	}

	private void initViews() {
		mDeleteBtn = findViewById(R.id.delete_btn);
		mTitleEditText = (EditText) findViewById(R.id.title_edit_text);
		// The comparison turns null into "", so the setText of the existing content in
		// initWpsEventView fires this watcher without marking the event edited. This includes
		// content that is null.
		mTitleEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!Strings
						.nullToEmpty(s.toString())
						.equals(Strings
								.nullToEmpty(mEventData.getContent()))) {
					mEventData.setContent(s.toString());
					setEdited();
				}
			}
		});
		mStartTime = (SimpleEventDetailItem) findViewById(R.id.start_time);
		mEndTime = (SimpleEventDetailItem) findViewById(R.id.end_time);
		mReminder = (SimpleEventDetailItem) findViewById(R.id.remind_time);
		mEventSetLayout = (SimpleEventDetailItem) findViewById(R.id.event_set_selector);
		mEventSetIcon = (EventSetView) mEventSetLayout
				.findViewById(R.id.event_set_icon);
		mRecurrence = (SimpleEventDetailItem) findViewById(R.id.recurrence);
		mLocation = (SimpleEventDetailItem) findViewById(R.id.location);
		mSaveBtn = findViewById(R.id.save);
		mBackBtn = findViewById(R.id.navigator_back_image);
		mCancelBtn = findViewById(R.id.cancel);

		UiUtilities.setOnClickListenerSafe(this, R.id.save, this);
		UiUtilities.setBtnTouchColorFade(mSaveBtn);
		UiUtilities.setOnClickListenerSafe(this, R.id.nav_back, this);
		UiUtilities.setBtnTouchColorFade(mBackBtn);
		UiUtilities.setOnClickListenerSafe(this, R.id.cancel, this);
		UiUtilities.setBtnTouchColorFade(mCancelBtn);

		setTitle(getString(R.string.event_detail));

		// Both calls run; each checks the event type itself, so at most one of them fills the
		// views.
		initWpsEventView();
		initAndroidEventView();
	}

	private void setEdited() {
		this.mEdited = true;
	}

	/**
	 * One dialog fragment is kept and reused, with its listener set only once; the isVisible check
	 * stops a second tap from showing it again while it is open.
	 */
	private void showDatePickerDialog(long selectedTime, String title,
			String otherOptionBtnText) {
		if (mDatePickerDialog == null) {
			mDatePickerDialog = new DateTimePickerDialogFragment();
			mDatePickerDialog.setDateTimePickerListener(this);
		}

		if (!(mDatePickerDialog.isVisible())) {
			mDatePickerDialog.setTime(selectedTime);
			mDatePickerDialog.setTitle(title);
			mDatePickerDialog.setOtherOptionBtnText(otherOptionBtnText);
			mDatePickerDialog.show(getFragmentManager(),
					"DateTimePickerDialogFragment");
		}
	}

	private void showRecurrenceSelectorDialog(long startTime, String recurStr) {
		if (mRecurrenceSelectorDialog == null) {
			mRecurrenceSelectorDialog = new EventRecurrenceSelectorDialogFragment();
			mRecurrenceSelectorDialog.setSelectorListener(this);
		}

		if (!(mRecurrenceSelectorDialog.isVisible())) {
			// The dialog's edited state is reset before each show, and it gets the shared rule and
			// the current start time.
			mRecurrenceSelectorDialog.resetEdited();
			mRecurrenceSelectorDialog.setRecurrenceModel(mRecurrenceModel);
			mRecurrenceSelectorDialog.setStartTime(startTime);
			mRecurrenceSelectorDialog.show(getFragmentManager(),
					"EventRecurrenceSelectorDialogFragment");
		}
	}

	@Override
	public void onPickDate(Calendar calendarTime) {
		long newTime = calendarTime.getTimeInMillis();
		// Moving the start keeps the end and the reminder at the same offsets. Example: start
		// 10:00, end 11:00, reminder 9:45, new start 14:00 gives end 15:00 and reminder 13:45.
		// Both gaps must be computed before setStartTime.
		if (mSelectMode == TIME_SELECT_MODE_START
				&& mEventData.getStartTime() != newTime) {
			// An unset end (0) is below the start, so it is not shifted and stays 0.
			if (mEventData.getEndTime() >= mEventData.getStartTime()) {
				long gap = mEventData.getEndTime() - mEventData.getStartTime();
				mEventData.setEndTime(newTime + gap);
			}

			if (mEventData.getRemindTime() <= mEventData.getStartTime()
					&& mEventData.getRemindTime() > 0) {
				long gap = mEventData.getStartTime()
						- mEventData.getRemindTime();
				mEventData.setRemindTime(newTime - gap);
			}

			mEventData.setStartTime(newTime);
			// Status 1 makes updateWPSTimes use the timed format, so picking a start time leaves
			// all-day mode.
			mEventData.setStatus(1);
			setEdited();
			AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_DETAIL-03");
		} else if (mSelectMode == TIME_SELECT_MODE_END
				&& mEventData.getEndTime() != newTime) {
			// A rejected end time returns before updateWPSTimes, leaving the event and the display
			// unchanged.
			if (newTime < mEventData.getStartTime()) {
				Utility.showToast(mContext, "结束时间不能早于开始时间.");
				return;
			}
			mEventData.setEndTime(newTime);
			mEventData.setStatus(1);
			setEdited();
			AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_DETAIL-04");
		} else if (mSelectMode == TIME_SELECT_MODE_REMIND
				&& mEventData.getRemindTime() != newTime) {
			if (newTime > mEventData.getStartTime()) {
				Utility.showToast(mContext, "提醒时间不能晚于开始时间.");
				return;
			}
			mEventData.setRemindTime(newTime);
			mEventData.setStatus(1);
			setEdited();
			// Whole minutes of advance, by integer division: start 10:00 and reminder 9:30 give
			// 30.
			long advancedMinute = (mEventData.getStartTime() - newTime) / 60000;
			AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_DETAIL-05",
					"REMIND_TYPE", "3-提前" + advancedMinute + "分钟");
		}
		// Also runs when the picked time equals the current value, just redrawing the same text.
		updateWPSTimes();
	}

	@Override
	public void onOtherOption(Calendar calendarTime) {
		if (mSelectMode == TIME_SELECT_MODE_START
				&& mEventData.getStatus() != 0) {
			mEventData.setStartTime(calendarTime.getTimeInMillis());
			mEventData.setEndTime(0);
			mEventData.setStatus(0);
			mEventData.setRemindTime(0);
			setEdited();
		} else if (mSelectMode == TIME_SELECT_MODE_END
				&& mEventData.getEndTime() != 0) {
			mEventData.setEndTime(0);
			setEdited();
		} else if (mSelectMode == TIME_SELECT_MODE_REMIND
				&& mEventData.getRemindTime() > 0) {
			mEventData.setRemindTime(0);
			setEdited();
		}
		updateWPSTimes();
	}

	@Override
	public void onSaveRecurrence(RecurrenceRule recurrenceModel) {
		// Stores the rule's string form, which initWpsEventView parses back on the next open, and
		// shows its readable description.
		mEventData.setRecurrence(recurrenceModel.toString());
		mRecurrence.setDetailText(RecurrenceFormatter.describeRecurrence(this, getResources(), recurrenceModel, true, false));
		setEdited();
	}

	private String getFrequency(int freq) {
		String[] frequency = getResources().getStringArray(R.array.frequency);
		// An out-of-range index falls back to the first entry: freq -1 or freq equal to the array
		// length both show frequency[0].
		return (freq >= 0 && freq < frequency.length) ? frequency[freq]
				: frequency[0];
	}

	private void initWpsEventView() {
		if (mEventData != null
				&& mEventData.getType() == 1) {
			mTitleEditText.setText(mEventData.getContent());

			updateWPSTimes();

			updateEventSetDisplay();

			// An empty recurrence leaves mRecurrenceModel as newly built.
			if (!TextUtils.isEmpty(mEventData.getRecurrence()))
				mRecurrenceModel.parse(mEventData.getRecurrence());

			mRecurrence.setVisibility(View.GONE);
			mRecurrence.setDetailText(CalendarDateUtils
					.getRecurrenceDisplayString(RecurrenceFormatter.describeRecurrence(this,
							getResources(), mRecurrenceModel, true, false)));

			mLocation.setDetailText(mEventData.getLocation());

			mEventSetLayout.setOnClickListener(this);

			// Editability decides which top-bar buttons show and whether the fields can be
			// changed. Removing the key listener keeps the title readable but stops typing.
			boolean isEditable = mEventData.isEditable(this);

			updateTopBar(isEditable);

			if (isEditable) {
				mDeleteBtn.setOnClickListener(this);

				mTitleEditText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								boolean handled = false;
								if (actionId == EditorInfo.IME_ACTION_DONE
										|| actionId == EditorInfo.IME_NULL) {
									CommonUtil.hideKeyboard(mTitleEditText);
									handled = true;
								}
								return handled;
							}
						});

				// Puts the cursor after the existing title so typing appends to it.
				if (!TextUtils.isEmpty(mEventData.getContent()))
					mTitleEditText.setSelection(mEventData.getContent()
							.length(), mEventData.getContent().length());
			} else {
				mDeleteBtn.setVisibility(View.GONE);
				mTitleEditText.setKeyListener(null);
				mEventSetLayout.setEditable(false);
				mStartTime.setEditable(false);
				mEndTime.setEditable(false);
				mReminder.setEditable(false);
				mRecurrence.setEditable(false);
				mLocation.setEditable(false);
			}
		}
	}

	private void updateEventSetDisplay() {
		if (mEventSet != null) {
			mEventSetIcon.setAttributes(mEventSet.getColor(), 0,
					mEventSet.getTitle(), mEventSet.getIsPublic());
			mEventSetLayout.setTagText(mEventSet.getTitle());
		}
	}

	/**
	 * The end time is shown only when it is not before the start, so an unset end (0) is blank.
	 * The reminder is shown as minutes of advance only when it is in (0, start]: start 10:00 and
	 * reminder 9:50 show 10 minutes.
	 */
	private void updateWPSTimes() {
		SimpleDateFormat format;
		if (mEventData.getStatus() == 0)
			format = mDateFormatAllDay;
		else
			format = mDateFormat;
		mStartTime.setDetailText(format.format(new Date(mEventData
				.getStartTime())));
		if (mEventData.getEndTime() >= mEventData.getStartTime()) {
			// DateFormat.format accepts a Number and treats it as milliseconds, so the long end
			// time is formatted like the Date above.
			mEndTime.setDetailText(format.format(mEventData.getEndTime()));
		} else {
			mEndTime.setDetailText("");
		}
		if (mEventData.getRemindTime() <= mEventData.getStartTime()
				&& mEventData.getRemindTime() > 0) {
			mReminder
					.setDetailText(CalendarDateUtils
							.formatRemindAdvanceTime(
									this,
									(int) ((mEventData.getStartTime() - mEventData
											.getRemindTime()) / 60000)));
		} else {
			mReminder.setDetailText("");
		}
	}

	/**
	 * Type 0 events are always read-only and use the timed format. Their reminder text is filled
	 * later by onLoadFinished.
	 */
	private void initAndroidEventView() {
		if (mEventData != null
				&& mEventData.getType() == 0) {
			mDeleteBtn.setVisibility(View.GONE);

			mTitleEditText.setText(mAndroidEvent.getTitle());

			mEventSetLayout.setTagText(getString(R.string.system_events_tag));
			mEventSetIcon
					.setAttributes(R.drawable.icon_system_calendar_small);

			mStartTime.setDetailText(mDateFormat.format(new Date(mAndroidEvent
					.getStartTime())));
			mEndTime.setDetailText(mDateFormat.format(mAndroidEvent
					.getEndTime()));

			mRecurrence.setVisibility(View.VISIBLE);
			mRecurrence.setDetailText(getFrequency(mAndroidEvent.getFrequency()));

			getSupportLoaderManager().initLoader(SYSTEM_REMINDER_LOADER, null,
					this);

			mDeleteBtn.setVisibility(View.GONE);
			mTitleEditText.setKeyListener(null);
			mEventSetLayout.setEditable(false);
			mStartTime.setEditable(false);
			mEndTime.setEditable(false);
			mReminder.setEditable(false);
			mRecurrence.setEditable(false);
			mLocation.setEditable(false);

			updateTopBar(false);
		}
	}

	/**
	 * Editable screens show save and cancel and hide back; read-only screens show only back.
	 */
	private void updateTopBar(boolean isEditable) {
		mSaveBtn.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		mCancelBtn.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		mBackBtn.setVisibility(isEditable ? View.GONE : View.VISIBLE);
	}

	/**
	 * Hands the event to an external editor through ACTION_EDIT on the Events URI built from the
	 * event's id.
	 */
	private void editSystemEvent() {
		if (mEventData.getType() != 0) {
			LogUtils.w(TAG, "Not android event!");
			return;
		}

		long eventID = mEventData.getAndroidEventData().getId();
		Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
		Intent intent = new Intent(Intent.ACTION_EDIT).setData(uri);
		startActivity(intent);
	}

	/**
	 * Deletes the row from the calendar provider directly through the content resolver, by the
	 * event's id.
	 */
	private void deleteSystemEvent() {
		if (mEventData.getType() != 0) {
			LogUtils.w(TAG, "Not android event!");
			return;
		}

		long eventID = mEventData.getAndroidEventData().getId();
		Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
		int rows = getContentResolver().delete(deleteUri, null, null);
		if (rows < 0) {
			Utility.showToast(getApplicationContext(), "无法删除此事件!");
		}
	}

	@Override
	public void onClick(View inView) {
		// Clicks on views outside this switch, or a null view, are left to the base class.
		super.onClick(inView);
		if (inView != null) {
			Intent intent;
			switch (inView.getId()) {
			case R.id.delete_btn:
				AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_DETAIL-06");
				// Deletion passes both the event id and the local id, and the screen finishes
				// without waiting for the delete to complete.
				EventAsyncHandler.getInstance(this).startDelete(
						mEventData.getEventId(), mEventData.getId());
				finish();
				break;
			case R.id.save:
				// Save uses the same path as back, so an edited event is inserted or updated and
				// then the screen closes.
				onBackPressed();
				break;
			case R.id.cancel:
				// Cancel finishes without calling onBackPressed, so any edits are dropped.
				finish();
				break;
			case R.id.event_set_selector:
				intent = new Intent(getApplicationContext(),
						EventSetPickActivity.class);
				// The current set's local id goes to the picker; its choice returns under
				// REQUEST_CODE_EVENT_SET.
				intent.putExtra("event_set_local_id",
						mEventSet.getId());
				startActivityForResult(intent, REQUEST_CODE_EVENT_SET);
				break;
			case R.id.start_time:
				AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_DETAIL-01");
				mSelectMode = TIME_SELECT_MODE_START;
				showDatePickerDialog(mEventData.getStartTime(), "开始时间",
						"设为全天事件");
				break;
			case R.id.end_time:
				AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_DETAIL-02");
				mSelectMode = TIME_SELECT_MODE_END;
				// An unset end (0) opens the picker two hours after the start: start 10:00 opens
				// at 12:00.
				showDatePickerDialog(
						(mEventData.getEndTime() == 0 ? mEventData
								.getStartTime() + 2 * 3600 * 1000
								: mEventData.getEndTime()), "结束时间", "不设置");
				break;
			case R.id.remind_time:
				// The reminder is edited in its own activity; onActivityResult checks the returned
				// time against the start.
				intent = new Intent(this, EventDetailReminderActivity.class);
				intent.putExtra("remind_time", mEventData.getRemindTime());
				intent.putExtra("start_time", mEventData.getStartTime());
				startActivityForResult(intent, REQUEST_CODE_EDIT_REMINDER);
				break;
			case R.id.recurrence:
				showRecurrenceSelectorDialog(mEventData.getStartTime(),
						mEventData.getRecurrence());
				break;
			case R.id.location:
				intent = new Intent(this, EditSimpleTextActivity.class);
				intent.putExtra("edit_text", Strings
						.nullToEmpty(mEventData.getLocation()));
				intent.putExtra("tag_text", Strings
						.nullToEmpty(getString(R.string.edit_location)));
				// Limits the location text to 50 characters in the editor.
				intent.putExtra("max_length", 50);
				startActivityForResult(intent, REQUEST_CODE_EDIT_LOCATION);
				break;
			}
		}
	}

	/**
	 * Copies both the remote and the local set id from the chosen set, so the saved event points
	 * at it.
	 */
	private void setEventSet() {
		if (mEventSet != null && mEventData != null) {
			mEventData.setEventSetId(mEventSet.getEventSetId());
			mEventData.setEventSetLocalId(mEventSet.getId());
			setEdited();
		}
	}

	@Override
	public void onBackPressed() {
		if (mEdited) {
			// A positive id means a stored row, so it is updated; otherwise the event is inserted.
			if (mEventData.getId() > 0) {
				EventAsyncHandler.getInstance(this).startUpdate(
						mEventData.getId(), mEventData);
			} else {
				EventAsyncHandler.getInstance(this).startInsert(mEventData);
			}
		}
		// Calls through to the superclass after the write is queued, which lets the activity
		// close.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the reminder loader started for type 0 events.
		getSupportLoaderManager().destroyLoader(SYSTEM_REMINDER_LOADER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The location result is not checked against resultCode; any returned data with a changed
		// value is taken.
		if (requestCode == REQUEST_CODE_EDIT_LOCATION && data != null) {
			String location = data
					.getStringExtra("edit_text");
			if (!Strings.nullToEmpty(mEventData.getLocation()).equals(location)) {
				mEventData.setLocation(location);
				mLocation.setDetailText(location);
				setEdited();
			}
		} else {
			if (requestCode == REQUEST_CODE_EDIT_REMINDER && data != null) {
				long remindTime = data.getLongExtra("remind_time",
						mEventData.getRemindTime());
				// A reminder after the start is rejected with a toast, and the return also skips
				// the superclass call.
				if (remindTime > mEventData.getStartTime()) {
					Utility.showToast(mContext, "提醒时间不能晚于开始时间.");
					return;
				}
				if (remindTime != mEventData.getRemindTime()) {
					mEventData.setRemindTime(remindTime);
					mEventData.setStatus(1);
					setEdited();
					long advancedMinute = (mEventData.getStartTime() - remindTime) / 60000;
					AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_DETAIL-05",
							"REMIND_TYPE", "3-提前" + advancedMinute + "分钟");
					updateWPSTimes();
				}

			}

			// An event-set result is applied only on RESULT_OK. Every other request code,
			// including the reminder code, is passed to the superclass.
			if (requestCode == REQUEST_CODE_EVENT_SET) {
				if (resultCode == RESULT_OK && data != null) {
					mEventSet = data.getParcelableExtra("event_set");
					setEventSet();
					updateEventSetDisplay();
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the reminder rows matching mEventData.getEventId(); in the projection order,
		// index 1 is MINUTES.
		return new CursorLoader(getApplicationContext(), Reminders.CONTENT_URI,
				new String[] { Reminders.EVENT_ID, Reminders.MINUTES,
						Reminders.METHOD }, Reminders.EVENT_ID + "=?",
				new String[] { String.valueOf(mEventData.getEventId()) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data != null && data.moveToFirst()) {
			// Reads only the first row. Zero or negative minutes, or no rows, leave the reminder
			// text as it was.
			int minutes = data.getInt(1);
			if (minutes > 0) {
				mReminder.setDetailText(CalendarDateUtils
						.formatRemindAdvanceTime(this, minutes));
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// When the cursor is reset, the reminder text goes back to the remind-on-time string.
		mReminder.setDetailText(getString(R.string.remind_on_time));
	}

}
