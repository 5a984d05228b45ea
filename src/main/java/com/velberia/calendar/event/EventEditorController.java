/*
 * Drives an inline event editor with a title field, an event-set chip that opens a set list, and
 * an hour/minute reminder popup, all inside a parent view. createEvent either inserts a new event
 * or updates the one passed to initWithEvent, both through EventAsyncHandler. mMode is a bit set
 * of MODE_EDIT, MODE_EVENT_SET and MODE_REMIND_TIME, and updateMask reports it to the IEventEditor
 * callback as onShow or onHide. The constructor registers observers that onDestroy removes. init
 * or initWithEvent must run before clicks, exit or createEvent, since those use the views it looks
 * up, and createEvent needs the callback for the selected day.
 */
package com.velberia.calendar.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.EditTagActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.eventSet.EventSetListView;
import com.velberia.calendar.eventSet.EventSetView;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.model.EventAsyncHandler;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetUsedView;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;
import com.velberia.calendar.widget.TimeLinearLayout;
import com.velberia.mail.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the click listener for every editor control, as the item and add-item listener of the
 * event-set list, and as the layout-change listener of the editor root.
 */
public class EventEditorController implements View.OnClickListener,
        EventSetListView.EventListListener,
        EventSetListView.OnItemClickListener, View.OnLayoutChangeListener {
    private final static String TAG = "EventEditorController";

    /**是否打开了编辑模式，包括创建和更新。*/
    public static final int MODE_NORMAL = 0;
    /**
     * The mode values are separate bits so several can be set at once; MODE_EDIT |
     * MODE_REMIND_TIME is 1 | 4 = 5, and clearing one with &= ~flag leaves the others set.
     */
    public static final int MODE_EDIT = 1;
    public static final int MODE_EVENT_SET = 1 << 1;
    public static final int MODE_REMIND_TIME = 1 << 2;

    private long mRemindTimeInMillis;

    /**
     * Cap on visible rows of the event-set list; with more items than this the list height is
     * fixed at 5.5 item heights, so the half row shows that the list scrolls.
     */
    private static final float MAX_EVENT_SET_ITEM_HEIGHT = 5.5f;

    private EventSetView mEventSet;
    private TextView mRemindTime;
    private ImageView mNoRemindTime;
    private TextView mCreateEvent;
    private EditText mEventTitle;
    private TextView mRemindTimeOk;
    private View mClear;

    private EditText mHour;
    private EditText mMinute;

    private Event mEvent;

    /**闹钟所在的界面。*/
    private View mEditorView;

    private View mEditorSeparator;

    /**闹钟设置界面。*/
    private View mRemindTimeLayout;

    private TimeLinearLayout mTimeLayout;

    private View mEventSetListViewContainer;

    private EventSetListView mEventSetListView;

    private LinearLayoutManager mLayoutManager;

    private TextView mEventSetTitle;

    /**
     * Root whose visibility enter and exit toggle, and whose layout changes this controller
     * watches.
     */
    private final RelativeLayout mRoot;

    /**需要提醒的时间。*/
    private long mChosenTime;

    /**是否需要执行保存操作，即用户有修改。*/
    private boolean mIsDirty;

    private PopupWindow mPopupWindow;

    /**闹钟时间是否被修改*/
    private boolean mReminderTimeChanged;

    private View mSaveSeprator;

    /**是否打开了编辑模式，可能是多个状态的组合.*/
    private int mMode = MODE_NORMAL;

    private IEventEditor mCallback;

    private Context mContext;

    private ViewGroup mParent;

    private EventSetUsedView mCurrentEventSet;

    /**
     * Set when the user switches; cleared only once updateMostUsedEventSet finds a set, so
     * onResume and the content observer keep retrying until one is found.
     */
    private boolean mUserChanged = false;

    Observer mUserObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            LogUtils.w(TAG, "user is changed!");
            updateMostUsedEventSet();
            mUserChanged = true;
        }
    };

    /**
     * Posts to the main-thread handler, so onChange may touch views. It replaces the selection
     * only when none exists yet or after a user switch, so a set the user picked is not overridden
     * each time the event-set table changes.
     */
    ContentObserver mEventSetObserver = new ContentObserver(Utility.getMainThreadHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (mCurrentEventSet == null || mUserChanged) {
                updateMostUsedEventSet();
            }
        }
    };


    /**
     * Expects parent to contain event_editor_root as a RelativeLayout; the set list may be absent,
     * hence the null checks before it is configured.
     */
    public EventEditorController(Context context, View parent) {
        mContext = context;
        mParent = ((ViewGroup) parent);
        mRoot = ((RelativeLayout) parent.findViewById(R.id.event_editor_root));
        mRoot.addOnLayoutChangeListener(EventEditorController.this);

        mEditorView = parent.findViewById(R.id.event_editor);
        mEditorSeparator = parent.findViewById(R.id.event_editor_separator);
        mRemindTimeLayout = parent.findViewById(R.id.remind_time_layout);
        mEventSetListViewContainer = parent.findViewById((R.id.event_set_list_container));
        mEventSetListView = (EventSetListView) parent.findViewById(R.id.event_set_list);
        mEventSetTitle = ((TextView) parent.findViewById(R.id.event_set_title));
        mSaveSeprator = parent.findViewById(R.id.save_seprator);

        if (mEventSetListView != null) {
            mEventSetListView.setEditable(true);
            mEventSetListView.setShowAddItem(true);
            mEventSetListView.setOnItemClickListener(this);
            mEventSetListView.setEventListListener(this);
            mEventSetListView.setItemLayoutResources(R.layout.layout_tag_list_item_small,
                    R.layout.layout_tag_list_add_tag_small);
            // Starts loading the list now, so it already has data the first time it is shown.
            mEventSetListView.restartLoader();
        }
        UserObservable.getInstance().addObserver(mUserObserver);
        context.getContentResolver().registerContentObserver(
                EventContract.EventSet.CONTENT_URI, false, mEventSetObserver);
    }

    /**Activity's onResume().*/
    public void onResume() {
        if (mUserChanged) {
            updateMostUsedEventSet();
        }
    }

    /**Activity's onDestroy()*/
    public void onDestroy() {
        UserObservable.getInstance().deleteObserver(mUserObserver);
        mContext.getContentResolver().unregisterContentObserver(mEventSetObserver);
    }

    public int getMode() {
        return mMode;
    }

    public void setEditorCallback(IEventEditor callback) {
        mCallback = callback;
    }

    /**
     * Binds the controls and puts them in the empty state: the create button stays disabled until
     * the title has text and the no-reminder icon is shown.
     */
    public void init() {
        mEventSet = ((EventSetView) mEditorView.findViewById(R.id.event_set));
        mEventTitle = ((EditText) mParent.findViewById(R.id.event_title));
        mRemindTime = ((TextView) mEditorView.findViewById(R.id.remind_time));
        mNoRemindTime = ((ImageView) mEditorView.findViewById(R.id.no_remind_time));
        mCreateEvent = ((TextView) mEditorView.findViewById(R.id.create_event));
        mClear = mEditorView.findViewById(R.id.clear);
        //初始化时无事件可创建，新建按钮应该无法响应。
        mCreateEvent.setVisibility(View.VISIBLE);
        mCreateEvent.setEnabled(false);
        //展示未设定闹钟的状态。
        mNoRemindTime.setVisibility(View.VISIBLE);
        mRemindTime.setVisibility(View.GONE);
        mRemindTime.setText("");

        // Preselects the user's most used event set as the default for new events.
        updateMostUsedEventSet();
        mEventSet.setOnClickListener(this);
        mCreateEvent.setOnClickListener(this);
        mRemindTime.setOnClickListener(this);
        mNoRemindTime.setOnClickListener(this);
        mEventTitle.setOnClickListener(this);
        mClear.setOnClickListener(this);
        mEventSetTitle.setOnClickListener(this);

        initEventTitle();
        initRemindTime();
    }

    /**
     * When no set is found for the current user id, the current selection and mUserChanged are
     * left as they are.
     */
    private void updateMostUsedEventSet() {
        long user_id = CalendarPreference.get(mContext).getUserId();
        EventSetUsedView eventSet = EventSetUsedView.getMostUsedEventSetsByUserId(mContext, user_id);
        if (eventSet != null) {
            changeEventSet(eventSet);
            mUserChanged = false;
        }
    }
    /**获取格式化的时间字符串 HH:mm*/
    private String getTimeString(long time_in_millis) {
        // Formats with the default locale and time zone in 24-hour form, so 2:05 PM becomes
        // "14:05".
        SimpleDateFormat ft =  new SimpleDateFormat ("HH:mm");
        Date curDate = new Date(time_in_millis);
        return ft.format(curDate);
    }

    /**
     * Joins the raw field texts without padding, so fields "9" and "5" give "9:5"; getRemindTime
     * parses this against "HH:mm".
     */
    private String getInputTimeStr() {
        return mHour.getText().toString() + ":" + mMinute.getText().toString();
    }

    /**设置闹钟响起的时间。*/
    public void setChosenTime(long chosenTime) {
        mChosenTime = chosenTime;
    }

    /**
     * A chosenTime of -1 means no time yet and falls back to now. "HH:mm" output is five
     * characters, so "07:30" splits into hour "07" and minute "30".
     */
    public void setTimeToEditText(long chosenTime) {
        String currentTimeStr = getTimeString(chosenTime == -1 ?
                System.currentTimeMillis() : chosenTime);
        if (currentTimeStr != null && currentTimeStr.length() >= 5) {
            mHour.setText(currentTimeStr.substring(0,  2));
            mMinute.setText(currentTimeStr.substring(3, 5));
        } else {
            LogUtils.w(LogUtils.TAG, "Invalid time!");
        }
    }

    private void initRemindTime() {
        mRemindTimeLayout.setVisibility(View.GONE);
        mHour = ((EditText) mRemindTimeLayout.findViewById(R.id.hour));
        mMinute = ((EditText) mRemindTimeLayout.findViewById(R.id.minute));
        mRemindTimeOk = ((TextView) mRemindTimeLayout.findViewById(R.id.ok));
        mTimeLayout = ((TimeLinearLayout) mRemindTimeLayout.findViewById(R.id.time_layout));

        // Saves the text before each edit and restores it whenever the new text is not a number
        // from 0 to 23. An empty field also fails to parse and is restored, so the last digit can
        // only be typed over. Once the hour reaches two digits (10 or more), focus jumps to the
        // minute field with its text selected; typing "1" then "9" gives 19 and moves on, while
        // "25" reverts to "2".
        mHour.addTextChangedListener(new TextWatcher() {
            String original = null;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                original = mHour.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Detaching first keeps the setText calls below from re-entering this method.
                mHour.removeTextChangedListener(this);
                String newHour = editable.toString();
                try {
                    int hour = Integer.parseInt(newHour);
                    if (hour >= 0 && hour <= 23) {
                        if (hour >= 10) {
                            mMinute.setFocusable(true);
                            mMinute.requestFocus();
                            mMinute.selectAll();
                        }
                    } else {
                        mHour.setText(original);
                    }
                } catch (NumberFormatException nfe) {
                    mHour.setText(original);
                } finally {
                    // Reattached in finally so the watcher survives even a rejected entry.
                    mHour.addTextChangedListener(this);
                }
            }
        });

        // Same revert-on-invalid rule for minutes, with range 0 to 59 and no focus jump.
        mMinute.addTextChangedListener(new TextWatcher() {
            String original = null;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                original = mMinute.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mMinute.removeTextChangedListener(this);
                try {
                    int minute = Integer.parseInt(editable.toString());
                    if (minute < 0 || minute > 59) {
                        mMinute.setText(original);
                    }
                } catch (NumberFormatException nfe) {
                    mMinute.setText(original);
                } finally {
                    mMinute.addTextChangedListener(this);
                }
            }
        });

        mRemindTimeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the reminder as changed so createEvent applies the typed hour and minute;
                // the label shows the raw field text.
                mReminderTimeChanged = true;
                mRemindTimeLayout.setVisibility(View.GONE);
                mMode &= ~MODE_REMIND_TIME;
                updateMask();

                mNoRemindTime.setVisibility(View.GONE);
                mRemindTime.setText(getInputTimeStr());
                mRemindTime.setVisibility(View.VISIBLE);
                CommonUtil.hideKeyboard(mHour);
            }
        });
    }

    /**
     * The create button is enabled only while the title is non-empty; the keyboard's Done action
     * saves when there is a title and otherwise leaves the editor.
     */
    private void initEventTitle() {
        mEventTitle.clearFocus();
        mEventTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mIsDirty = true;
                if (s.length() > 0) {
                    mCreateEvent.setEnabled(true);
                } else {
                    mCreateEvent.setEnabled(false);
                }
            }
        });

        mEventTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(mEventTitle.getText())) {
                        createEvent();
                    } else {
                        exit();
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * 当编辑界面需要作为事件的编辑入口时使用。
     * */
    public void initWithEvent(Event event) {
        // Calls init first, so the form starts from the empty state before it is filled from the
        // event; a null event leaves it as a blank editor.
        init();
        mEvent = event;
        if (mEvent != null) {
            mMode |= MODE_EDIT;
            updateMask();
            mEventTitle.setText(mEvent.getContent());
            long remind_time = mEvent.getRemindTime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(remind_time);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            // An event whose local hour and minute are both zero counts as having no reminder, the
            // same rule isAllDayEvent uses.
            if ((hour | minute) != 0) {
                mNoRemindTime.setVisibility(View.GONE);
                mRemindTime.setVisibility(View.VISIBLE);
                mRemindTime.setText(getTimeString(mEvent.getRemindTime()));
            } else {
                mNoRemindTime.setVisibility(View.VISIBLE);
                mRemindTime.setVisibility(View.GONE);
            }

            mCreateEvent.setText(R.string.event_update);

            // If no set exists for this id, changeEventSet only logs and the previous selection
            // stays.
            long eventSetId = mEvent.getEventSetLocalId();
            EventSetUsedView eventSet = EventSetUsedView.restoreContentWithId(mContext, eventSetId);
            changeEventSet(eventSet);
        }
    }

    /**
     * A null set is ignored with a warning; otherwise it becomes the set used by createEvent, and
     * the chip and title label show its color and title.
     */
    public void changeEventSet(EventSetUsedView eventSet) {
        if (eventSet == null) {
            LogUtils.w(TAG, "eventSet is invalid");
        } else {
            mCurrentEventSet = eventSet;
            mEventSet.setAttributes(eventSet.getColor(), 0,
                    eventSet.getTitle(), eventSet.getIsPublic());
            mEventSetTitle.setText(eventSet.getTitle());
        }
    }

    /**告诉Controller离开编辑模式。*/
    public void exit() {
        // reset sets mMode to MODE_NORMAL before updateMask runs, so the callback receives onHide.
        reset();
        mRoot.setVisibility(View.GONE);
        updateMask();
        CommonUtil.hideKeyboard(mEventTitle);
        CommonUtil.hideKeyboard((AppCompatActivity) mContext);
        mEventSet.requestFocus();
    }

    /**告诉Controller进入编辑模式。*/
    public void enter() {
        // Sets MODE_EDIT before updateMask so the callback receives onShow.
        mMode |= MODE_EDIT;
        mRoot.setVisibility(View.VISIBLE);
        updateMask();

        CommonUtil.showKeyboard(mContext, mEventTitle);
        mEventTitle.requestFocus();
    }

    /**在调用此方法前需要先调用{@link #enter}*/
    public void startEditing() {
        if (mEventTitle != null) {
            mEventTitle.requestFocus();
            CommonUtil.showKeyboard(mContext, mEventTitle);
        }
    }

    /**根据起始时间更新日程创建界面的title。*/
    public void updateEventTitle(long selectedDay) {
        // Only the hint shows the selected day, for example "3月5号"; the title text stays empty.
        final SimpleDateFormat sdf = new SimpleDateFormat("M月d号");
        mEventTitle.setHint(sdf.format(new Date(selectedDay)));
    }

    /**
     * Uses mChosenTime, which createEvent sets to the selected day right before calling this.
     */
    private long getRemindTime() {
        return getRemindTime(mChosenTime);
    }

    /**
     * Keeps the calendar date of in and replaces its time with the typed hour and minute. The
     * first 11 characters of "yyyy-MM-dd HH:mm" are the date plus the trailing space; with fields
     * "8" and "30" that prefix plus "8:30" parses to 08:30 on the same day, with seconds and
     * milliseconds zero. If parsing fails, date still holds in, so the input is returned
     * unchanged.
     */
    private long getRemindTime(long in) {
        Date date = new Date(in);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateStr = sdf.format(date).substring(0, 11);
        dateStr += getInputTimeStr();
        try {
            date = sdf.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**根据time判断是否为全天事件。
     * 如果未设置time或者HH:mm都是0，则认为是全天事件。
     * */
    private boolean isAllDayEvent(long time) {
        // Zero or negative times count as unset. A reminder at 09:00 gives hour 9, so it is timed;
        // one at 00:00 counts as all day.
        if (time > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            return (hour | min) == 0;
        }
        // 如果remind time没有设定，就是全天事件
        return true;
    }

    /**
     * Status 0 marks an all-day event and 1 a timed one.
     */
    private void updateStatus() {
        if (isAllDayEvent(mEvent.getRemindTime())) {
            mEvent.setStatus(0);
        } else {
            mEvent.setStatus(1);
        }
    }

    /**
     * An event with a positive id is updated, anything else is inserted as new. Both paths need
     * mCurrentEventSet to be set, and the path that reads the selected day needs mCallback. The
     * method ends with exit, so the form is reset right after the asynchronous save starts.
     */
    public void createEvent() {
        if (mEvent != null && mEvent.getId() > 0) {
            mEvent.setContent(mEventTitle.getText().toString());
            mEvent.setEventSetLocalId(mCurrentEventSet.getId());
            mEvent.setEventSetId(mCurrentEventSet.getEventSetId());
            // The reminder keeps the event's own date, or the selected day when it had none, and
            // only replaces hour and minute.
            if (mReminderTimeChanged) {
                mEvent.setRemindTime(getRemindTime(mEvent.getRemindTime() > 0
                        ? mEvent.getRemindTime() : mCallback.getSelectedDay()));
            }
            // Updates use sync flag 2 and inserts use 1.
            mEvent.setSyncFlag(2);
            mEvent.setEventSetLocalId(mCurrentEventSet.getId());
            mEvent.setEventSetId(mCurrentEventSet.getEventSetId());
            // The create time is set to now on updates as well.
            mEvent.setCreateTime(System.currentTimeMillis());
            long userId = 0;
            try {
                // A server id that is not numeric, or null, throws NumberFormatException and
                // leaves the user id at 0.
                userId = Long.valueOf(CalendarPreference.get(mContext).getLatestUserServerID());
            } catch (NumberFormatException e) {
                //Can not communicate with CalPrefer, keep going
            }
            mEvent.setUserId(userId);
            // Queued on the async handler; this method does not wait for the write to finish.
            EventAsyncHandler.getInstance(mContext).startUpdate(mEvent.getId(), mEvent);
        } else {
            mEvent = new Event();
            mEvent.setContent(mEventTitle.getText().toString());

            // A set with no positive local id is looked up by title to find its stored row; if
            // none is found, the unsaved set's values are used as they are.
            if (mCurrentEventSet.getId() <= 0) {
                EventSetUsedView eventSet = EventSetUsedView.getEventSetByTitle(mContext,
                        mCurrentEventSet.getTitle());
                if (eventSet != null) {
                    changeEventSet(eventSet);
                }
            }
            mEvent.setEventSetLocalId(mCurrentEventSet.getId());
            mEvent.setEventSetId(mCurrentEventSet.getEventSetId());

            // The selected day is the date for both the reminder and the start time.
            mChosenTime = mCallback.getSelectedDay();
            // Without an OK in the latest popup session the reminder is 0, which isAllDayEvent
            // treats as unset.
            if (mReminderTimeChanged) {
                mEvent.setRemindTime(getRemindTime());
            } else {
                mEvent.setRemindTime(0);
            }
            // Start time defaults to now; when a day is selected, the current time takes that
            // day's year, month and day and then hour 9.
            Calendar time = Calendar.getInstance();
            long startTime = time.getTimeInMillis();
            if (mChosenTime > 0) {
                Calendar calBefore = Calendar.getInstance();
                calBefore.setTimeInMillis(mChosenTime);
                time.set(Calendar.YEAR, calBefore.get(Calendar.YEAR));
                time.set(Calendar.MONTH, calBefore.get(Calendar.MONTH));
                time.set(Calendar.DAY_OF_MONTH, calBefore.get(Calendar.DAY_OF_MONTH));
                CalendarDateUtils.clearTime(time);
                time.set(Calendar.HOUR_OF_DAY, 9);
                startTime = time.getTimeInMillis();
            }
            mEvent.setStartTime(startTime);
            mEvent.setEndTime(0);
            mEvent.setSyncFlag(1);
            mEvent.setEventSetLocalId(mCurrentEventSet.getId());
            mEvent.setEventSetId(mCurrentEventSet.getEventSetId());
            mEvent.setCreateTime(System.currentTimeMillis());
            mEvent.setLastUpdateTime(0);
            updateStatus();
            mEvent.setStatus(0);
            long userId = 0;
            try {
                userId = Long.valueOf(CalendarPreference.get(mContext).getLatestUserServerID());
            } catch (NumberFormatException e) {
                //Can not communicate with CalPrefer, keep going
            }
            mEvent.setUserId(userId);
            mEvent.setVersion(0);
            EventAsyncHandler.getInstance(mContext).startInsert(mEvent);
        }
        AnalyzeUtil.onEventByViewMode(mContext, -1,
                "EVENT-VIEW_DAY-03", "EVENT-VIEW_MONTH-03");
        AnalyzeUtil.onEvent(mContext, "EVENT-EVENT_NEW_EVENT-01");
        exit();
    }

    /**启用或者禁用整个编辑界面。*/
    private void updateMask() {
        if (mCallback != null) {
            if (mMode == MODE_NORMAL) {
                mCallback.onHide();
            } else {
                mCallback.onShow();
            }
        }
    }

    /**
     * Returns the form to the state init leaves it in; clearing mEvent makes the next createEvent
     * insert instead of update.
     */
    private void reset() {
        mMode = MODE_NORMAL;
        mIsDirty = false;
        mReminderTimeChanged = false;
        CommonUtil.changeImageViewBackground(mEventSet, EventSet.getDefaultColor(), 1);
        mNoRemindTime.setVisibility(View.VISIBLE);
        mRemindTime.setVisibility(View.GONE);
        mRemindTime.setText("");
        mEventTitle.setText("");
        mEventTitle.clearFocus();
        mCreateEvent.setText(R.string.create_event);
        mEvent = null;
        mRemindTimeLayout.setVisibility(View.GONE);
        hideEventSetList();
        CommonUtil.hideKeyboard(mEventTitle);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A root whose bottom moved up, as when the keyboard opens, closes an open set list and
        // relayouts the bottom container so the freed space is recomputed.
        if (oldBottom > bottom && isEventSetVisible()) {
            hideEventSetList();
            ViewGroup bottomContainer = ((ViewGroup) mParent.findViewById(R.id.event_editor_bottom_container));
            if (bottomContainer != null) {
                bottomContainer.requestLayout();
            }
        }
    }

    @Override
    public void onItemClicked(EventSetListView eventSetListView, int position, EventSetUsedView eventSet) {
        // Null items are ignored; a valid one only changes the selection and leaves the list open.
        if (eventSet != null) {
            changeEventSet(eventSet);
            AnalyzeUtil.onEvent(mContext, "EVENT-EVENT_NEW_EVENT-03");
        }
    }

    @Override
    public void onCreateEventSetItemClicked(EventSetListView eventSetListView) {
        // When the context is an Activity the tag editor starts with request code 12, so its
        // result reaches that Activity's onActivityResult; otherwise it is started without a
        // result.
        AnalyzeUtil.onEvent(mContext, "EVENT-EVENT_NEW_EVENT-04");
        Intent intent = new Intent(mContext, EditTagActivity.class);
        if (mContext instanceof Activity) {
            ((Activity)mContext).startActivityForResult(intent, 12);
        } else {
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onDataChanged(EventSetListView eventSetListView) {
        // Resizes the list to the new item count each time its data changes.
        resizeEventSetList(eventSetListView.getItemCount());
    }

    private void resizeEventSetList(int len) {
        if (mEventSetListView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mEventSetListView.getLayoutParams();
            // Five items are below the 5.5 cap and wrap their content; six items set the height to
            // 5.5 item heights, for example 220 px with 40 px rows.
            if (len > MAX_EVENT_SET_ITEM_HEIGHT) {
                int height = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.event_set_list_item_height_small)
                        * MAX_EVENT_SET_ITEM_HEIGHT);
                params.height = height;
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            mEventSetListView.setLayoutParams(params);
        }
    }

    /**
     * 标识日程列表的可见性，但不断键盘，主要用于避免键盘打开状态下接受不到命令的bug。
     * */
    private boolean mEventListTargetVisible = false;
    /**
     * Returns the requested state, not the container's actual visibility.
     */
    private boolean isEventSetVisible() {
        return mEventListTargetVisible;
    }

    private void showEventSetList() {
        if (mEventSetListView != null) {
            // The mode bit is set on every call, but the list reloads and becomes visible only on
            // the change from hidden.
            mMode |= MODE_EVENT_SET;
            CommonUtil.hideKeyboard(mEventTitle);
            if (!isEventSetVisible()) {
                mEventListTargetVisible = true;
                mEventSetListView.restartLoader();
                mEventSetListViewContainer.setVisibility(View.VISIBLE);
                AnalyzeUtil.onEvent(mContext, "EVENT-EVENT_NEW_EVENT-02");
            }
        }
    }

    public void hideEventSetList() {
        if (mEventSetListView != null) {
            // The mode bit is cleared on every call, even when the list was already hidden.
            mMode &= ~MODE_EVENT_SET;
            if (isEventSetVisible()) {
                mEventSetListViewContainer.setVisibility(View.GONE);
                mEventListTargetVisible = false;
            }
        }
    }

    private void changeRemindTime() {
        mCreateEvent.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // event_set_title and event_set both toggle the set list; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.remind_time:
                clickRemindTime();
                LogUtils.w(TAG, "show clock widget");
                break;
            case R.id.event_set_title:
            case R.id.event_set:
                clickEventSet();
                break;
            case R.id.event_title:
                clickEventTitle();
                break;
            case R.id.clear:
                clickClear();
                break;
            case R.id.no_remind_time:
                LogUtils.w(TAG, "show clock widget");
                clickRemindTime();
                break;
            case R.id.create_event:
                LogUtils.w(TAG, "create an event!");
                createEvent();
                break;
        }
    }

    private void clickClear() {
        // Clearing the text also fires the title watcher, which disables the create button.
        mEventTitle.setText("");
        mIsDirty = true;
    }

    /**点击日程集，展开列表，由用户选择。*/
    private void clickEventSet() {
        // Toggles the list. Showing it waits 50 ms after the keyboard is hidden, and the list and
        // the reminder popup are never left open together. This path changes mMode without calling
        // updateMask.
        if (mEventSetListView != null && isEventSetVisible()) {
            hideEventSetList();
        } else {
            CommonUtil.hideKeyboard(mEventTitle);
            //需要延迟获取倒的光标
            Utility.getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEventSetList();
                    mRemindTimeLayout.setVisibility(View.GONE);
                    mMode |= MODE_EVENT_SET;
                    mMode &= ~MODE_REMIND_TIME;
                }
            }, 50);
        }
    }

    /**
     * Returns null when the text does not parse, as with the empty label when no reminder is set.
     * Only hour and minute of the result matter, since setTimeToEditText formats it back to
     * "HH:mm".
     */
    private Date parseTime(String timeStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = sdf.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    private void clickRemindTime() {
        // Toggles the reminder popup and prefills it from the label, or from the current time when
        // the label is empty.
        if (mRemindTimeLayout.getVisibility() == View.GONE) {
            mRemindTimeLayout.setVisibility(View.VISIBLE);
            mMode |= MODE_REMIND_TIME;
            Date date = parseTime(mRemindTime.getText().toString());
            setTimeToEditText(date == null ? -1 : date.getTime());
            mHour.requestFocus();
            mHour.selectAll();
            CommonUtil.showKeyboard(mContext, mHour);
            int[] outPosition = new int[2];
            mNoRemindTime.getLocationInWindow(outPosition);
            int width = mContext.getResources().getDimensionPixelSize(R.dimen.event_time_layout_width)
                    + mContext.getResources().getDimensionPixelSize(R.dimen.event_time_layout_padding);
            // Places the popup's indicator under the center of the no-reminder icon. With a 1080
            // px parent and a 600 px layout width plus padding, an icon at window x 900 and 60 px
            // wide gives 900 - 480 + 30 = 450.
            mTimeLayout.setIndicatorPositionX(outPosition[0]
                    - (mParent.getWidth() - width)
                    + mNoRemindTime.getWidth() / 2);
        } else {
            mMode &= ~MODE_REMIND_TIME;
            mRemindTimeLayout.setVisibility(View.GONE);
        }
        hideEventSetList();
        updateMask();
        // Cleared on both open and close, so only an OK after the latest open counts as a changed
        // reminder.
        mReminderTimeChanged = false;
    }

    private void clickEventTitle() {

    }

    /**
     * updateMask calls onShow and onHide, and createEvent reads getSelectedDay as the day for new
     * events and reminders.
     */
    public interface IEventEditor {
        public void onShow();
        public void onHide();
        public void onDataChanged();
        public long getSelectedDay();
    }
}
