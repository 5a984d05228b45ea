/*
 * Runs the main calendar screen, which shows either a day fragment or a month fragment in one
 * container and keeps the title, the return-to-today arrows and mSelectedDay in step with the
 * dates the fragment reports through updateDate. onCreate restores the saved mode and event-set
 * filter from CalendarPreference, requests calendar and location permissions, adds the fragment,
 * and starts a cursor loader whose row count decides whether the update bar shows. Clicks, dialog
 * callbacks and editor callbacks lead into goToDay, the shared CalendarController, or an activity
 * started from here. Location updates are requested on every resume once permission exists, and
 * onDestroy removes them and tears down the loader and the upgrade checker.
 */
package com.velberia.calendar;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.dialog.AskDialog;
import com.velberia.calendar.dialog.DatePickerDialogFragment;
import com.velberia.calendar.dialog.EventSetFilterPickerDialogFragment;
import com.velberia.calendar.event.EventCursorAdapter;
import com.velberia.calendar.event.EventEditorController;
import com.velberia.calendar.event.EventsMonitor;
import com.velberia.calendar.model.CalendarLocationListener;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetUsedView;
import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.DebouncedClickListener;
import com.android.calendar.utils.ShareHelper;
import com.velberia.calendar.utils.UiUtilities;
import com.velberia.calendar.utils.Utility;
import com.velberia.upgradelibrary.UpgradeChecker;
import com.velberia.calendar.widget.calendar.BaseCalendarViewFragment;
import com.velberia.calendar.widget.calendar.CalendarDayFragment;
import com.velberia.calendar.widget.calendar.CalendarMonthFragment;
import com.velberia.calendar.widget.calendar.DayFragment;
import com.velberia.mail.utils.LogUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Calendar;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

public class MainActivity extends BaseActivity implements EventEditorController.IEventEditor,
            EventCursorAdapter.IEventOperation,
            DatePickerDialogFragment.DatePickerListener, DayFragment.OnFragmentInteractionListener,
            CalendarDayFragment.OnFragmentInteractionListener, LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, EventSetFilterPickerDialogFragment.EventSetPickerListener {
    public static final String TAG = "MainActivity";

    /**
     * Request code passed to requestPermissions in initPermissions and matched again in
     * onRequestPermissionsResult.
     */
    public static final int WRITE_EXTERNAL_CALENDAR_REQUEST_CODE = 1;

    /**
     * Request code for MeActivity; onActivityResult starts startSync only when that activity
     * returns resultCode 11.
     */
    public static final int REQUEST_CODE_SETTINGS = 11;
    /**
     * Request code whose result carries an event_set extra, which is handed to the editor
     * controller.
     */
    public static final int REQUEST_ADD_EVENT_SET = 12;
    /**
     * Mode values are also saved through CalendarPreference; switchView toggles between these two,
     * and getImageResourceForModeSwitcher gives each one its button icon.
     */
    public static final int CALENDAR_MONTH_MODE = 1;
    public static final int CALENDAR_DAY_MODE = 2;

    /**
     * Starts in day mode; onCreate replaces it with the stored mode only when that value is
     * positive.
     */
    private int mMode = CALENDAR_DAY_MODE;
    /**
     * Fragment currently in R.id.container; switchView replaces it, and title clicks, updateDate
     * and back handling ask it for unit comparisons.
     */
    BaseCalendarViewFragment mCalendarFragment;
    private View mContentRoot;
    /**
     * Loaded once from R.string.title_format on the first non-null call to updateTitle, then
     * reused.
     */
    private String mTitleFormatString;
    /**
     * Every use of the editor controller in this class is null-checked first.
     */
    private EventEditorController mEventEditorController;
    private Timer mTimer;
    /**
     * Only updateDate changes this value, and it copies in millis from the fragment or the picker;
     * new events start at this time, and the date picker opens on it.
     */
    Calendar mSelectedDay = Calendar.getInstance();
    private TextView mTitle;
    private ImageView mBackToTodayBtn;
    private ImageView mForwardToTodayBtn;
    private View mNewEvent;
    private View mEventSet;
    private View mLoadingLayout;
    private View mEventUpdateBar;
    private TextView mEventUpdateMsg;

    private ImageView mCalendarModeSwitcher;
    private ImageView mEventSetFilter;

    /**
     * Both picker dialogs are created on first use and reused after that.
     */
    private DatePickerDialogFragment mDatePickerDialog;
    private EventSetFilterPickerDialogFragment mEventSetPickerDialog;

    /**
     * Cache for getCalendarController; use that method instead of this field.
     */
    private CalendarController mCalendarController;
    /**
     * Created on the first location request, reused for every later registration, and removed in
     * onDestroy.
     */
    private CalendarLocationListener mLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_calendar);
        // Runs the permission check before any views are looked up; the result comes back later
        // through onRequestPermissionsResult.
        initPermissions();

        mContentRoot = findViewById(R.id.main_content_layout);
        // Both fields refer to the same view id: one is used for visibility and click feedback,
        // the other as a TextView for the count text. The bar stays hidden until the loader
        // reports rows.
        mEventUpdateBar = findViewById(R.id.event_update_msg);
        mEventUpdateMsg = (TextView) findViewById(R.id.event_update_msg);
        mEventUpdateBar.setVisibility(View.GONE);
        mCalendarModeSwitcher = (ImageView) findViewById(R.id.calendar_mode_btn);
        mCalendarModeSwitcher.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                switchView();
            }
        });

        // A stored mode of zero or less leaves the day-mode default in place.
        int mode = CalendarPreference.get(this).getCalendarMode();
        if (mode > 0) {
            mMode = mode;
        }

        mEventSetFilter = (ImageView) findViewById(R.id.filter_event_set_btn);
        mEventSetFilter.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showFilterEventSetDialog();
            }
        });
        // Must run after mEventSetFilter is found, because updateEventSetFilterView sets that
        // view's image.
        initEventSetFilter();

        AnalyzeUtil.onEventByViewMode(getApplicationContext(), mMode, "EVENT-VIEW_DAY-00", "EVENT-VIEW_MONTH-00");

        // The first fragment opens on the current time; it uses the same BaseCalendarViewFgm tag
        // that switchView uses when it replaces the fragment.
        mCalendarFragment = getCalendarFragmentForMode(mMode, System.currentTimeMillis());
        if (mCalendarFragment != null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mCalendarFragment, "BaseCalendarViewFgm")
                    .commit();
        }

        mTitle = (TextView) findViewById(R.id.calendar_top_bar_title);
        UiUtilities.setBtnTouchColorFade(mTitle);
        mBackToTodayBtn = (ImageView) findViewById(R.id.back_to_today);
        mForwardToTodayBtn = (ImageView) findViewById(R.id.forward_to_today);
        mLoadingLayout = findViewById(R.id.loading_layout);
        mNewEvent = findViewById(R.id.new_event);
        mEventSet = findViewById(R.id.open_event_set);
        mNewEvent.setOnClickListener(this);
        mEventSet.setOnClickListener(this);

        // Runs after mMode has its final value, so the switcher icon matches the restored mode.
        updateContentAppearence();
        UpgradeChecker.hasNewVersion(this);
        com.android.calendar.CalendarController.syncDayInfo(this);
        // Handles a subscribe link only if the launch intent carries one.
        handleSubscribeEventSet();
        initLoader();
        UiUtilities.setBtnTouchColorFade(mEventUpdateBar);
        askLocationPermission();
    }

    /**
     * Copies the stored filter ids into the shared controller's filter set only when the set is
     * non-null and non-empty. It then picks the filter icon from the same stored ids, so null or
     * empty stored ids give the all-sets icon.
     */
    private void initEventSetFilter() {
        Set<Long> ids = CalendarPreference.get(getApplicationContext()).getEventSetFilterIds();
        if (ids != null && !ids.isEmpty()) {
            getCalendarController().getEventSetFilter().addAll(ids);
        }
        updateEventSetFilterView(ids);
    }

    /**
     * Acts only when the scheme is app, the data Uri is present, and the action query parameter
     * equals subscribe in any case. If CommonUtil.loginCheck passes, the data query parameter goes
     * to ShareHelper.handleShareResponse. Any other launch intent leaves this method without
     * effect.
     */
    private void handleSubscribeEventSet() {
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        if ("app".equals(scheme) && uri != null && "subscribe".equalsIgnoreCase(uri.getQueryParameter("action"))) {
            if (CommonUtil.loginCheck(MainActivity.this)) {
                String data = uri.getQueryParameter("data");
                ShareHelper shareHelper = new ShareHelper(MainActivity.this);
                shareHelper.handleShareResponse(data);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // BaseActivity handles the click first; this method then dispatches by view id and ignores
        // a null view.
        super.onClick(view);
        if (view != null) {
            switch (view.getId()) {
                case R.id.drawer_toggle_btn:
                    Intent intent = new Intent(this, MeActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    break;
                case R.id.calendar_top_bar_title:
                    // When the fragment's isSameUnitValue puts today and the selected day in the
                    // same unit, tapping the title opens the date picker; otherwise the tap jumps
                    // back to today.
                    if (mCalendarFragment.isSameUnitValue(Calendar.getInstance(), mSelectedDay)) {
                        showDatePickerDialog();
                    } else {
                        goToToday();
                    }
                    break;
                case R.id.back_to_today:
                case R.id.forward_to_today:
                    goToToday();
                    break;
                case R.id.filter_event_set_btn:
                    showFilterEventSetDialog();
                    break;
                case R.id.event_update_msg:
                    // Reuses the intent variable declared in the drawer case, since every case
                    // shares one switch scope.
                    intent = new Intent(MainActivity.this, EventSetEventListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.new_event:
                    intent = new Intent(this, EventDetailActivity.class);
                    // The event editor opens with startTime set to the selected day in epoch
                    // millis.
                    intent.putExtra("startTime", mSelectedDay.getTimeInMillis());
                    startActivity(intent);
                    AnalyzeUtil.onEventByViewMode(mContext, mMode, "EVENT-VIEW_DAY-02", "EVENT-VIEW_MONTH-02");
                    break;
                case R.id.open_event_set:
                    CommonUtil.showAllEventSetsActivity(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a WeChat webpage message for the chat-session scene, gives it a random UUID as
     * transaction id, and sends it through an IWXAPI created for APP_ID.
     */
    private void showShare() {
        final String APP_ID = "YOUR_WECHAT_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.baidu.com";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "WebPage Title";
        msg.description = "WebPage Description";
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = UUID.randomUUID().toString();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An add-event-set result copies color, title, both ids, user id and the public flag from
        // the returned EventSet into an EventSetUsedView. It applies that view to the editor,
        // records the analytics event and closes the editor's set list. No editor, null data or a
        // missing extra skips all of this.
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                if (resultCode == 11) {
                    startSync();
                }
                break;
            case REQUEST_ADD_EVENT_SET:
                if (mEventEditorController != null && data != null) {
                    EventSet set = data.getParcelableExtra("event_set");
                    if (set != null) {
                        EventSetUsedView usedView = new EventSetUsedView();
                        usedView.setColor(set.getColor());
                        usedView.setTitle(set.getTitle());
                        usedView.setId(set.getId());
                        usedView.setEventSetId(set.getEventSetId());
                        usedView.setUserId(set.getUserId());
                        usedView.setIsPublic(set.getIsPublic());
                        mEventEditorController.changeEventSet(usedView);
                        AnalyzeUtil.onEvent(mContext, "EVENT-EVENT_NEW_EVENT-03");
                        mEventEditorController.hideEventSetList();
                    }
                }
        }
    }

    /**
     * Day mode builds the fragment with CalendarDayFragment.newInstance; month mode builds a plain
     * CalendarMonthFragment; any other mode returns null. Each created fragment then gets a fresh
     * Bundle holding extra_date, and setArguments replaces any arguments newInstance had set.
     */
    private BaseCalendarViewFragment getCalendarFragmentForMode(int mode, long selectedTime) {
        BaseCalendarViewFragment fragment = null;
        switch (mode) {
            case CALENDAR_DAY_MODE:
                fragment = CalendarDayFragment.newInstance(selectedTime);
                break;
            case CALENDAR_MONTH_MODE:
                fragment = new CalendarMonthFragment();
                break;
        }
        if (fragment != null) {
            Bundle args = new Bundle();
            args.putLong("extra_date", selectedTime);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    protected void onResume() {
        // On every resume: the editor resumes, CommonUtil.commonSync runs, and location updates
        // are requested again, which picks up a permission granted while the activity was away.
        super.onResume();
        if (mEventEditorController != null) {
            mEventEditorController.onResume();
        }
        CommonUtil.commonSync(this);
        requestLocationUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the upgrade checker and loader 1105, ends the editor and unregisters the
        // location listener, all before super.onDestroy.
        com.velberia.upgradelibrary.utils.Utils.unregistConnectManager();
        UpgradeChecker.cleanUp(this);
        destroyLoader();
        if (mEventEditorController != null) {
            mEventEditorController.onDestroy();
        }
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is offered to the fragment first. If it declines, an editor whose mode is not 0
        // exits. Only then does the default back behavior run.
        if (mCalendarFragment != null && mCalendarFragment.onBackPressed()) {
            return;
        } else {
            if (mEventEditorController != null && mEventEditorController.getMode() != 0) {
                mEventEditorController.exit();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Both arrows are hidden first, so at most one ends up visible. If today and the selected day
     * fall in different units, a selected day after today shows back_to_today and an earlier one
     * shows forward_to_today. For example, a selected day later than today and outside today's
     * unit shows only the back arrow.
     */
    public void updateDate(Calendar calendar) {
        mSelectedDay.setTimeInMillis(calendar.getTimeInMillis());
        updateTitle(mSelectedDay);
        Calendar today = Calendar.getInstance();
        mBackToTodayBtn.setVisibility(View.GONE);
        mForwardToTodayBtn.setVisibility(View.GONE);
        if (!mCalendarFragment.isSameUnitValue(today, mSelectedDay)) {
            if (today.before(mSelectedDay)) {
                mBackToTodayBtn.setVisibility(View.VISIBLE);
            } else {
                mForwardToTodayBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Calendar.MONTH counts from zero, so one is added before formatting: a day whose MONTH field
     * is 2 is shown as month 3 next to its year. A null day clears the title.
     */
    public void updateTitle(Calendar day) {
        if (day != null) {
            if (mTitleFormatString == null) {
                mTitleFormatString = getString(R.string.title_format);
            }
            mTitle.setText(String.format(mTitleFormatString, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1));
        } else {
            mTitle.setText("");
        }
    }

    private void updateEventSetFilterView(Set<Long> eventSets) {
        // The all-sets icon shows when the set is null, empty, or contains -2; any other set shows
        // the filtered icon.
        boolean noFilter = eventSets == null || eventSets.isEmpty() || eventSets.contains(-2l);
        mEventSetFilter.setImageResource(noFilter ? R.drawable.btn_filter_event_set_all
                : R.drawable.btn_filter_event_set_filtered);
    }

    /**
     * Closes the picker and reloads the filter ids from preferences into the shared controller. It
     * then sends an EventInfo with eventType 1 through sendEvent and sets the icon from the
     * controller's current filter set.
     */
    @Override
    public void onPickEventSet() {
        dismissFilterEventSetDialog();
        CalendarController.EventInfo event = new CalendarController.EventInfo();
        event.eventType = 1L;
        getCalendarController().setEventSetFilter(CalendarPreference.get(getApplicationContext())
                .getEventSetFilterIds());
        getCalendarController().sendEvent(this, event);
        updateEventSetFilterView(getCalendarController().getEventSetFilter());
    }

    /**
     * The filter dialog is created once, with this activity as its listener so that onPickEventSet
     * runs. It is shown through the support fragment manager, while the date picker uses the
     * framework manager.
     */
    private void showFilterEventSetDialog() {
        if (mEventSetPickerDialog == null) {
            mEventSetPickerDialog = new EventSetFilterPickerDialogFragment();
            mEventSetPickerDialog.setPickerListener(this);
        }
        AnalyzeUtil.onEventByViewMode(this, mMode, "EVENT-VIEW_DAY-06", "EVENT-VIEW_MONTH-06");
        mEventSetPickerDialog.show(MainActivity.this.getSupportFragmentManager(), "EventSetFilterPickerDialogFragment");
    }

    private void dismissFilterEventSetDialog() {
        if (mEventSetPickerDialog != null) {
            mEventSetPickerDialog.dismiss();
        }
    }

    /**
     * Fetches the CalendarController instance with the application context on first call and
     * caches it in mCalendarController.
     */
    private CalendarController getCalendarController() {
        if (mCalendarController == null) {
            mCalendarController = CalendarController.getInstance(getApplicationContext());
        }
        return mCalendarController;
    }

    @Override
    public void onPickDate(Calendar day) {
        // Title and arrows are updated from the picked day before the fragment is asked to move
        // there.
        updateDate(day);
        goToDay(day.getTimeInMillis());
    }

    /**
     * Shows the single picker only when it is not already visible, preset each time to the current
     * selected day.
     */
    public void showDatePickerDialog() {
        if (mDatePickerDialog == null) {
            mDatePickerDialog = new DatePickerDialogFragment();
        }
        if (!mDatePickerDialog.isVisible()) {
            mDatePickerDialog.setTime(mSelectedDay.getTimeInMillis());
            mDatePickerDialog.show(getFragmentManager(), "DatePickerDialogFragment");
        }
    }

    /**
     * With no network, only a toast appears. With an empty stored server user id, the login screen
     * opens. Otherwise the loading layout shows for 3000 ms, then hides with a completion toast.
     */
    private void startSync() {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.showToast(this, R.string.network_unavailable);
        } else {
            String uid = CalendarPreference.get(this).getLatestUserServerID();
            if (TextUtils.isEmpty(uid)) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            } else {
                Utility.showToast(this, R.string.synchronizing);
                mLoadingLayout.setVisibility(View.VISIBLE);
                mLoadingLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mLoadingLayout.setVisibility(View.GONE);
                        Utility.showToast(MainActivity.this, R.string.have_synchronized);
                    }
                }, 3000);
            }
        }
    }

    /**
     * Does nothing while there is no fragment, for example when the mode value was unknown.
     */
    public void goToDay(long time) {
        if (mCalendarFragment != null) {
            mCalendarFragment.goToDay(time);
        }
    }

    public void goToToday() {
        goToDay(System.currentTimeMillis());
    }

    @Override
    public void onShow() {
        // While the editor is showing, the new-event and event-set buttons are hidden.
        mNewEvent.setVisibility(View.GONE);
        mEventSet.setVisibility(View.GONE);
    }

    @Override
    public void onHide() {
        // Hiding the editor also resets the root background to nav_bar_bg and restores both
        // buttons.
        mContentRoot.setBackgroundColor(getResources().getColor(R.color.nav_bar_bg));
        mNewEvent.setVisibility(View.VISIBLE);
        mEventSet.setVisibility(View.VISIBLE);
    }

    @Override
    public long getSelectedDay() {
        return mSelectedDay.getTimeInMillis();
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void doEdit(long eventId) {
        // Loads the event with that id and passes it to the editor; a missing event or a missing
        // editor does nothing.
        Event event = Event.restoreContentWithId(this, eventId);
        if (event != null && mEventEditorController != null) {
            mEventEditorController.initWithEvent(event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each time the window gains focus, the fragment recomputes its full-screen height.
        if (hasFocus && mCalendarFragment != null) {
            mCalendarFragment.updateFullScreenHeight(this);
        }
    }

    /**
     * On API 23 and higher, if either calendar permission is missing, one request asks for write
     * calendar, read calendar, fine location and coarse location in that order.
     * onRequestPermissionsResult reads grantResults by those positions. Returns false on every
     * path.
     */
    private boolean initPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[] { Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                    WRITE_EXTERNAL_CALENDAR_REQUEST_CODE);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A null or empty permissions array means the request was cancelled, so the index-based
        // checks below are skipped.
        if (permissions == null || permissions.length == 0) {
            LogUtils.w(TAG, "permission request is canceled!");
            return;
        }
        switch (requestCode) {
            case WRITE_EXTERNAL_CALENDAR_REQUEST_CODE:
                // Positions 0 and 1 are the calendar permissions; either grant makes the fragment
                // reload its events.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (mCalendarFragment != null) {
                        mCalendarFragment.reloadEvents();
                    }
                } else {
                    LogUtils.e(TAG, "permission " + permissions[0] + " has been denied");
                }
                // Positions 2 and 3 are the location permissions; either grant starts location
                // updates right away. A denial is only logged.
                if (grantResults[2] == PackageManager.PERMISSION_GRANTED
                        || grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdate();
                } else {
                    LogUtils.e(TAG, "permission " + permissions[2] + " has been denied");
                }
                break;
        }
    }

    /**
     * Exits the editor and takes the fragment's current selected time, or the current time if
     * there is no fragment. It logs the analytics event for the old mode, flips the mode, and
     * replaces the fragment with that time. The new mode is then saved and the switcher icon
     * refreshed.
     */
    private void switchView() {
        if (mEventEditorController != null) {
            mEventEditorController.exit();
        }
        long selectedTimeInMillis = System.currentTimeMillis();
        if (mCalendarFragment != null) {
            selectedTimeInMillis = mCalendarFragment.getCurrentSelectedTime();
            LogUtils.w(TAG, "selectedTimeInMillis: " + selectedTimeInMillis);
        }
        AnalyzeUtil.onEventByViewMode(this, mMode, "EVENT-VIEW_DAY-01", "EVENT-VIEW_MONTH-01");
        // Any mode other than day becomes day; only day becomes month.
        mMode = mMode == CALENDAR_DAY_MODE ? CALENDAR_MONTH_MODE : CALENDAR_DAY_MODE;
        mCalendarFragment = getCalendarFragmentForMode(mMode, selectedTimeInMillis);
        if (mCalendarFragment != null) {
            int enter = R.animator.flip_right_in;
            int out = R.animator.flip_right_out;
            int popEnter = R.animator.flip_left_in;
            int popExit = R.animator.flip_left_out;
            // Switching to month uses the flip-right animations, and switching to day uses
            // flip-left, each with the opposite pair for pop.
            if (mMode == CALENDAR_DAY_MODE) {
                enter = R.animator.flip_left_in;
                out = R.animator.flip_left_out;
                popEnter = R.animator.flip_right_in;
                popExit = R.animator.flip_right_out;
            }
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(enter, out, popEnter, popExit)
                    .replace(R.id.container, mCalendarFragment, "BaseCalendarViewFgm")
                    .commit();
        }
        CalendarPreference.get(this).setCalendarMode(mMode);
        updateContentAppearence();
    }

    /**
     * Day mode maps to btn_month_mode_w and month mode to btn_day_mode_w; an unknown mode yields
     * resource 0.
     */
    private int getImageResourceForModeSwitcher(int mode) {
        switch (mode) {
            case CALENDAR_DAY_MODE:
                return R.drawable.btn_month_mode_w;
            case CALENDAR_MONTH_MODE:
                return R.drawable.btn_day_mode_w;
            default:
                return 0;
        }
    }

    private void updateContentAppearence() {
        mCalendarModeSwitcher.setImageResource(getImageResourceForModeSwitcher(mMode));
    }

    @Override
    public void initWithEvent(Event event) {
        if (mEventEditorController != null) {
            mEventEditorController.initWithEvent(event);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void initLoader() {
        // Loader id 1105 must match the id in destroyLoader, or onDestroy would leave this loader
        // running.
        getLoaderManager().initLoader(1105, null, this);
    }

    private void destroyLoader() {
        getLoaderManager().destroyLoader(1105);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries events whose sync_flag equals 4, with the content projection and no sort order;
        // each change to the result calls onLoadFinished again.
        return new CursorLoader(this, EventContract.Event.CONTENT_URI,
                EventContract.Event.CONTENT_PROJECTION,
                "sync_flag=?",
                new String[] {String.valueOf(4)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A non-empty cursor starts EventsMonitor and shows the bar with its row count, zero rows
        // hide the bar, and a null cursor leaves it as it was.
        if (data != null) {
            int count = data.getCount();
            if (count > 0) {
                EventsMonitor.getInstance(getApplicationContext()).start();
                mEventUpdateBar.setVisibility(View.VISIBLE);
                mEventUpdateMsg.setText("已更新" + count + "条");
            } else {
                mEventUpdateBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The bar is hidden when the loader's data is reset.
        mEventUpdateBar.setVisibility(View.GONE);
    }

    /**
     * Runs only when CommonUtil reports location services off. It shows an AskDialog whose yes
     * button opens the system location settings and whose no button just dismisses.
     */
    private void askLocationPermission() {
        boolean isLocationEnabled = CommonUtil.isLocationEnabled(this);
        if (!isLocationEnabled) {
            LogUtils.w(TAG, "location is disabled!");
            final AskDialog dialog = new AskDialog(this, getString(R.string.request_location_permission_message),
                    getString(android.R.string.yes), getString(android.R.string.no));
            dialog.setYseButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    MainActivity.this.startActivity(myIntent);
                    dialog.dismiss();
                }
            });
            dialog.setNoButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void requestLocationUpdate() {
        final LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Returns early only when neither fine nor coarse location is granted; either one is
        // enough to register.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(TAG, "location permission deny!");
            return;
        }
        try {
            // Updates come from the network provider at most every 5 * 60 * 1000 = 300000 ms (five
            // minutes) and at least 1000 metres apart. The same listener object is registered on
            // every call, replacing its earlier registration, and this runs on each onResume.
            if (mLocationListener == null) {
                mLocationListener = new CalendarLocationListener(getApplicationContext());
            }
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 60 * 1000, 1000, mLocationListener);
        } catch (SecurityException e) {
            LogUtils.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, e.getMessage());
        }
    }

}
