/*
 * Runs the main calendar screen around one main-pane fragment chosen by view type, with a left
 * drawer, a memo drawer and an event editor added on top. All of these are driven by the shared
 * CalendarController. The activity registers itself and the current pane as event handlers under
 * two fixed keys. Controller requests such as create, view, go-to and title updates therefore
 * reach it, and it swaps panes, opens the editor or starts the info screen. A content observer,
 * registered only between onResume and onPause, turns any provider change into an events-changed
 * broadcast. The view type and the selected time survive recreation through the saved instance
 * state.
 */
package com.android.calendar;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.android.calendar.agenda.AgendaFragment;
import com.android.calendar.event.EditEventFragment;
import com.android.calendar.event.nlpwizard.speechversion.SpeechPanelController;
import com.android.calendar.utils.PermissionHelper;
import com.android.calendar.view.BackPressedListener;
import com.android.calendar.view.DrawerFragment;
import com.android.calendar.view.MemoDrawerFragment;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.nlp.NLPResultV2;
import com.velberia.calendar.nlp.NlpClient;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.utils.AccountUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main screen: one of the four views (agenda 1, day 2, week 3, month 4) in the main pane,
 * the side drawer, the memo drawer, the event editor over the views and the add button, which
 * creates an event on a tap and starts speech input on a hold.
 */
public class AllInOneActivity extends AppCompatActivity implements CalendarController.EventObserver,
        CalendarController.DrawerStateListener, PermissionHelper.PermissionGrantedCallback,
        PermissionHelper.PermissionDeniedCallback {

    /**
     * Intent action that makes handleIntent ask for the GET_ACCOUNTS permission, both when the
     * activity starts and when it is already running and receives it through onNewIntent.
     */
    public static final String ACTION_REQUEST_PERMISSION = "com.velberia.calendar.REQUEST_PERMISSION";
    public static final String EXTRA_VIEW_TYPE = "extra_view_type";

    /**
     * These values are what setMainPane, switchView and GO_TO requests take, and the one on screen
     * is saved under EXTRA_VIEW_TYPE.
     */
    public static final int VIEW_AGENDA = 1;
    public static final int VIEW_DAY = 2;
    public static final int VIEW_WEEK = 3;
    public static final int VIEW_MONTH = 4;

    /**
     * Keys for handlers registered with the controller: the activity keeps key 0 for its lifetime,
     * while key 1 always names the pane fragment now on screen, so replacing the pane re-registers
     * under the same key.
     */
    private static final int HANDLER_KEY_ACTIVITY = 0;
    private static final int HANDLER_KEY_MAIN_PANE = 1;
    /**
     * Request code of the GET_ACCOUNTS request; the granted and denied callbacks ignore any other
     * code.
     */
    private static final int REQUEST_ACCOUNTS_PERMISSION = 2;

    /**
     * onBackPressed and finish look up the memo drawer and the editor by these tags, so the tag
     * given when adding a fragment must match.
     */
    private static final String TAG_MAIN_PANE = "main_pane";
    private static final String TAG_MEMO = "memo_drawer";
    private static final String TAG_EDIT_EVENT = "edit_event";

    private CalendarController controller;
    private DrawerLayout drawerLayout;
    private DrawerFragment drawerFragment;
    private Fragment currentFragment;
    /**
     * Always one of the VIEW_* values, because setMainPane turns an unknown type into VIEW_MONTH
     * before storing it.
     */
    private int currentViewType;
    private SpeechPanelController speechPanelController;
    private GestureDetector addButtonGestures;
    /**
     * Keeps the onResume/onPause pairing balanced, so the permission receiver is registered at
     * most once while resumed.
     */
    private boolean permissionReceiverRegistered;

    /** Any change of the calendar data (edits, sync, memos) makes the views reload their events. */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            controller.sendEvent(AllInOneActivity.this, CalendarController.EVENTS_CHANGED, null, null, -1L, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_in_one);
        // The controller is fetched and this activity registered before setMainPane runs, because
        // setMainPane registers the pane through the same controller.
        controller = CalendarController.getInstance(this);
        controller.registerEventHandler(HANDLER_KEY_ACTIVITY, this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        FragmentManager fm = getFragmentManager();
        // After recreation the framework restores the drawer fragment into its container, so it is
        // reused instead of a second one being added.
        drawerFragment = (DrawerFragment) fm.findFragmentById(R.id.left_drawer);
        if (drawerFragment == null) {
            drawerFragment = new DrawerFragment();
            fm.beginTransaction().replace(R.id.left_drawer, drawerFragment).commit();
        }

        // A fresh start opens the month view at the current time; a recreated activity reopens the
        // view type and date that onSaveInstanceState saved under the same keys.
        int viewType = VIEW_MONTH;
        long millis = System.currentTimeMillis();
        if (savedInstanceState != null) {
            viewType = savedInstanceState.getInt(EXTRA_VIEW_TYPE, VIEW_MONTH);
            millis = savedInstanceState.getLong("extra_date", millis);
        }
        // The controller's time is set first because switchView, createEventAtSelectedTime and
        // onSaveInstanceState later read it as the selected day.
        controller.setTime(millis);
        // This runs on recreation too, so a pane restored by the framework is replaced by a new
        // fragment that is registered as the pane handler.
        setMainPane(viewType, millis);

        setupAddButton();
        CalendarController.syncDayInfo(this);
        // a guest opening the app for the first time gets the account and the primary calendar
        AccountUtils.ensurePrimaryCalendar(getApplicationContext());
        // Only an ACTION_REQUEST_PERMISSION intent does anything here; every other launch intent
        // is ignored.
        handleIntent(getIntent());
    }

    private void setupAddButton() {
        View addButton = findViewById(R.id.add_event_button);
        speechPanelController = new SpeechPanelController(this);
        speechPanelController.setAnchorView(findViewById(R.id.speech_cover));
        addButtonGestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                createEventAtSelectedTime();
                return true;
            }
        });
        // A tap creates an event; a hold is handed to the speech panel.
        addButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event goes to both. The detector only reports a completed single
                // tap, while the speech panel's return value decides whether the button consumes
                // the event.
                addButtonGestures.onTouchEvent(event);
                return speechPanelController.handleTouch(v, event, AllInOneActivity.this);
            }
        });
    }

    /**
     * A new event on the selected day: today starts at the next full hour, other days at 9:00.
     */
    private void createEventAtSelectedTime() {
        Time start = new Time();
        start.set(controller.getTime());
        Time now = new Time();
        now.setToNow();
        // Example: the selected day is today and it is 14:35, so the start becomes 15:00 and the
        // event runs to 16:00. At 23:20 the hour becomes 24 and normalize rolls it to 00:00 of the
        // next day. Any other selected day gives 09:00 to 10:00 on that day.
        if (start.year == now.year && start.yearDay == now.yearDay) {
            start.set(now);
            start.hour++;
        } else {
            start.hour = 9;
        }
        start.minute = 0;
        start.second = 0;
        // normalize(true) ignores the daylight-saving flag and recomputes it, turning the possibly
        // overflowed fields into a valid time in millis.
        long startMillis = start.normalize(true);
        // Sent as an EVENT_CREATE request through the controller instead of opening the editor
        // directly; this activity handles that type in handleEvent. The end is always one hour
        // (3600000 ms) after the start.
        controller.sendEventRelatedEvent(this, CalendarController.EVENT_CREATE, -1L, startMillis,
                startMillis + 3600000L, 0, 0, -1L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent before it is handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && ACTION_REQUEST_PERMISSION.equals(intent.getAction())) {
            PermissionHelper.getInstance().requestPermissions(this, REQUEST_ACCOUNTS_PERMISSION,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This activity is passed as both the granted and the denied callback, which act only on
        // REQUEST_ACCOUNTS_PERMISSION.
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults,
                this, this);
    }

    @Override
    public void onPermissionGranted(int requestCode, String permission) {
        if (requestCode == REQUEST_ACCOUNTS_PERMISSION) {
            // The account could not be looked up without the permission: ensure it now.
            AccountUtils.ensurePrimaryCalendar(getApplicationContext());
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, String permission) {
        if (requestCode == REQUEST_ACCOUNTS_PERMISSION) {
            PermissionHelper.getInstance().sendPermissionBroadcast(this, permission);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!permissionReceiverRegistered) {
            PermissionHelper.getInstance().registerPermissionReceiver(this);
            permissionReceiverRegistered = true;
        }
        // With notifyForDescendants true, a change under any URI of the provider authority
        // triggers onChange. Unregistering in onPause means no reload requests are sent while the
        // screen is paused.
        getContentResolver().registerContentObserver(CalendarContract2.authorityUri, true, observer);
        // The drawer's mode highlight is refreshed from currentViewType on every resume.
        drawerFragment.updateModeSelection(currentViewType);
        checkClipboard();
    }

    /**
     * Text copied while clipboard listening is on is offered once, when it names a time, as a
     * new event at that time.
     */
    private void checkClipboard() {
        WpsCalendarPrefs prefs = WpsCalendarPrefs.getInstance(this);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Nothing happens unless listening is on, a copy was recorded (timestamp not 0) and the
        // clipboard holds at least one item.
        if (!prefs.isListenClipboard() || prefs.getLastCopyTimestamp() == 0 || !clipboard.hasPrimaryClip()
                || clipboard.getPrimaryClip().getItemCount() == 0) {
            return;
        }
        // The timestamp is cleared before the analysis starts, so the same copy is not analysed
        // again on the next resume, even when the request fails or finds no time.
        prefs.setLastCopyTimestamp(0);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the last item of the clip is read; an item without text gives null and stops here.
        CharSequence text = clip.getItemAt(clip.getItemCount() - 1).getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final String content = text.toString();
        NlpClient.getInstance(this).requestTimeAnalysis(content, new Callback<NLPResultV2>() {
            @Override
            public void success(final NLPResultV2 result, Response response) {
                // The reply is asynchronous. The offer is made only when a start time was found
                // (not -1) and the activity is not finishing, and the failure callback below drops
                // errors silently.
                if (result == null || result.getStartTimeInMillis() == -1 || isFinishing()) {
                    return;
                }
                ClipboardDialog dialog = new ClipboardDialog();
                Bundle args = new Bundle();
                args.putString("content_clipboard", content);
                dialog.setArguments(args);
                dialog.setCopyListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long start = result.getStartTimeInMillis();
                        long end = result.getEndTimeInMillis();
                        // The title falls back to the whole copied text when the analysis gives no
                        // content. An end that is not after the start becomes start plus one hour,
                        // for example 10:00 to 10:00 becomes 10:00 to 11:00.
                        String title = TextUtils.isEmpty(result.getContent()) ? content : result.getContent();
                        controller.createEvent(AllInOneActivity.this, CalendarController.EVENT_CREATE, -1L,
                                start, end > start ? end : start + 3600000L, -1, -1,
                                result.getAllDay() ? CalendarController.EXTRA_ALL_DAY : 0L, -1L, title, -1L, 0,
                                null, null);
                    }
                });
                // commitAllowingStateLoss is used because the reply can arrive after
                // onSaveInstanceState, when a plain commit would throw.
                getFragmentManager().beginTransaction().add(dialog, ClipboardDialog.TAG)
                        .commitAllowingStateLoss();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        }, prefs.getLatestUserToken());
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the observer and the permission receiver are registered only while
        // resumed.
        getContentResolver().unregisterContentObserver(observer);
        if (permissionReceiverRegistered) {
            PermissionHelper.getInstance().unregisterPermissionReceiver(this);
            permissionReceiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys that onCreate reads back. The date is the controller's current selected time,
        // not the time the pane was opened with.
        outState.putInt(EXTRA_VIEW_TYPE, currentViewType);
        outState.putLong("extra_date", controller.getTime());
    }

    @Override
    protected void onDestroy() {
        // This removes both handlers, including the pane registered under HANDLER_KEY_MAIN_PANE.
        controller.deregisterAllEventHandlers();
        super.onDestroy();
    }

    public int getCurrentViewType() {
        return currentViewType;
    }

    /**
     * Shows the view of the given type at the controller's time.
     */
    public void switchView(int viewType) {
        // Asking for the view already on screen does nothing, so the pane is not rebuilt and keeps
        // its position.
        if (viewType != currentViewType) {
            setMainPane(viewType, controller.getTime());
        }
    }

    private void setMainPane(int viewType, long millis) {
        Fragment fragment;
        Bundle args = new Bundle();
        // An unknown type falls into the month branch and is stored as VIEW_MONTH.
        switch (viewType) {
            case VIEW_AGENDA:
                fragment = new AgendaFragment();
                args.putLong(AgendaFragment.EXTRA_TIME, millis);
                break;
            case VIEW_DAY:
                fragment = new DayAgendaListFragment();
                Time time = new Time();
                time.set(millis);
                // The day pager takes the day as a Julian day.
                args.putInt("extra_time_in_millis", Time.getJulianDay(millis, time.gmtoff));
                break;
            case VIEW_WEEK:
                fragment = new DayFragment();
                args.putLong(DayFragment.EXTRA_TIME, millis);
                // The week view is the day fragment showing seven days.
                args.putInt(DayFragment.EXTRA_NUM_DAYS, 7);
                break;
            case VIEW_MONTH:
            default:
                viewType = VIEW_MONTH;
                CalendarMonthFragment month = new CalendarMonthFragment();
                args.putLong("extra_date", millis);
                // Before its pager exists the month view only keeps the day to open.
                month.goToMillis(millis);
                fragment = month;
                break;
        }
        fragment.setArguments(args);
        // The old pane is deregistered before the new one takes the same key, so only one pane
        // receives controller events. Every pane fragment must implement EventObserver for this
        // cast to hold.
        controller.deregisterEventHandler(HANDLER_KEY_MAIN_PANE);
        controller.registerEventHandler(HANDLER_KEY_MAIN_PANE, (CalendarController.EventObserver) fragment);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.main_pane, fragment, TAG_MAIN_PANE);
        // The replaced pane is not put on the back stack, so back never returns to an earlier view
        // this way. commitAllowingStateLoss lets a GO_TO request switch panes even after state was
        // saved.
        ft.commitAllowingStateLoss();
        // currentFragment is set before the transaction runs, so updateTitleDate below already
        // targets the new pane.
        currentFragment = fragment;
        currentViewType = viewType;
        if (drawerFragment != null) {
            drawerFragment.updateModeSelection(viewType);
        }
        updateTitleDate(millis);
    }

    /**
     * Called by the fragment on screen when it resumes.
     */
    public void setCurrentFragment(Fragment fragment) {
        // updateTitleDate sets the toolbar title only on the fragment recorded here.
        currentFragment = fragment;
    }

    /**
     * Shows the month of the given time in the toolbar of the view on screen.
     */
    public void updateTitleDate(long millis) {
        Time time = new Time();
        time.set(millis);
        // Time.month is 0-based, so March (2) is shown as 3. The activity title is set whether or
        // not the pane has a toolbar.
        String title = getString(R.string.year_month, time.year, time.month + 1);
        if (currentFragment instanceof BaseToolBarFragment) {
            ((BaseToolBarFragment) currentFragment).setTitle(title);
        }
        setTitle(title);
    }

    public void showMemoDrawer() {
        FragmentManager fm = getFragmentManager();
        // A request while the memo drawer is present is ignored, so this method never adds a
        // second one.
        if (fm.findFragmentByTag(TAG_MEMO) != null) {
            return;
        }
        fm.beginTransaction()
                .add(R.id.memo_pane, new MemoDrawerFragment(), TAG_MEMO)
                .addToBackStack(TAG_MEMO)
                .commit();
    }

    @Override
    public void onDrawerStateChanged(boolean open) {
        // GravityCompat.START is the left side in left-to-right layouts and the right side in
        // right-to-left ones.
        if (open) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // Back closes the topmost thing first, in this order: the speech panel, the side drawer,
        // the editor, the memo drawer, any other back-stack entry, then a non-month view goes back
        // to month. Only the month view leaves the activity.
        if (speechPanelController != null && speechPanelController.hideIfShowing(fm)) {
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment editor = fm.findFragmentByTag(TAG_EDIT_EVENT);
        // The editor decides for itself what back does.
        if (editor instanceof BackPressedListener) {
            ((BackPressedListener) editor).onBackPressed();
            return;
        }
        Fragment memo = fm.findFragmentByTag(TAG_MEMO);
        if (memo instanceof MemoDrawerFragment) {
            MemoDrawerFragment memoFragment = (MemoDrawerFragment) memo;
            // Back first leaves the memo list's edit mode, then closes the memo drawer.
            if (!memoFragment.refreshMenuIconFromUpgrade()) {
                memoFragment.onBackPressed();
            }
            return;
        }
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return;
        }
        if (currentViewType != VIEW_MONTH) {
            switchView(VIEW_MONTH);
            return;
        }
        super.onBackPressed();
    }

    /** The event editor over the views closes itself with finish(): close only the editor. */
    @Override
    public void finish() {
        // While the editor is added, finish only pops the back stack, which removes the editor's
        // transaction and leaves the activity open.
        Fragment editor = getFragmentManager().findFragmentByTag(TAG_EDIT_EVENT);
        if (editor != null && editor.isAdded()) {
            getFragmentManager().popBackStack();
            return;
        }
        super.finish();
    }

    @Override
    public long getSupportedEventTypes() {
        // Bit mask of request types; handleEvent ignores any other type.
        return CalendarController.EVENT_CREATE | CalendarController.EVENT_VIEW | CalendarController.GO_TO
                | CalendarController.UPDATE_TITLE;
    }

    @Override
    public void handleEvent(CalendarController.EventUpdate event) {
        if (event.eventType == CalendarController.EVENT_CREATE) {
            openEventEditor(event);
        } else if (event.eventType == CalendarController.EVENT_VIEW) {
            openEventInfo(event.id, event.startTime.toMillis(false), event.endTime.toMillis(false));
        } else if (event.eventType == CalendarController.GO_TO) {
            long millis = event.selectedTime.toMillis(false);
            // A viewType of 0 keeps the current view, and so does a request for the view already
            // shown. Either way only the title changes; for example, GO_TO with VIEW_WEEK while
            // week is shown just updates the title.
            if (event.viewType != 0 && event.viewType != currentViewType) {
                setMainPane(event.viewType, millis);
            } else {
                updateTitleDate(millis);
            }
        } else if (event.eventType == CalendarController.UPDATE_TITLE) {
            // An UPDATE_TITLE request without a time is ignored.
            if (event.selectedTime != null) {
                updateTitleDate(event.selectedTime.toMillis(false));
            }
        }
    }

    private void openEventInfo(long eventId, long startMillis, long endMillis) {
        // The id becomes the last path segment, which EventInfoActivity.readIntent parses back.
        // With SINGLE_TOP and REORDER_TO_FRONT, an existing info screen is brought forward and
        // gets the intent in onNewIntent instead of a new one being created.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.withAppendedPath(CalendarContract2.CalendarColumns2.contentUri, String.valueOf(eventId));
        intent.setData(uri);
        intent.setClass(this, EventInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // These extra keys are the ones EventInfoActivity.readIntent reads for the occurrence.
        intent.putExtra("beginTime", startMillis);
        intent.putExtra("endTime", endMillis);
        startActivity(intent);
    }

    /**
     * Opens the event editor over the views for a new event with the request's times and, from a
     * draft, its title, calendar, colour, place and repeat rule.
     */
    private void openEventEditor(CalendarController.EventUpdate event) {
        long startMillis = event.startTime.toMillis(false);
        // A missing end reads as 0, and any end that is not after the start becomes one hour
        // later; for example, a 9:00 start with no end gives 9:00 to 10:00.
        long endMillis = event.endTime == null ? 0L : event.endTime.toMillis(false);
        if (endMillis <= startMillis) {
            endMillis = startMillis + 3600000L;
        }
        Bundle args = new Bundle();
        args.putLong("event_id", event.id);
        args.putLong("beginTime", startMillis);
        args.putLong("endTime", endMillis);
        args.putBoolean("allDay", event.isAllDay());
        args.putString("title", event.title);
        args.putLong("calendar_id", event.calendarId);
        args.putInt("color", event.color);
        args.putString("location", event.location);
        args.putString("rrule", event.rrule);
        EditEventFragment editor = new EditEventFragment();
        editor.setArguments(args);
        // Added over the panes with a back-stack entry under the editor tag, which finish and
        // onBackPressed rely on to find and close it.
        getFragmentManager().beginTransaction()
                .add(R.id.edit_event_pane, editor, TAG_EDIT_EVENT)
                .addToBackStack(TAG_EDIT_EVENT)
                .commitAllowingStateLoss();
    }
}
