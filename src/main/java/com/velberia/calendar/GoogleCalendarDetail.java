/*
 * Shows the bound Google account's email and that account's calendars, each with its own
 * visibility switch, plus a switch for all of them and an unbind action. Calendar rows come from
 * the calendar content provider by two routes: a CursorLoader started in loadAccount, and
 * AsyncQueryHandler queries started in onResume and after a bulk visibility update. Both routes
 * hand their cursor to the shared cursor field that CalendarAdapter reads, and cursorFromLoader
 * records which route supplied it. The account comes from a JSON copy kept in WpsCalendarPrefs, or
 * is fetched from the server and then cached there. Unbinding calls the server, clears the cached
 * account and the binding flag, requests a sync and closes the screen.
 */
package com.velberia.calendar;

import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.view.HeightChangeRecycleView;
import com.android.calendar.state.CollectionUtils;
import com.google.gson.Gson;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.model.GoogleCalendarListResponse;
import com.velberia.calendar.model.GoogleCalendarNormalResponse;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.crypto.CalendarConfig;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.velberia.calendar.utils.ActivityHelper;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoogleCalendarDetail extends StatusBarActivity implements LoaderManager.LoaderCallbacks {

    private final static String LOG_TAG = "GoogleCalendarDetail";
    /**
     * Identifies the calendar loader: applyCursor only accepts results from a loader with this id,
     * and onDestroy destroys the loader by it.
     */
    private static final int CALENDARS_LOADER_ID = 2115;

    private HeightChangeRecycleView calendarList;
    private CalendarAdapter adapter;
    /**
     * Account shown at the top; stays null until it is read from preferences or fetched, and
     * unbindAccount does nothing while it is null.
     */
    private GoogleCalendarListResponse calendarInfo;

    /**
     * Rows the adapter binds; while null, getItemCount reports 0 and bindViewHolder returns
     * without binding.
     */
    private Cursor cursor;
    // True while the held cursor came from the loader, which closes its own cursors.
    private boolean cursorFromLoader;
    private AsyncQueryHandler queryHandler;
    /**
     * Signed request parameters built once in loadAccount and reused by the unbind request.
     */
    private Map<String, Object> authParams;
    private BottomActionDialog dialog;
    private TextView accountText;
    /**
     * Bound in order to "deleted=? AND visible != ? AND source=?", so a row is listed only if
     * deleted is 0, visible is not 2 and source is the Google provider; a row with visible 2 is
     * left out.
     */
    String[] selectionArgs = new String[]{
            String.valueOf(0), String.valueOf(2),
            CalendarConfig.PROVIDER_GOOGLE};


    /**
     * The switches and row binding look columns up by name, not by these indices. The last entry
     * is computed by the query and is 1 when account_name equals ownerAccount.
     */
    private static final String[] projection = new String[] {
            "_id",                           // 0
            "account_type",                  // 1
            "_sync_id",                      // 2
            "calendar_displayName",          // 3
            "account_name",                  // 4
            "name",                          // 5
            "deleted",                       // 6
            "calendar_description",          // 7
            "calendar_access_level",         // 8
            "calendar_timezone",             // 9
            "ownerAccount",                  // 10
            "creator",                       // 11
            "isPrimary",                     // 12
            "calendar_color",                // 13
            "visible",                       // 14
            "sync_events",                   // 15
            "(account_name=ownerAccount) AS \"primary\""
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_calendar_detail);
        // Created before initViews, because the first-run branch there calls
        // setAllCalendarsVisible, which needs this handler.
        queryHandler = new AsyncQueryHandler(getApplication().getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                // A failed query keeps the current list as it is.
                if (cursor == null) {
                    LogUtils.warn(LOG_TAG, "query calendar failed!");
                    return;
                }
                // The newest result replaces whatever cursor the adapter was reading, including
                // one delivered by the loader. A cursor from an earlier handler query is closed.
                Cursor old = GoogleCalendarDetail.this.cursor;
                if (old != null && old != cursor && !cursorFromLoader) {
                    old.close();
                }
                GoogleCalendarDetail.this.cursor = cursor;
                cursorFromLoader = false;
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                // Only token 2 (the bulk update from setAllCalendarsVisible) triggers a reload, so
                // every row switch picks up the new value. Single-row updates use token 1 and are
                // not reloaded, since that row's switch already shows the user's choice.
                if (token == 2) {
                    queryHandler.startQuery(1, null, CalendarContract2.CalendarColumns.contentUri, projection, "deleted=? AND visible != ? AND source=?",
                            selectionArgs, "account_name");
                }
            }


        };
        // initViews must run first: loadAccount writes to accountText, which initViews looks up.
        // loadAccount also creates the dialog that the unbind button uses later.
        initViews();
        loadAccount();
        initToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requeries on every resume, so changes made on other screens appear; results are sorted
        // by account_name and arrive in onQueryComplete.
        queryHandler.startQuery(1, null, CalendarContract2.CalendarColumns.contentUri, projection, "deleted=? AND visible != ? AND source=?",
                selectionArgs, "account_name");
    }

    private void loadAccount() {
        dialog = new BottomActionDialog(GoogleCalendarDetail.this);
        // Results arrive in onLoadFinished and are passed to applyCursor.
        getLoaderManager().restartLoader(CALENDARS_LOADER_ID, null, this);

        authParams = CalendarApiClient.signParams(this, null);
        String googleCalendarsInfoStr =
                WpsCalendarPrefs.getInstance(getApplication()).getBindGoogleEmail();
        // A null preference means no account is cached, so it is fetched from the server (network
        // permitting); otherwise the cached JSON is parsed.
        if (googleCalendarsInfoStr == null) {
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                AppUtils.showToast(GoogleCalendarDetail.this, R.string.network_unavailable);
            } else {
                CalendarApiClient.getInstance(GoogleCalendarDetail.this)
                        .getGoogleCalendars(authParams, String.valueOf(WpsCalendarPrefs.getInstance(GoogleCalendarDetail.this).getLatestUserIdLong()),
                                new Callback() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        GoogleCalendarNormalResponse<GoogleCalendarListResponse> googleAccount
                                                = (GoogleCalendarNormalResponse<GoogleCalendarListResponse>) o;
                                        handleCalendarList(googleAccount, response);
                                    }

                                    public void handleCalendarList(
                                            GoogleCalendarNormalResponse<GoogleCalendarListResponse> googleAccount,
                                            Response response) {
                                        // The server reports success as the string "true". Only
                                        // the first entry of the returned data list is used.
                                        if (googleAccount != null && googleAccount.getSuccess() != null
                                                && googleAccount.getSuccess().equals("true")) {
                                            if (googleAccount.getBody() != null
                                                    && googleAccount.getBody().getEntity() != null &&
                                                    !CollectionUtils.isEmpty(googleAccount.getBody().getEntity().getData())) {
                                                // The entry is stored as JSON, so the next opening
                                                // of this screen reads it from preferences without a
                                                // network call.
                                                calendarInfo = googleAccount.getBody().getEntity().getData().get(0);
                                                Gson gson = new Gson();
                                                String str = gson.toJson(calendarInfo);
                                                accountText.setText(calendarInfo.getEmail());
                                                WpsCalendarPrefs.getInstance(GoogleCalendarDetail.this.getApplication()).setBindGoogleEmail(str);
                                            }
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // On failure, calendarInfo stays null and the account text
                                        // stays unset, so the unbind action does nothing until a
                                        // later load succeeds.
                                        LogUtils.warn(LOG_TAG, "getGoogleCalendarList failure =" + error.toString());
                                    }
                                });
            }
        } else {
            Gson gson = new Gson();
            calendarInfo = gson.fromJson(googleCalendarsInfoStr, GoogleCalendarListResponse.class);
            accountText.setText(calendarInfo.getEmail());
        }
    }

    private void initViews() {
        accountText = (TextView) findViewById(R.id.has_bind_account);
        calendarList = (HeightChangeRecycleView) findViewById(R.id.google_calendar_list);
        SwitchCompat visibleSwitch = (SwitchCompat) findViewById(R.id.google_account_switch);
        TextView unbindBtn = (TextView) findViewById(R.id.un_bind_btn);

        calendarList.setLayoutManager(new LinearLayoutManager(GoogleCalendarDetail.this));
        calendarList.setLayoutManager(new LinearLayoutManager(getApplicationContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        adapter = new CalendarAdapter();
        calendarList.setAdapter(adapter);
        calendarList.setExpanded(true);

        // The stored value is 0 for off and 1 for on; -1 means it has never been set.
        switch (WpsCalendarPrefs.getInstance(getApplication()).getGoogleListVisible()) {
            case 0:
                visibleSwitch.setChecked(false);
                break;
            case 1:
                visibleSwitch.setChecked(true);
                break;
            case -1:
                // first time: show all google calendars
                visibleSwitch.setChecked(true);
                // This branch stores nothing, so the value stays -1 until the user flips the
                // switch.
                setAllCalendarsVisible(true);
                break;
            default:
                break;
        }
        // The listener is attached only after the switch has been set from preferences, so that
        // initial setChecked neither saves a value nor starts an update.
        visibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists 1 or 0 through setGoogleListVisible, then applies the choice to every
                // Google calendar.
                WpsCalendarPrefs.getInstance(getApplication()).setGoogleListVisible(isChecked ? 1 : 0);
                setAllCalendarsVisible(isChecked);
            }
        });

        unbindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One dialog instance is reused, and its texts and listeners are set again on
                // every click.
                dialog.setPositiveText(R.string.dialog_ok);
                dialog.setNegativeText(R.string.dialog_cancel);
                dialog.setTitleText(R.string.google_unbind_title);
                dialog.setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissDialog();
                    }
                });
                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unbindAccount();
                        dialog.dismissDialog();
                    }
                });
                dialog.showDialog();
            }
        });
    }

    private void unbindAccount() {
        // With no network only a toast appears; with no loaded account nothing happens.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showToast(getApplicationContext(), R.string.network_unavailable);
        } else if (calendarInfo != null) {
            ActivityHelper.showProgressDialog(GoogleCalendarDetail.this,
                    getResources().getString(R.string.google_unbind_now), false);
            // Sends the latest user id and the bound email; the success and failure handlers both
            // dismiss the progress dialog shown just above.
            CalendarApiClient.getInstance(getApplicationContext()).bindThirdParty(authParams,
                    String.valueOf(WpsCalendarPrefs.getInstance(GoogleCalendarDetail.this).getLatestUserIdLong()),
                    calendarInfo.getEmail(), new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            Result result = (Result) o;
                            handleUnbindResult(result, response);
                        }

                        public void handleUnbindResult(Result result, Response response) {
                            // Clears the cached account, so the next opening fetches it again. It
                            // also marks the account unbound, requests a forced sync and closes
                            // this screen.
                            WpsCalendarPrefs.getInstance(GoogleCalendarDetail.this.getApplication()).setBindGoogleEmail(null);
                            UISettingsManager.getInstance(GoogleCalendarDetail.this.getApplicationContext()).saveValue("google_calendar_is_bind", "false");
                            AppUtils.showToast(getApplicationContext(), R.string.google_unbind_success);
                            ActivityHelper.dismissDialog();
                            AccountUtils.requestForcedSync(getApplicationContext());
                            GoogleCalendarDetail.this.finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ActivityHelper.dismissDialog();
                            AppUtils.showToast(getApplicationContext(), R.string.google_unbind_failed);
                        }
                    });
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.new_toolbar);
        toolbar.setTitle(R.string.google_calendar_text);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the same selection as the handler queries but no sort order.
        return new CursorLoader(getApplicationContext(), CalendarContract2.CalendarColumns.contentUri,
                projection, "deleted=? AND visible != ? AND source=?",
                selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        Cursor cursor = (Cursor)o;
        applyCursor(loader, cursor);
    }


    public void applyCursor(Loader<Cursor> loader, Cursor cursor) {
        if (loader == null) {
            LogUtils.warn(LOG_TAG, "invalid loader!");
            return;
        }

        switch (loader.getId()) {
            case CALENDARS_LOADER_ID: {
                // Closes only a cursor that came from an earlier handler query; loader cursors are
                // left to the loader, and the same cursor delivered again is not closed.
                if (this.cursor != null && this.cursor != cursor && !cursorFromLoader) {
                    this.cursor.close();
                }
                this.cursor = cursor;
                cursorFromLoader = true;
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                LogUtils.warn(LOG_TAG, "unknown loader: " + loader.getId());
                break;
        }
    }
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Uses token 1, so onUpdateComplete does not reload the list afterwards.
     */
    private void updateCalendarVisibility(long calendarId, boolean visible) {
        Uri uri = CalendarContract2.CalendarColumns.contentUri;
        queryHandler.startUpdate(1, null, uri, buildVisibilityValues(visible), "_id=?",
                new String[] {String.valueOf(calendarId)});
    }

    private ContentValues buildVisibilityValues(boolean visible) {
        ContentValues values = new ContentValues();
        // Visibility is written as 1 for visible and 0 for hidden.
        values.put("visible", visible ? 1 : 0);
        return values;
    }

    public void setAllCalendarsVisible(boolean visible) {
        Uri uri = CalendarContract2.CalendarColumns.contentUri;
        // Updates every row whose source is the Google provider, whatever its current visible
        // value. Token 2 makes onUpdateComplete requery the list once the update completes.
        queryHandler.startUpdate(2, null, uri, buildVisibilityValues(visible),
                "source=?", new String[]{CalendarConfig.PROVIDER_GOOGLE});
    }

    private class CalendarAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return newViewHolder(viewGroup, viewType);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindViewHolder((CalendarViewHolder) viewHolder, position);
        }
        public CalendarViewHolder newViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_google_list_adapter, viewGroup, false);
            return new CalendarViewHolder(itemView);
        }

        public void bindViewHolder(CalendarViewHolder holder, int position) {
            // A position the cursor cannot reach, such as one left over from an older cursor,
            // leaves the row unbound.
            if (cursor == null || !cursor.moveToPosition(position)) {
                return;
            }
            int color = cursor.getInt(cursor.getColumnIndex("calendar_color"));
            holder.titleView.setText(cursor.getString(cursor.getColumnIndex("calendar_displayName")));
            holder.colorView.setImageDrawable(new ColorDrawable(CalendarColorUtils.getDisplayColor(color)));

            int visibleValue = cursor.getInt(cursor.getColumnIndexOrThrow("visible"));
            // Only a stored 1 shows the switch as on; 0 or any other value shows it off.
            holder.visibleSwitch.setChecked(visibleValue == 1 ? true : false);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            count = (cursor == null) ? 0 : cursor.getCount();
            return count;
        }

        class CalendarViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener{
            public ImageView colorView;
            public TextView titleView;
            public SwitchCompat visibleSwitch;

            public CalendarViewHolder(View itemView) {
                super(itemView);

                colorView = (ImageView) itemView.findViewById(R.id.google_calendar_color);
                titleView = (TextView) itemView.findViewById(R.id.google_calendar_title);
                visibleSwitch = (SwitchCompat) itemView.findViewById(R.id.google_calendar_open_switch);

                // The holder listens to its own switch and looks up the row's calendar id when the
                // switch changes.
                visibleSwitch.setOnCheckedChangeListener(this);
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // only react to changes made by the user, not by binding
                if (!buttonView.isPressed()) {
                    return;
                }
                // getAdapterPosition maps the row to its cursor position. If the holder has no
                // position (-1), moveToPosition fails and no update is sent.
                if (cursor.moveToPosition(getAdapterPosition())) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    updateCalendarVisibility(id, isChecked);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the loader and dismisses any progress dialog left open by an unbind request,
        // then closes the held cursor.
        getLoaderManager().destroyLoader(CALENDARS_LOADER_ID);
        ActivityHelper.dismissDialog();
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
