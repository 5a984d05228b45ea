/*
 * Runs the calendar app's navigation drawer. It shows the signed-in user, the view-mode entries,
 * the list of app calendars, a system-calendar row and a Google-calendar group row, plus entries
 * for sync, search, settings, feedback and messages. Data arrive by two routes: LoaderManager
 * loaders for users, drawer calendars and unread messages, and an AsyncQueryHandler that both
 * queries the calendar table and writes its "visible" column. The system and Google group states
 * live in WpsCalendarPrefs, and changes are pushed to the CalendarController. onCreate must build
 * the query handler and seed the user id before onCreateView binds views and starts the loaders,
 * and onDestroyView tears those loaders down again.
 */
package com.android.calendar.view;

import android.accounts.Account;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.calendar.CalendarApplication;
import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.CalendarController;
import com.android.calendar.CalendarModel;
import com.velberia.calendar.GeneralPreferences;
import com.android.calendar.PersonalDetailActivity;
import com.android.calendar.SearchActivity;
import com.android.calendar.utils.PermissionHelper;
import com.android.multicalendar.CreateCalendarActivity;
import com.android.multicalendar.MemberAdapter;
import com.android.multicalendar.PreviewCalendarActivity;
import com.android.multicalendar.RuleQueryHandler;
import com.google.android.collect.Lists;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.Analytics;
import com.velberia.analytics.BaseFragment;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.DrawerSettingActivity;
import com.velberia.calendar.GoogleCalendarDetail;
import com.velberia.calendar.MessageActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.BugtagsResponse;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.User;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.CalendarException;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.calendar.utils.MultiClickListener;
import com.velberia.calendar.widget.DifferentColorCheckBox;
import com.velberia.calendar.wxapi.WXEntryActivity;
import com.velberia.crypto.CalendarConfig;
import com.velberia.device.DeviceId;
import com.velberia.calendar.provider.MessageContract;
import com.velberia.calendar.provider.UserContract;
import com.velberia.log.LogUtils;
import com.velberia.modle.FeedbackModel;
import com.velberia.calendar.provider.CalendarContract2.CalendarColors;
import com.velberia.upgradelibrary.UpgradeChecker;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;
import com.velberia.util.ViewUtils;
import com.velberia.view.FeedbackHomeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * The fragment is its own loader callback, preference listener, click listener, permission
 * callback and CalendarItemListener, so adapter rows, permission results and drawer clicks all
 * come back to methods of this class.
 */
public class DrawerFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks,
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        PermissionHelper.PermissionDeniedCallback, PermissionHelper.PermissionGrantedCallback,
        CalendarItemListener {

    private static final String TAG = "DrawerFragment";

    /**
     * Goes by what onCreateLoader builds: this id loads the users table, LOADER_CAL_QUERY_IN_DRAW
     * loads the drawer's calendars and LOADER_MSG_QUERY loads messages whose state is 1.
     */
    private static final int LOADER_CAL_QUERY = 2111;
    private static final int LOADER_MSG_QUERY = 1105;
    private static final int LOADER_CAL_QUERY_IN_DRAW = 2115;

    // Popup modes: a single calendar, the system calendar or the google calendars
    private static final int ACTION_CALENDAR = 0;
    /**
     * The system and Google modes are always paired with calendar id -1 by their callers, since
     * they act on a group and not on a single row.
     */
    private static final int ACTION_SYSTEM = 1;
    private static final int ACTION_GOOGLE = 2;

    private static final String[] defaultArgs = {"1"};
    /**
     * Shared by the AsyncQueryHandler queries and the drawer-calendar loader, so both cursors have
     * the same columns for the adapter. The last entry is a computed column named "primary" that
     * is true when account_name equals ownerAccount.
     */
    private static final String[] calendarProjection = {
            "_id",
            "account_type",
            "_sync_id",
            "calendar_displayName",
            "account_name",
            "name",
            "deleted",
            "calendar_description",
            "calendar_access_level",
            "calendar_timezone",
            "ownerAccount",
            "creator",
            "isPrimary",
            "calendar_color",
            "visible",
            "sync_events",
            "(account_name=ownerAccount) AS \"primary\""
    };

    /**
     * Built in initViews with a null cursor; its cursor is later supplied both by query token 1
     * and by the LOADER_CAL_QUERY_IN_DRAW loader, so whichever result lands last is what the list
     * shows.
     */
    private CalendarListAdapter calendarAdapter;
    private HeightChangeListView calendarListView;
    /**
     * Holds the cursor from query token 2, which selects Google-source calendars; onDestroy closes
     * it.
     */
    private Cursor googleCursor;
    /**
     * Set in initViews; requestUpdate and the search entry dereference it, so neither may run
     * before the views are built.
     */
    private CalendarController calendarController;


    private ImageView remindIcon;
    private ImageView feedbackIcon;
    private LinearLayout settingLayout;
    private TextView settingText;
    private ImageView messageIcon;
    private TextView agendaView;
    private TextView dayView;
    private TextView weekView;
    private TextView monthView;
    /**
     * Only one popup is kept at a time; showCalendarPopup dismisses the previous one and onStop
     * dismisses the current one.
     */
    private PopupWindow popupWindow;
    /**
     * Inflated once in onCreateView and reused as the content of every popup, so its listeners are
     * rebound on each showCalendarPopup call.
     */
    private View popupView;
    /**
     * Starts with only its id set (in onCreate and by userObserver); handleLoadResult replaces it
     * with the full row once the users loader returns a matching id.
     */
    private User user = new User();
    private View rootView;
    private DifferentColorCheckBox systemCheckBox;
    private LinearLayout googleCalendarLayout;
    /**
     * Created in onCreate; its query tokens are 1 for the calendar list and 2 for the Google
     * calendars, and its update calls reuse the same two tokens.
     */
    private AsyncQueryHandler queryHandler;
    private TextView userNameView;
    private ImageView userAvatarView;
    /**
     * User id to user name for every loaded user; the same instance is handed to the adapter,
     * which uses it to show calendar creator names.
     */
    private LongSparseArray<String> userNames = new LongSparseArray<>();
    /**
     * Looked up in onActivityCreated and again by userObserver; showCalendarPopup compares its
     * name with a calendar's owner account to decide whether sharing is offered.
     */
    private Account account;
    private final int loadFlag = 1;

    /**
     * Binds, in order, the four placeholders of the drawer-calendar selection: deleted=0, visible
     * not equal to 2, source not the Google provider (or null), and account_name not the inner
     * festival calendar.
     */
    String[] loaderArgs = new String[]{
            String.valueOf(0),
            String.valueOf(2),
            CalendarConfig.PROVIDER_GOOGLE,
            "inner_festival_calendar"
    };

    /**
     * Single bind value for the "source=?" selections that pick out Google-source calendars.
     */
    String[] sourceArgs = new String[]{
            CalendarConfig.PROVIDER_GOOGLE
    };

    public void setCalendarController(CalendarController calendarController){
        this.calendarController = calendarController;
    }


    /**
     * Binds every drawer view, so rootView must already be inflated; onCreateView calls this right
     * after inflating.
     */
    public void initViews() {
        remindIcon = (ImageView) rootView.findViewById(R.id.remind_icon);
        feedbackIcon = (ImageView) rootView.findViewById(R.id.new_feedback_icon);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.draw_setting_id);
        settingText = (TextView) rootView.findViewById(R.id.setting_icon_text);
        messageIcon = (ImageView) rootView.findViewById(R.id.act_message);
        agendaView = (TextView) rootView.findViewById(R.id.mode_agenda);
        dayView = (TextView) rootView.findViewById(R.id.mode_day);
        weekView = (TextView) rootView.findViewById(R.id.mode_week);
        monthView = (TextView) rootView.findViewById(R.id.mode_month);
        calendarListView = (HeightChangeListView) rootView.findViewById(R.id.draw_calendar_list_id);
        // Passing this fragment as the item listener routes each row's checkbox and details taps
        // to onCheckChanged and onDetailsClick.
        calendarAdapter = new CalendarListAdapter(getActivity().getApplicationContext(), null, this, userNames);
        calendarListView.setAdapter(calendarAdapter);
        calendarListView.setExpanded(true);
        userAvatarView = (ImageView)rootView.findViewById(R.id.user_avatar);
        userNameView = (TextView)rootView.findViewById(R.id.user_name);
        // The "add calendar" row reuses the calendar item layout, so its checkbox, details arrow
        // and creator name are hidden and a plus image is shown instead.
        LinearLayout calendarItemView = (LinearLayout) rootView.findViewById(R.id.add_calendar_item);
        ((DifferentColorCheckBox) calendarItemView.findViewById(R.id.calendar_check_box_id)).setVisibility(View
                .GONE);
        ((ImageView) calendarItemView.findViewById(R.id.calendar_add_image_id)).setVisibility(View.VISIBLE);
        ((TextView)(calendarItemView.findViewById(R.id.calendar_text_content_id))).setText(getResources()
                .getString(R.string.add_calendar_str));
        (calendarItemView.findViewById(R.id.calendar_item_details_image)).setVisibility(View.GONE);
        ((TextView) (calendarItemView.findViewById(R.id.create_name_text))).setVisibility(View.GONE);
        // The controller is fetched here, which is why requestUpdate and search depend on
        // initViews having run.
        setCalendarController(CalendarColorUtils.getCalendarController
                (getActivity()));
        googleCalendarLayout = (LinearLayout)rootView.findViewById(R.id.google_calendar_id);
        setupSystemCalendar();
        ViewUtils.setClickListenerById(rootView, R.id.mode_agenda, this);
        ViewUtils.setClickListenerById(rootView, R.id.mode_day, this);
        ViewUtils.setClickListenerById(rootView, R.id.mode_week, this);
        ViewUtils.setClickListenerById(rootView, R.id.mode_month, this);
        ViewUtils.setClickListenerById(rootView, R.id.add_calendar_item, this);
        ViewUtils.setClickListenerById(rootView, R.id.act_message, this);
        ViewUtils.setClickListenerById(rootView, R.id.user_avatar, this);
        ViewUtils.setClickListenerById(rootView, R.id.user_name, this);
        ViewUtils.setClickListenerById(rootView, R.id.uc_item_sync, this);
        ViewUtils.setClickListenerById(rootView, R.id.uc_item_search, this);
        ViewUtils.setClickListenerById(rootView, R.id.draw_user_feedback, this);
        // Also attaches this fragment's click listener to the settings layout, so the settings
        // entry depends on this call.
        setupBugtagsItem();
        refreshPlaceholder();
    }

    private void refreshPlaceholder() {
    }

    /**
     * The system calendar row has no table row of its own; its checked state is the
     * ShowSysCalendar preference, and tapping its details arrow opens the popup in system mode
     * with id -1.
     */
    private void setupSystemCalendar() {
        LinearLayout systemLayout = (LinearLayout)rootView.findViewById(R.id.system_calendar_id);
        systemCheckBox = (DifferentColorCheckBox)systemLayout.findViewById(R.id.calendar_check_box_id);
        ImageView expansionImage = (ImageView)systemLayout.findViewById(R.id.calendar_item_details_image);
        expansionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendarPopup(-1L, v, ACTION_SYSTEM);
            }
        });
        // Colour id 0 selects the default colour inside setupCalendarItem, but the next two lines
        // override it with the system calendar colour.
        setupCalendarItem(systemLayout, R.string.system_events_tag, 0, systemCheckBox);
        systemCheckBox.setBorderColor(CalendarColors.SYSTEM_CALENDAR_COLOR);
        systemCheckBox.setFillColor(CalendarColors.SYSTEM_CALENDAR_COLOR);
        boolean systemCalendarEnabled = WpsCalendarPrefs.getInstance(getActivity()).isShowSysCalendar();
        //if systemCalendar selected but not granted, disable it
        if (systemCalendarEnabled && !hasCalendarPermission()) {
            WpsCalendarPrefs.getInstance(getActivity()).setShowSysCalendar(false);
            systemCalendarEnabled = false;
        }
        // Shows the saved (and possibly just cleared) preference; without permission the row
        // always starts unchecked.
        systemCheckBox.updateCheckedState(systemCalendarEnabled, true);
        systemCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the checkbox or on the whole row is a plain toggle, hence
                // fromClick=false and the ignored checked argument.
                onSystemCalendarToggled(false, false);
            }
        });
        systemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSystemCalendarToggled(false, false);
            }
        });
    }

    /**
     * Sets the row label, hides the creator name and colours the checkbox; colorId 0 means
     * R.color.default_calendar_color, any other value is used as a colour resource id.
     */
    private void setupCalendarItem(View calendarLayout, int nameId, int colorId, DifferentColorCheckBox
            checkbox) {
        TextView textView = (TextView)calendarLayout.findViewById(R.id.calendar_text_content_id);
        TextView createName = (TextView)calendarLayout.findViewById(R.id.create_name_text);
        createName.setVisibility(View.GONE);
        textView.setText(nameId);
        if (colorId == 0) {
            checkbox.setBorderColor(getResources().getColor(R.color.default_calendar_color));
            checkbox.setFillColor(getResources().getColor(R.color.default_calendar_color));
        } else {
            checkbox.setBorderColor(getResources().getColor(colorId));
            checkbox.setFillColor(getResources().getColor(colorId));
        }
    }

    /**
     * The Google row is shown only when the user is logged in and show is true; show comes from
     * the "google_calendar_is_bind" application setting at the call sites. Listeners are
     * reattached on every call, replacing the previous ones.
     */
    private void updateGoogleCalendarVisibility(boolean show) {
        if (!WpsCalendarPrefs.isLoggedIn(getActivity())) {
            googleCalendarLayout.setVisibility(View.GONE);
        } else {
            googleCalendarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show){
                // The saved state maps -1 and 1 to checked and 0 to unchecked; any other value
                // leaves the checkbox as it was.
                int googleStatus = WpsCalendarPrefs.getInstance(getActivity()).getGoogleListVisible();
                final DifferentColorCheckBox googleCheckBox = (DifferentColorCheckBox)googleCalendarLayout.findViewById
                        (R.id.calendar_check_box_id);
                switch (googleStatus){
                    case -1:googleCheckBox.setCheckedState(true);break;
                    case 0:googleCheckBox.setCheckedState(false);break;
                    case 1:googleCheckBox.setCheckedState(true);break;
                }
                ImageView expansionImage = (ImageView)googleCalendarLayout.findViewById(R.id.calendar_item_details_image);
                setupCalendarItem(googleCalendarLayout, R.string.google_calendar_text, 0, googleCheckBox);
                expansionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCalendarPopup(-1L, v, ACTION_GOOGLE);
                    }
                });
                googleCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles first, then saves 1 or 0 from the new state and writes the same
                        // visibility to every Google-source calendar row, so preference and table
                        // stay in step.
                        googleCheckBox.toggleChecked(true);
                        WpsCalendarPrefs.getInstance(getActivity()).setGoogleListVisible(googleCheckBox.checked ? 1 : 0);
                        updateGoogleVisibility(googleCheckBox.checked);
                    }
                });
                googleCalendarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleCheckBox.toggleChecked(true);
                        WpsCalendarPrefs.getInstance(getActivity()).setGoogleListVisible(googleCheckBox.checked ? 1 : 0);
                        updateGoogleVisibility(googleCheckBox.checked);
                    }
                });
            }
        }
    }

    /**
     * With fromClick false the checkbox simply flips; with fromClick true it is set to checked,
     * and nothing happens if it already has that value. Example: onCalendarAction in calendar mode
     * calls (true, false); a checked box becomes unchecked, the preference is saved false and the
     * controller is asked to update, while an unchecked box is left alone.
     */
    private void onSystemCalendarToggled(boolean fromClick, boolean checked) {
        if (!fromClick || systemCheckBox.checked != checked) {
            // Without calendar permission the box is forced unchecked and neither the preference
            // nor the controller is touched.
            if (!hasCalendarPermission()) {
                systemCheckBox.updateCheckedState(false ,true);
            } else {
                if (!fromClick) {
                    systemCheckBox.toggleChecked(true);
                } else {
                    systemCheckBox.updateCheckedState(checked, false);
                }
                WpsCalendarPrefs.getInstance(getActivity()).setShowSysCalendar(systemCheckBox.checked);
                requestUpdate();
            }
        }
    }

    /**
     * Notify calendar controller to update.
     */
    private void requestUpdate() {
        // Callers invoke this after the system-calendar preference changes; the event type 128L
        // and id -1 are passed as they stand.
        calendarController.sendEvent(this, 128L, null, null, -1L, 0);
    }

    /**
     * True only when PermissionHelper's requestPermissions returns 1 for READ_CALENDAR; request
     * code 1 is what onPermissionDenied and onPermissionGranted check for.
     */
    private boolean hasCalendarPermission() {
        return PermissionHelper.getInstance().requestPermissions(
                getActivity(),
                1,
                "android.permission.READ_CALENDAR") == 1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper interprets the result and calls back onPermissionDenied or
        // onPermissionGranted on this fragment.
        PermissionHelper.getInstance().onRequestPermissionsResult(getActivity(), requestCode, permissions,
                grantResults, this, this);
    }

    @Override
    public void onPermissionDenied(int requestCode, final String permission) {
        // Only request code 1, the READ_CALENDAR request from hasCalendarPermission, is handled
        // here.
        if (requestCode == 1) {
            AppUtils.showToast(getActivity(), R.string.has_no_sys_calendar_permission);
            // If the helper reports the permission as held even though the request came back
            // denied, the framework-bug dialog is shown.
            if (PermissionHelper.getInstance().hasPermission(getActivity(), permission)) {
                showFrameworkBugDialog();
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode, String permission) {
        if (requestCode == 1) {
            WpsCalendarPrefs.getInstance(getActivity()).setShowSysCalendar(true);
            // Every path that lacks permission leaves the box unchecked, so toggling here makes it
            // checked to match the preference just saved.
            systemCheckBox.toggleChecked(true);
            requestUpdate();
        }
    }

    public void showFrameworkBugDialog() {
        BottomActionDialog.create(getActivity(), R.string.msg_calendar_framework_bug, null).display();
    }

    /**
     * The MultiClickListener set next replaces the listener set by ViewUtils, so the flag check on
     * this item runs on a triple click.
     */
    private void setupBugtagsItem() {
        ViewUtils.setClickListenerById(rootView, R.id.uc_item_enable_bugtags, this);
        rootView.findViewById( R.id.uc_item_enable_bugtags).setOnClickListener(new MultiClickListener() {
            @Override
            public void onTripleClick(View v) {
                checkBugtagsEnabled();
            }
        });
        ViewUtils.setClickListener(settingLayout, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching to the parent; initViews needs rootView set first.
        rootView = layoutInflater.inflate(R.layout.drawer, viewGroup, false);
        initViews();
        popupView = layoutInflater.inflate(R.layout.draw_calendar_tool, null);
        // Paired with deleteObserver in onDestroyView, so login changes only reach the fragment
        // while its views exist.
        UserObservable.getInstance().addObserver(userObserver);
        // The users and drawer-calendar loaders are restarted for a fresh query, while the message
        // loader is only initialised and reuses an existing one.
        restartLoaders();
        initLoaders();
        // Fills the header from the seeded user id before any loader result arrives.
        updateUserInfo();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDetach.
        registerPrefListener();
        account = GenericAccountService.getAccount(getActivity(), BasicContent.ACCOUNT_TYPE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GeneralPreferences.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    private void registerPrefListener() {
        GeneralPreferences.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Marks the drawer entry of the given view type as selected.
     * @param viewType agenda (1), day (2), week (3) or month (4)
     */
    public void updateModeSelection(int viewType) {
        // All four views are null until initViews runs, so calls made earlier are ignored.
        // Example: viewType 3 selects only weekView and clears the other three.
        if (agendaView != null && weekView != null && monthView != null && dayView != null) {
            agendaView.setSelected(viewType == 1);
            weekView.setSelected(viewType == 3);
            monthView.setSelected(viewType == 4);
            dayView.setSelected(viewType == 2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the user id before onCreateView, because handleLoadResult matches loaded users
        // against it.
        user.setUserId(WpsCalendarPrefs.getInstance(getActivity()).getLatestUserIdLong());
        queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                // A null cursor is only logged; the adapter keeps its previous cursor.
                if (cursor == null) {
                    LogUtils.warn(TAG, "query calendar failed!");
                } else if (token == 1) {
                    calendarAdapter.changeCursor(cursor);
                } else if (token == 2) {
                    googleCursor = cursor;
                }
            }
        };
        // A saved value of -1 marks every Google-source calendar visible; the checkbox mapping in
        // updateGoogleCalendarVisibility also treats -1 as checked.
        if (-1 == WpsCalendarPrefs.getInstance(getActivity()).getGoogleListVisible()) {
            updateGoogleVisibility(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-running the queries on every resume refreshes the list after returning from create,
        // edit or preview screens.
        startQueries();
        final Activity activity = getActivity();
        if (activity != null) {
            updateGoogleCalendarVisibility(
                (Boolean) CalendarApplication.getInstance().getSetting("google_calendar_is_bind"));
            // The settings entry carries a red-dot icon while UpgradeChecker reports a newer
            // version.
            if (UpgradeChecker.hasNewVersion(activity)) {
                settingText.setCompoundDrawablesWithIntrinsicBounds(activity
                        .getResources().getDrawable(R.drawable.setting_icon_red_dot), null, null, null);
            } else {
                settingText.setCompoundDrawablesWithIntrinsicBounds(activity
                        .getResources().getDrawable(R.drawable.setting_icon), null, null, null);
            }
            FeedbackModel.fetchMessages(activity, new FeedbackModel.LoadCallback() {
                @Override
                public void onLoaded(final boolean hasNew) {
                    // The callback may arrive after the activity is gone, so this is checked once
                    // before posting and again on the UI thread, where the fragment's detached
                    // state is also checked before touching feedbackIcon.
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        LogUtils.warn(TAG, "The activity is dying or died!");
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                                LogUtils.warn(TAG, "The activity is dying or died!");
                            } else if (isDetached()) {
                                LogUtils.warn(TAG, "The fragment is detached!");
                            } else {
                                if (hasNew) {
                                    feedbackIcon.setVisibility(View.VISIBLE);
                                } else {
                                    feedbackIcon.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            });
            updateUserInfo();
        }
    }


    @Override
    public void onDestroy() {
        // googleCursor is owned by this fragment, so it is closed here if still open.
        if (googleCursor != null && !googleCursor.isClosed()) {
            googleCursor.close();
        }
        super.onDestroy();
    }

    private void startQueries() {
        // Same selection and arguments as the LOADER_CAL_QUERY_IN_DRAW loader, but sorted by
        // account_name; token 1 sends the result to the adapter.
        queryHandler.startQuery(1, null, CalendarContract2.CalendarColumns.contentUri, calendarProjection,
                "deleted=? AND visible != ? AND (source!=? OR source is null) AND account_name != ?", loaderArgs,
                "account_name");
        // Token 2 fetches only Google-source calendars, sorted by account_name, and stores them in
        // googleCursor.
        queryHandler.startQuery(2, null, CalendarContract2.CalendarColumns.contentUri, calendarProjection,
                "source=?", sourceArgs, "account_name");
    }

    /**
     * If the user corresponding to the local account already exists, display the user name.
     * Else prompt user to log in.
     */
    private void updateUserInfo() {
        // A stored user id of zero or less counts as logged out and shows the login prompt with
        // the default avatar.
        if (WpsCalendarPrefs.getInstance(getActivity()).getLatestUserIdLong() <= 0) {
            userNameView.setText(R.string.click_to_login);
            userAvatarView.setImageResource(R.drawable.default_avatar);
        } else {
            // Until the users loader returns, user holds only an id, so the name may be empty and
            // the avatar is skipped when null.
            userNameView.setText(user.getUserName());
            if (user.getUserAvatar() != null) {
                ImageLoader.getInstance().displayImage(user.getUserAvatar(), userAvatarView,
                        CommonUtil.getAvatarDisplayOptions());
            }
        }
        refreshPlaceholder();
    }

    /**
     * Queues an asynchronous write of visible=1 or 0 for one row. Example: id 42 and checked true
     * gives visible=1 WHERE _id='42'. Completions are not handled.
     */
    public void updateCalendarVisibility(long calendarId, boolean checked) {
        Uri uri = CalendarContract2.CalendarColumns.contentUri;
        queryHandler.startUpdate(1, null, uri, buildVisibleValues(checked),
                "_id=?", new String[]{calendarId + ""});
    }

    /**
     * Writes the same visibility to every calendar whose source is the Google provider.
     */
    public void updateGoogleVisibility(boolean checked) {
        Uri uri = CalendarContract2.CalendarColumns.contentUri;
        queryHandler.startUpdate(2, null, uri, buildVisibleValues(checked),
                "source=?", new String[]{CalendarConfig.PROVIDER_GOOGLE});
    }

    private ContentValues buildVisibleValues(boolean visible) {
        ContentValues values = new ContentValues();
        values.put("visible", visible ? 1 : 0);
        return values;
    }

    /**
     * Shows only the chosen calendar (or the system / google calendars) and hides the others.
     */
    public void onCalendarAction(long calendarId, int mode) {
        Uri uri = CalendarContract2.CalendarColumns.contentUri;
        updateCalendarVisibility(calendarId, true);
        if (ACTION_SYSTEM == mode) {
            onSystemCalendarToggled(true, true);
            queryHandler.startUpdate(2, null, uri, buildVisibleValues(false),
                    "deleted=0 AND account_name != ?",
                    new String[]{"inner_festival_calendar"});
            WpsCalendarPrefs.getInstance(getActivity()).setGoogleListVisible(0);
        } else if (mode == ACTION_CALENDAR) {
            onSystemCalendarToggled(true, false);
            queryHandler.startUpdate(2, null, uri, buildVisibleValues(false),
                    "deleted=0 AND _id !=? AND account_name !=?",
                    new String[]{String.valueOf(calendarId), "inner_festival_calendar"});
            WpsCalendarPrefs.getInstance(getActivity()).setGoogleListVisible(0);
        } else if (ACTION_GOOGLE == mode) {
            onSystemCalendarToggled(true, false);
            queryHandler.startUpdate(2, null, uri, buildVisibleValues(false),
                    "deleted=0 AND source !=? AND account_name !=?",
                    new String[]{CalendarConfig.PROVIDER_GOOGLE,
                            "inner_festival_calendar"});
            WpsCalendarPrefs.getInstance(getActivity()).setGoogleListVisible(1);
            updateGoogleVisibility(true);
        }
    }

    /**
     * restartLoader drops any earlier result and queries again; userObserver relies on this after
     * a login change.
     */
    private void restartLoaders() {
        getLoaderManager().restartLoader(LOADER_CAL_QUERY, null, this);
        getLoaderManager().restartLoader(LOADER_CAL_QUERY_IN_DRAW, null, this);
    }

    /**
     * initLoader reuses an existing message loader and its last result instead of querying again.
     */
    private void initLoaders() {
        getLoaderManager().initLoader(LOADER_MSG_QUERY, null, this);
    }

    @Override
    public void onDestroyView() {
        // All three loaders are destroyed here so their results cannot reach views that are being
        // released.
        getLoaderManager().destroyLoader(LOADER_CAL_QUERY);
        getLoaderManager().destroyLoader(LOADER_CAL_QUERY_IN_DRAW);
        getLoaderManager().destroyLoader(LOADER_MSG_QUERY);
        UserObservable.getInstance().deleteObserver(userObserver);
        UpgradeChecker.cleanUp(getActivity());
        super.onDestroyView();
    }

    /**
     * Ids other than the three constants return null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_CAL_QUERY:
                loader = new CursorLoader(getActivity(), UserContract.Users.contentUri,
                        UserContract.Users.projection, null, null, null);
                break;
            case LOADER_CAL_QUERY_IN_DRAW:
                loader = new CursorLoader(getActivity(), CalendarContract2.CalendarColumns.contentUri,
                        calendarProjection,
                        "deleted=? AND visible != ? AND (source!=? OR source is null) AND account_name != ?",
                        loaderArgs, null);
                break;
            case LOADER_MSG_QUERY:
                loader = new CursorLoader(getActivity(), MessageContract.Message.CONTENT_URI,
                        MessageContract.Message.CONTENT_PROJECTION,
                        "state=?",
                        new String[]{String.valueOf(1)},
                        null);
                break;
        }
        return loader;
    }

    /**
     * Shared by all three loaders, dispatching on the loader id. For the users loader every row's
     * name goes into userNames, and the row whose id matches the current user replaces user and
     * refreshes the avatar and name. The finally block pushes the names to the adapter even if
     * reading stops early.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        if (loader == null) {
            LogUtils.warn(TAG, "invalid loader!");
            return;
        }
        switch (loader.getId()) {
            case LOADER_CAL_QUERY:
                try {
                    while (data.moveToNext()) {
                        User curUser = new User();
                        curUser.restore(data);
                        if (curUser.getUserId() == user.getUserId()) {
                            user = curUser;
                            if (TextUtils.isEmpty(user.getUserAvatar())) {
                                userAvatarView.setImageResource(R.drawable.default_avatar);
                            } else {
                                ImageLoader.getInstance().displayImage(user.getUserAvatar(), userAvatarView,
                                        CommonUtil.getAvatarDisplayOptions());
                            }
                            userAvatarView.setVisibility(View.VISIBLE);
                            userNameView.setText(user.getUserName());
                        }
                        userNames.put(curUser.getUserId(), curUser.getUserName());
                    }
                } finally {
                    calendarAdapter.setCreatorNames(userNames);
                    updateUserInfo();
                    calendarAdapter.notifyDataSetChanged();
                }
                break;
            case LOADER_CAL_QUERY_IN_DRAW:
                // Swaps in the drawer-calendar cursor and re-evaluates the Google row, since its
                // visibility depends on the bind setting.
                calendarAdapter.changeCursor(data);
                updateGoogleCalendarVisibility(
                        (Boolean) CalendarApplication.getInstance().getSetting("google_calendar_is_bind"));
                break;
            case LOADER_MSG_QUERY:
               // Any message with state 1 switches the icon to the red-dot version; a null cursor
               // leaves the icon unchanged.
               if(data != null) {
                   if (data.getCount() > 0) {
                       messageIcon.setImageResource(R.drawable.icon_message_red_dot_selector);
                   } else {
                       messageIcon.setImageResource(R.drawable.icon_message_selector);
                   }
               }
                break;
            default:
                LogUtils.warn(TAG, "unknown loader: " + loader.getId());
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature is cast to the Cursor types that handleLoadResult
        // needs.
        handleLoadResult((Loader<Cursor>)loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Dispatches every drawer tap by view id. Only the flag item and unknown ids set actionDone,
     * which asks the activity to keep the drawer open; the other entries start screens or syncs
     * and leave the drawer as is.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        boolean actionDone = false;
        switch (v.getId()) {
            case R.id.user_avatar:
                Analytics.sendEvent(getActivity(), "EVENT-VIEW_USER_CENTER-02");
                // The avatar and name entries behave the same apart from their analytics label: a
                // user id of zero or less starts login, otherwise the user is passed to the detail
                // screen.
                if (user.getUserId() <= 0) {
                    WXEntryActivity.startLogin(getActivity());
                    AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawEvents.LOGIN);
                } else {
                    Intent intent = new Intent(getActivity(), PersonalDetailActivity.class);
                    intent.putExtra("extra_user_name", user);
                    startActivity(intent);
                }
                break;
            case R.id.user_name:
                Analytics.sendEvent(getActivity(), "EVENT-VIEW_USER_CENTER-03");
                if (user.getUserId() <= 0) {
                    WXEntryActivity.startLogin(getActivity());
                    AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawEvents.LOGIN);
                } else {
                    Intent intent = new Intent(getActivity(), PersonalDetailActivity.class);
                    intent.putExtra("extra_user_name", user);
                    startActivity(intent);
                }
                break;
            case R.id.uc_item_sync:
                AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawEvents.SYNC);
                // Without a network the method returns before the sync and the spin animation.
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showToast(getActivity(), R.string.network_unavailable);
                    return;
                }
                // The forced sync and its toast run only when logged in, but the icon spins in
                // both cases.
                if(WpsCalendarPrefs.isLoggedIn(getActivity())) {
                    AccountUtils.requestForcedSync(getActivity());
                    AppUtils.showToast(getActivity(), R.string.syncing);
                }
                Animator anim = ObjectAnimator.ofFloat(rootView.findViewById(R.id.uc_item_sync),
                        "rotation", 0.0f, 360.0f);
                anim.setDuration(1000);
                anim.start();
                break;
            case R.id.uc_item_search:
                AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawEvents.SEARCH);
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // Search starts at the controller's current time.
                intent.putExtra("beginTime", calendarController.getTime());
                intent.setAction(Intent.ACTION_SEARCH);
                startActivity(intent);
                break;
            case R.id.draw_setting_id:
                intent = new Intent(getActivity(), DrawerSettingActivity.class);
                intent.putExtra("extra_user_name", user);
                startActivity(intent);
                AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawEvents.SETTINGS);
                break;
            case R.id.add_calendar_item:
                AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawEvents.ADD_CALENDAR);
                //open edit calendar page
                if(WpsCalendarPrefs.isLoggedIn(getActivity())) {
                    startActivity(new Intent(getActivity(), CreateCalendarActivity.class));
                }
                break;
            case R.id.draw_user_feedback:
                AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawSettingEvents.FEEDBACK);
                // Feedback also needs a network; without one the method returns before opening it.
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showToast(getActivity(), R.string.network_unavailable);
                    return;
                }
                FeedbackHomeActivity.startFeedback(getActivity());
                break;
            case R.id.act_message:
                AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawEvents.MESSAGES);
                startActivity(new Intent(getActivity(), MessageActivity.class));
                break;
            case R.id.uc_item_enable_bugtags:
                checkBugtagsEnabled();
                actionDone = true;
                break;
            default:
                // Any other bound id shows a fixed toast and keeps the drawer open.
                AppUtils.showToastText(getActivity(), "\u54a6?\u8fd8\u6709\u4e2a\u529f\u80fd\u6ca1\u6709\u5b9e\u73b0\u5462\uff01");
                actionDone = true;
                break;
        }
        if (actionDone) {
            setDrawerOpen(true);
        }
    }

    /**
     * When the preferences_bugtags flag is on, it is turned off locally with no request. When it
     * is off, the device's version, channel, package, SDK, id, language and app id are uploaded,
     * and the reply decides the flag.
     */
    private void checkBugtagsEnabled() {
        if (CalendarColorUtils.getBooleanPreference(getActivity(), "preferences_bugtags", false)) {
            CalendarColorUtils.setBooleanPreference(
                getActivity().getApplicationContext(),
                    "preferences_bugtags", false);
        } else {
            DeviceId deviceInfo = DeviceId.createDeviceInstance(getActivity().getApplicationContext());
            Map<String, Object> infos = Maps.newHashMap();
            infos.put("versionName", deviceInfo.getVersionName());
            infos.put("versionCode", String.valueOf(deviceInfo.getVersionCode()));
            infos.put("channel", deviceInfo.getChannel());
            infos.put("packageName", deviceInfo.getPackageName());
            infos.put("sdkVersion", String.valueOf(deviceInfo.getSdkVersion()));
            infos.put("deviceId", deviceInfo.getDeviceId());
            infos.put("language", deviceInfo.getLanguage());
            infos.put("appId", deviceInfo.getAppId());
            CalendarApiClient.getInstance(getActivity().getApplicationContext())
                    .uploadBugReport(infos,new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            onBugtagsResponse((Result<BugtagsResponse>) o, response);
                        }

                        public void onBugtagsResponse(Result<BugtagsResponse> result, Response response) {
                            // The callback can outlive the fragment, so a detached fragment skips
                            // getActivity and leaves the flag as it was.
                            if (isDetached()) {
                                LogUtils.warn(TAG, "Too late!");
                                return;
                            }
                            try {
                                // The flag is set true only for a valid response whose data
                                // reports enabled; an invalid response throws CalendarException,
                                // which is printed and leaves the flag unchanged.
                                boolean succeed = com.velberia.calendar.model.Response.isResponseValid(result);
                                if (succeed) {
                                    if (result.getData().isEnabled()) {
                                        CalendarColorUtils.setBooleanPreference(
                                                getActivity().getApplicationContext(),
                                                "preferences_bugtags", true);
                                    }
                                }
                            } catch (CalendarException exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            if (isDetached()) {
                                LogUtils.warn(TAG, "Too late!");
                                return;
                            }
                            // A failed upload always leaves the flag off.
                            CalendarColorUtils.setBooleanPreference(getActivity().getApplicationContext(),
                                    "preferences_bugtags", false);
                        }
                    });
        }
    }

    /**
     * The hosting activity must implement CalendarController.DrawerStateListener, or this cast
     * throws ClassCastException.
     */
    private void setDrawerOpen(boolean open) {
        ((CalendarController.DrawerStateListener)getActivity()).onDrawerStateChanged(open);
    }

    /**
     * Called by an adapter row when its checkbox changes; writes that calendar's visible column.
     */
    @Override
    public void onCheckChanged(long calendarId, boolean checked) {
        updateCalendarVisibility(calendarId, checked);
    }

    /**
     * Called by an adapter row's details arrow; opens the popup for that single calendar.
     */
    @Override
    public void onDetailsClick(long calendarId, View anchor) {
        showCalendarPopup(calendarId, anchor, ACTION_CALENDAR);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed here so the popup does not stay on screen after the fragment stops.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Builds a fresh focusable popup around the shared popupView and decides which actions it
     * offers. System mode shows only the "only watch" action; other modes also show edit and, for
     * calendars the local account owns while logged in, share. All listeners on popupView are
     * replaced on each call.
     */
    private void showCalendarPopup(final long calendarId, View view, final int mode) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // A non-null background drawable is what lets PopupWindow dismiss on outside touches on
        // older Android versions, even though the bitmap is null.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
        // The popup is shifted left by 112dp minus 30dp, a net 82dp, and up by 35dp from the
        // anchor's bottom-left corner.
        int offX = -getResources().getDimensionPixelSize(R.dimen.ui_112_dp)
                + getResources().getDimensionPixelSize(R.dimen.ui_30_dp);
        int offY = -getResources().getDimensionPixelSize(R.dimen.ui_35_dp);
        popupWindow.showAsDropDown(view, offX, offY);

        TextView editView = (TextView) popupView.findViewById(R.id.edit_calendar);
        TextView shareView = (TextView) popupView.findViewById(R.id.share_calendar);
        // With id -1 (system or Google group) this lookup may find no row, and a null calendar
        // hides both edit and share.
        final CalendarModel calendar = CalendarModel.queryById(getActivity(), calendarId);
        if (ACTION_SYSTEM != mode && calendar != null) {
            if (account.name.equals(calendar.getOwnerAccount())
                    && WpsCalendarPrefs.isLoggedIn(getActivity())) {
                shareView.setVisibility(View.VISIBLE);
            } else {
                shareView.setVisibility(View.GONE);
            }
            editView.setVisibility(View.VISIBLE);
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == ACTION_CALENDAR) {
                        // Queried again at tap time because the calendar may have been deleted
                        // since the popup opened; a missing calendar shows a toast and keeps the
                        // popup open.
                        CalendarModel calendar = CalendarModel.queryById(getActivity(), calendarId);
                        if (calendar == null) {
                            AppUtils.showToast(getActivity(), R.string.invalid_calendar);
                            return;
                        }
                        // Editing needs a login; without one a toast is shown and the popup stays
                        // open.
                        if (WpsCalendarPrefs.isLoggedIn(getActivity())) {
                            AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarDrawEvents.EDIT_CALENDAR);
                            Intent i = new Intent(getActivity(), PreviewCalendarActivity.class);
                            Bundle data = new Bundle();
                            data.putSerializable("key_calendar", calendar);
                            i.putExtras(data);
                            startActivity(i);
                        } else {
                            AppUtils.showToast(getActivity(), R.string.login_for_edit_calendar);
                            return;
                        }
                    } else if (mode == ACTION_GOOGLE) {
                        startActivity(new Intent(getActivity(), GoogleCalendarDetail.class));
                    }
                    popupWindow.dismiss();
                }
            });
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the calendar's current members in the background, then opens the
                    // contact picker with them.
                    new LoadUsersTask(calendar.getId(), calendar.getDisplayMode()).execute();
                }
            });
        } else {
            editView.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
        }
        TextView unWatchView = (TextView) popupView.findViewById(R.id.only_watch_calendar);
        unWatchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the "show only this" visibility change for the mode the popup was opened
                // with, then closes the popup.
                onCalendarAction(calendarId, mode);
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are dropped without calling super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    ArrayList memberList = data.getParcelableArrayListExtra("selected_contacts_list");
                    long calId = data.getLongExtra("calendar_id", 0);
                    // A positive calendar id runs RuleQueryHandler.markRulesDeleted with the
                    // selected members and then falls through to super; an id of zero or less
                    // returns without calling super.
                    if (calId > 0) {
                        new RuleQueryHandler(getActivity(), calId, memberList)
                                .markRulesDeleted(calId);
                        break;
                    }
                    return;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fires when the user changes and waits 500ms on the main handler before acting. It then
     * re-reads the user id and account, restarts the user and calendar loaders and refreshes the
     * header. The check inside skips all of this once the fragment is removed, detached or not
     * added.
     */
    Observer userObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            AppUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRemoving() || isDetached() || !isAdded()) {
                        return; // Fragment has been removed from activity
                    }
                    user.setUserId(WpsCalendarPrefs.getInstance(getActivity()).getLatestUserIdLong());
                    account = GenericAccountService.getAccount(getActivity(), BasicContent.ACCOUNT_TYPE);
                    restartLoaders();
                    updateUserInfo();
                }
            },500);
        }
    };

    /**
     * Looks up the users already given a rule on one calendar, off the main thread, and hands them
     * to MemberAdapter to open the contact picker.
     */
    private class LoadUsersTask extends AsyncTask<Void, Void, List<User>> {

        private int displayMode;
        private long calendarId;

        public LoadUsersTask(long calId, int displayMode) {
            calendarId = calId;
            this.displayMode = displayMode;
        }

        @Override
        protected List<User> doInBackground(Void... params) {
            List<String> userIds = Lists.newArrayList();
            List<User> users = Lists.newArrayList();
            // Rules with scopeKey "user" for this calendar hold user ids in scopeValue; these are
            // collected first.
            Cursor cursor = getActivity().getContentResolver().query(
                    CalendarContract2.Rules.contentUri, new String[]{"scopeValue"},
                    "scopeKey=? AND calendarLocalId=?",
                    new String[]{"user", String.valueOf(calendarId)}, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        userIds.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            // The collected ids are joined with commas into an IN list to fetch the matching user
            // rows.
            cursor = getActivity().getContentResolver().query(
                    UserContract.Users.contentUri, UserContract.Users.projection,
                    "user_id IN (" + Joiner.on(",").join(userIds) + ")", null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        User user = new User();
                        user.restore(cursor);
                        users.add(user);
                    }
                } finally {
                    cursor.close();
                }
            }
            return users;
        }

        @Override
        protected void onPostExecute(List<User> users) {
            // Runs on the main thread, where starting the picker activity is allowed.
            onUsersLoaded(users);
        }

        protected void onUsersLoaded(List<User> pastMember) {
            // The picker is started for this fragment, so its result comes back through
            // onActivityResult.
            MemberAdapter.startContactsActivityForResult(getActivity(), DrawerFragment.this,
                    calendarId, displayMode, (ArrayList<User>) pastMember);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Returns early when the activity is gone; otherwise no preference change is acted on.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }
    }

}
