/*
 * Lets the user create a calendar, or edit, delete or leave one passed in as the "key_calendar"
 * extra, with a name, description, color and member ids. onCreate fills the form and starts
 * provider queries for the palette and for the signed-in user or the calendar's sharing rules,
 * whose results the inner handler stores in colorList, selectedUsers and selectedUserIds. Saving
 * inserts or updates the row, and completion callbacks chain on: an insert goes straight to
 * openPreview, an update first marks non-owner rules deleted. openPreview writes a writer rule per
 * selected id and opens the preview screen.
 */
package com.android.multicalendar;

import android.accounts.Account;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.ActivityTracker;
import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.CalendarModel;
import com.android.calendar.AsyncQueryService;
import com.android.calendar.event.OnColorSelectedListener;
import com.android.calendar.utils.CalendarUtilities;
import com.android.calendar.state.CollectionUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import com.google.android.collect.Lists;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.R;
import com.velberia.calendar.StatusBarActivity;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.User;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.crypto.CalendarConfig;
import com.velberia.calendar.provider.UserContract;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * Implements the palette adapter's color callback and the member-removal callback; both mark the
 * form changed through enableSave.
 */
public class CreateCalendarActivity extends StatusBarActivity implements OnColorSelectedListener, MemberRemoveListener {
    private static final String TAG = "CreateCalendarActivity";

    /**
     * Query tokens routed by onQueryComplete; they must stay distinct from each other and from
     * DELETE_CALENDAR_TOKEN (8), which arrives in the same callback.
     */
    private static final int QUERY_USER = 1;
    private static final int QUERY_SCOPE_CHANGED = 4;
    private static final int QUERY_COLORS = 32;
    private static final int QUERY_SCOPE = 64;

    /**
     * Request code matched in onActivityResult for the member picker's result.
     */
    private static final int REQUEST_ADD_MEMBER = 1;

    /**
     * Column order matters: onQueryComplete reads color at index 1 and color_index at index 2.
     */
    static final String[] colorProjection = {"_id", "color", "color_index"};

    /**
     * Fallback palette used until the colors query returns rows; setupColorPicker maps each entry
     * to an index starting at 1, so the first color has index 1, the default selectedColorIndex.
     */
    public static final int[] PRESET_COLORS = {Color.parseColor("#43a4ef"), Color.parseColor("#5ACC60"),
            Color.parseColor("#F9BF23"), Color.parseColor("#F9667A"), Color.parseColor("#F180F8"),
            Color.parseColor("#9072F1")};

    private CalendarModel calendar;

    /**
     * Provider row id of the edited calendar; -1 means create mode, and each "localId > 0" check
     * in this class separates editing from creating.
     */
    private long localId = -1;

    private String calendarId = null;

    /**
     * Account owning the calendar: the passed calendar's, or the current account's for a new one;
     * handleScopeCursor puts it first in the member lookup.
     */
    private String accountName = null;

    private Account account;

    private EditText titleEditText;

    private EditText descriptionEditText;

    private TextView deleteButton;

    private String title;

    /**
     * User rows shown as members; filled by QUERY_USER results and cleared before each rules
     * cursor is handled.
     */
    private List<User> selectedUsers = new ArrayList<User>();

    /**
     * Ids that openPreview turns into writer rules; entries are String forms of user ids or rule
     * scope values, so contains and remove compare strings.
     */
    ArrayList<String> selectedUserIds = new ArrayList<String>();

    /**
     * Static, so a palette read from the provider outlives this instance and later instances reuse
     * it instead of the presets.
     */
    private static int[] colorList;

    /**
     * Maps a display color to its provider color index; filled from the presets and from each
     * colors query row.
     */
    private SparseIntArray colorToIndex = new SparseIntArray();

    /**
     * -1 until onCreate picks the calendar's color or the first preset.
     */
    private int selectedColor = -1;

    private int selectedColorIndex = -1;

    private RecyclerView colorRecyclerView;

    private ColorAdapter colorAdapter;

    private LinearLayoutManager colorLayoutManager;

    private CreateCalendarActivity.CalendarQueryHandler queryHandler;

    private TextView titleView;
    private TextView saveButton;
    private ImageView backImage;

    private CircleImageView selectedColorView;

    /**
     * Single-column projection, which is why nameColumn is 0.
     */
    String[] scopeProjection = new String[]{"scopeValue"};

    int nameColumn = 0;

    /**
     * Order matters: the form is filled before the TextWatchers are attached, so loading the
     * stored title and description does not enable save, and setupTitleBar runs before them
     * because enableSave uses saveButton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_calendar);

        titleEditText = (EditText) findViewById(R.id.calendar_title);
        descriptionEditText = (EditText) findViewById(R.id.calendar_description);
        deleteButton = (TextView) findViewById(R.id.delete_calendar_btn);
        selectedColorView = (CircleImageView) findViewById(R.id.selected_color);
        colorRecyclerView = (RecyclerView) findViewById(R.id.color_recycler_view);

        account = GenericAccountService.getCurrentAccount(this, BasicContent.ACCOUNT_TYPE);

        selectedUsers.clear();
        selectedUserIds.clear();

        Intent intent = getIntent();
        if (intent != null) {
            calendar = (CalendarModel) intent.getSerializableExtra("key_calendar");
            if (calendar != null) {
                localId = calendar.getLocalId();
                calendarId = calendar.getCalendarId();
                accountName = calendar.getAccountName();
                title = calendar.getDisplayName();
                titleEditText.setText(calendar.getDisplayName());
                if (!TextUtils.isEmpty(title))
                    titleEditText.setTextKeepState(title);
                titleEditText.setSelection(titleEditText.getText().length());
                descriptionEditText.setText(calendar.getDescription());
                if (!TextUtils.isEmpty(calendar.getDescription()))
                    descriptionEditText.setTextKeepState(calendar.getDescription());
                descriptionEditText.setSelection(descriptionEditText.getText().length());

                selectedColor = calendar.getColor();
                selectedColorIndex = calendar.getColorIndex();
                // A stored index of 0 or less falls back to 1, the first color's index.
                if (selectedColorIndex <= 0)
                    selectedColorIndex = 1;
                if (calendar.isPrimary()) {
                    deleteButton.setText(R.string.clear_data);
                } else {
                    deleteButton.setText(R.string.delete_calendar);
                }
                // Calendar belongs to the current account: palette and delete button shown, fixed
                // swatch hidden.
                if (account.name.equals(calendar.getAccountName())) { //是自己创建的，拥有自己的账户名
                    colorRecyclerView.setVisibility(View.VISIBLE);
                    selectedColorView.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);
                } else { //分享给自己的，他人日历的账户名
                    // Calendars of other accounts: access level 200 gets a fixed swatch and no
                    // delete button, level 600 gets the palette and delete button, and other
                    // levels keep the layout's defaults.
                    if (calendar.getAccessLevel() == 200) {
                        deleteButton.setVisibility(View.GONE);
                        colorRecyclerView.setVisibility(View.GONE);
                        selectedColorView.setVisibility(View.VISIBLE);
                        int selectedDrawId = CalendarColorUtils.convertColorResource(selectedColor);
                        selectedColorView.setImageDrawable(new ColorDrawable(selectedDrawId));
                    } else if (calendar.getAccessLevel() == 600) {
                        colorRecyclerView.setVisibility(View.VISIBLE);
                        selectedColorView.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Create mode without a calendar extra: first preset with index 1, owned by the
                // current account.
                selectedColor = PRESET_COLORS[0];
                selectedColorIndex = 1;//默认第一个颜色
                accountName = account.name;
            }
        } else {
            selectedColor = PRESET_COLORS[0];
            selectedColorIndex = 1;//默认第一个颜色
            accountName = account.name;
        }

        queryHandler = new CreateCalendarActivity.CalendarQueryHandler(this);

        // Loads this account's palette rows with color_type 0; a non-empty result replaces
        // colorList in onQueryComplete.
        queryHandler.startQuery(QUERY_COLORS,
                null,
                CalendarContract2.CalendarColorsContract.contentUri,
                colorProjection,
                "account_name=? AND account_type=? AND color_type=0",
                new String[]{account.name, account.type}
                , null);

        setupTitleBar();

        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    enableSave();
                }
            }
        });
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    enableSave();
                }
            }
        });

        setupColorPicker();

        // Editing loads the calendar's rule scope values other than the owner's; creating loads
        // the signed-in user's own row, whose id QUERY_USER then adds to selectedUserIds.
        if (WpsCalendarPrefs.isLoggedIn(this)) {
            account = GenericAccountService.getCurrentAccount(this, BasicContent.ACCOUNT_TYPE);
            if (localId > 0) {
                if (!TextUtils.isEmpty(accountName)) {
                    queryHandler.startQuery(QUERY_SCOPE, null, CalendarContract2.Rules.contentUri, scopeProjection,
                            "calendarLocalId=? AND deleted!= 1 AND scopeValue!=?"
                            , new String[]{String.valueOf(localId), accountName}, null);
                }
            } else {
                queryHandler.startQuery(QUERY_USER, null, UserContract.Users.contentUri, UserContract.Users.projection, "user_id=?"
                        , new String[]{account.name}, null);
            }
        }
        // The rules observer and activity tracker are registered only when the network is
        // available; offline, changes to the rules table are not observed.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, R.string.network_unavailable);
        } else {
            getContentResolver().registerContentObserver(CalendarContract2.Rules.contentUri, true, calendarObserver);
            ActivityTracker.register(this);
        }

    }

    /**
     * The preset fallback and its index map are set only while colorList is still null; otherwise
     * the static palette from an earlier query is reused. The adapter preselects selectedColor
     * after convertColorResource.
     */
    private void setupColorPicker() {
        colorRecyclerView.setHasFixedSize(true);
        colorLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        colorRecyclerView.setLayoutManager(colorLayoutManager);
        if (colorList == null) {
            colorList = PRESET_COLORS;
            for (int i = 0; i < PRESET_COLORS.length; i++) {
                colorToIndex.put(PRESET_COLORS[i], i + 1);
            }
        }
        colorAdapter = new ColorAdapter(colorList);
        colorAdapter.setListener(this);
        colorAdapter.selectColor(CalendarColorUtils.convertColorResource(selectedColor), false);
        colorRecyclerView.setAdapter(colorAdapter);
    }

    /**
     * Called after a non-empty text change, a color choice or a member change; nothing in this
     * class disables the button again.
     */
    private void enableSave() {
        saveButton.setEnabled(true);
        saveButton.setTextColor(getResources().getColor(R.color.btn_save_blue_color_selector));
    }

    /**
     * The delete button's visibility is set here from localId alone: shown when editing, hidden
     * when creating.
     */
    private void setupTitleBar() {
        findViewById(R.id.left_button).setVisibility(View.GONE);
        saveButton = (TextView) findViewById(R.id.right_button);
        saveButton.setText(R.string.save);

        backImage = (ImageView) findViewById(R.id.navigator_back_image);
        backImage.setVisibility(View.VISIBLE);
        backImage.setImageResource(R.drawable.close_black_selector);
        titleView = (TextView) findViewById(R.id.navigator_title);
        if (localId > 0) {
            titleView.setText(title);
            this.deleteButton.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(R.string.create_calendar);
            this.deleteButton.setVisibility(View.GONE);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsSender.sendEvent(CreateCalendarActivity.this, "CALENDAR-CREATE_CALENDAR-00");
                // The title is trimmed, so an all-space title counts as empty and only shows a
                // toast.
                String title = titleEditText.getText().toString().trim();
                if (TextUtils.isEmpty(title))
                    AppUtils.showToast(CreateCalendarActivity.this, R.string.empty_calendar);
                else
                    saveCalendar(title);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
    }

    /**
     * Builds the confirmation for three cases. Own primary calendar: clear-data title plus a
     * checkbox that must be ticked, with a hint shown while it is unticked. Another account's
     * calendar: delete title, with the member description only at access level 600. Own
     * non-primary calendar: delete title with the owner description.
     */
    private void showDeleteDialog() {
        final BottomActionDialog dialog = new BottomActionDialog(this);
        dialog.setConfirmText(R.string.delete);
        dialog.setCancelText(R.string.cancel);
        dialog.setChecked(false);

        if (calendar.isPrimary()) { //默认日历
            if (account.name.equals(calendar.getAccountName())) { //自己的账户
                dialog.setTitleText(R.string.clear_data);
                dialog.setDescription(R.string.owner_delete_primary_calendar_desc);
                dialog.setCheckBoxVisible(true);
                dialog.setHintVisible(true);
                dialog.setOnCheckClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles the box and keeps the hint visible only while it is unticked.
                        dialog.setChecked(!dialog.isChecked());
                        dialog.setHintVisible(!dialog.isChecked());
                    }
                });
            } else { //他人账户
                dialog.setTitleText(R.string.delete_calendar);
                if (calendar.getAccessLevel() == 600) {
                    dialog.setDescription(R.string.member_delete_calendar_desc);
                }
            }
        } else { //非默认日历
            dialog.setTitleText(R.string.delete_calendar);
            if (account.name.equals(calendar.getAccountName())) {
                dialog.setDescription(R.string.owner_delete_calendar_desc);
            } else {
                if (calendar.getAccessLevel() == 600) {
                    dialog.setDescription(R.string.member_delete_calendar_desc);
                }
            }
        }
        dialog.setOnCancelClickListener(new View.OnClickListener() {//取消
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
        dialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the owner's primary calendar confirm does nothing until the box is ticked;
                // in every other case it deletes, dismisses and closes the screen.
                if (!calendar.isPrimary() || !account.name.equals(calendar.getAccountName()) || dialog.isChecked()) {//非默认日历、他人账户的默认日历或已勾选
                    deleteCalendar(localId);
                    dialog.dismissDialog();
                    finish();
                }
            }
        });
        dialog.showDialog();
    }

    /**
     * Deletion starts with a query for the calendar row; the DELETE_CALENDAR_TOKEN branch of
     * onQueryComplete reads its sync id, isPrimary and access level to choose how to delete. The
     * caller finishes the activity right after, so the callback may arrive after finish() was
     * called.
     */
    private void deleteCalendar(long calendarLocalId) {
        CalendarQueryHandler asyncHandler = new CalendarQueryHandler(this);
        asyncHandler.startQuery(CalendarQueryHandler.DELETE_CALENDAR_TOKEN, null, ContentUris.withAppendedId(
                CalendarContract2.CalendarColumns.contentUri,
                calendarLocalId),
                null, null, null, null);
    }

    /**
     * Signed-in account when logged in, local account otherwise; writes go through a sync-adapter
     * URI built from it.
     */
    private Account getAccount() {
        Account toAccount = null;
        if (WpsCalendarPrefs.isLoggedIn(this)) {
            toAccount = GenericAccountService.getSignedInAccount(this, BasicContent.ACCOUNT_TYPE);
        } else {
            toAccount = GenericAccountService.getLocalAccount(BasicContent.ACCOUNT_TYPE);
        }
        return toAccount;
    }

    /**
     * Edit mode updates the row by _id with localId as cookie, and onUpdateComplete continues with
     * markCalendarDeleted. Create mode adds ownership fields and inserts, and onInsertComplete
     * reads the new id from the returned URI and calls openPreview.
     */
    private void saveCalendar(String title) {
        String description = descriptionEditText.getText().toString().trim();
        Account toAccount = getAccount();
        ContentValues values = new ContentValues();
        values.put("name", title);
        values.put("calendar_displayName", title);
        values.put("calendar_summary", title);
        values.put("calendar_description", description);
        values.put("calendar_color", selectedColor);
        values.put("calendar_color_index", selectedColorIndex);

        if (localId > 0) {//更新
            CalendarQueryHandler asyncHandler = new CalendarQueryHandler(this);
            asyncHandler.startUpdate(CalendarQueryHandler.INSERT_OR_UPDATE_CALENDAR_TOKEN, localId,
                    CalendarUtilities.buildSyncAdapterUri(CalendarContract2.CalendarColumns.contentUri, toAccount.name, toAccount.type),
                    values,
                    "_id=?",
                    new String[]{String.valueOf(localId)});
        } else {
            values.put("account_name", toAccount.name);
            values.put("account_type", toAccount.type);
            // Overwrites the title put into calendar_summary above, so new calendars start with an
            // empty summary.
            values.put("calendar_summary", "");
            values.put("creator", toAccount.name);//表示自己是创建者
            // 700 is the level the delete path treats as an owned calendar to mark deleted
            // locally.
            values.put("calendar_access_level", 700);
            values.put("ownerAccount", toAccount.name); //表示拥有者的账户
            values.put("isPrimary", 0); //0:不默认，1默认
            values.put("calendar_timezone", Time.getCurrentTimezone());
            values.put("sync_events", 1); //0：不同步，1：同步
            values.put("source", CalendarConfig.PROVIDER_SOURCE);
            values.put("account", 0);
            //这里先写入数据库，插入或更新成功就返回ID，然后使用openPreview打开
            CalendarQueryHandler asyncHandler = new CalendarQueryHandler(this);
            asyncHandler.startInsert(CalendarQueryHandler.INSERT_OR_UPDATE_CALENDAR_TOKEN, null, CalendarUtilities.buildSyncAdapterUri(CalendarContract2.CalendarColumns.contentUri, toAccount.name, toAccount.type), values);
        }
    }

    /**
     * Writes one writer rule per selected id except the owner's account name, all in one batch,
     * which is submitted even when empty. It then reads the calendar back and only opens
     * PreviewCalendarActivity and finishes if the row exists; otherwise a toast reports it
     * invalid. Example: ids [owner, u1, u2] give two inserts, for u1 and u2.
     */
    private void openPreview(long calendarId) {
        final ArrayList<ContentProviderOperation> operationList = Lists.newArrayList();
        Account toAccount = getAccount();
        if (CollectionUtils.isNotEmpty(selectedUserIds)) {
            //开始插入AclEntry表
            for (String scopeValue : selectedUserIds) {
                // nullToEmpty keeps the comparison from calling equals on a null account name.
                if (!Strings.nullToEmpty(toAccount.name).equals(scopeValue)) {//不是owner自己
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(CalendarUtilities.buildSyncAdapterUri(CalendarContract2.Rules.contentUri,
                                    toAccount.name, toAccount.type))
                            .withValue("calendarLocalId", calendarId)
                            .withValue("role", "writer")
                            .withValue("scopeKey", "user")//目前固定传递user
                            .withValue("scopeValue", scopeValue)//user登录账户名
                            .withValue("deleted", 0)
                            .withValue("dirty", 0);
                    operationList.add(builder.build());
                }
            }
        }
        new AsyncQueryService(this).applyBatch(16,
                null,
                "com.velberia.calendar", operationList, 0L);

        CalendarModel calendarModel = CalendarModel.queryById(this, calendarId);
        if (calendarModel != null) {
            AnalyticsSender.sendEvent(this, CalendarEvents.CalendarDrawEvents.drawEvent08);
            Intent intent = new Intent(this, PreviewCalendarActivity.class);
            Bundle bd = new Bundle();
            bd.putSerializable("key_calendar", calendarModel);
            intent.putExtras(bd);
            startActivity(intent);
            finish();
        } else {
            AppUtils.showToast(CreateCalendarActivity.this, R.string.invalid_calendar);
        }
    }

    /**
     * Marks every non-owner rule of the calendar deleted so openPreview can write the current
     * member set afresh. localId is the cookie; when the update finishes, onUpdateComplete sends
     * UPDATE_SCOPE_BY_CALENDAR_ID on to openPreview. calendarId is added only if the calendar row
     * is still found.
     */
    private void markCalendarDeleted(long calendarId) {
        ContentValues values = new ContentValues();
        CalendarModel calendarModel = CalendarModel.queryById(this, calendarId);
        if (calendarModel != null) {
            values.put("calendarId", calendarModel.getCalendarId());
        }
        values.put("deleted", 1);
        final Account account = getAccount();
        CalendarQueryHandler asyncHandler = new CalendarQueryHandler(this);
        asyncHandler.startUpdate(
                CalendarQueryHandler.UPDATE_SCOPE_BY_CALENDAR_ID,
                localId,
                CalendarUtilities.buildSyncAdapterUri(CalendarContract2.Rules.contentUri, account.name, account.type),
                values,
                "calendarLocalId=? AND role!='owner'",
                new String[]{String.valueOf(calendarId)});
    }

    /**
     * Asks SyncService, limited to this package, for message type 2000; used after an owned
     * calendar is marked deleted.
     */
    private void requestSync() {
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setPackage(getPackageName());
        syncIntent.putExtra("msgType", 2000);
        startService(syncIntent);
    }

    /**
     * Callbacks run on the thread that created the handler, the main thread here, so they touch
     * views and member lists directly. Tokens are compared per callback type, which is why
     * INSERT_ACL_ROLE and UPDATE_SCOPE_BY_CALENDAR_ID can both be 4.
     */
    private class CalendarQueryHandler extends AsyncQueryHandler {
        private static final int INSERT_OR_UPDATE_CALENDAR_TOKEN = 2;
        private static final int INSERT_ACL_ROLE = 4;
        private static final int UPDATE_SCOPE_BY_CALENDAR_ID = 4;
        private static final int DELETE_CALENDAR_TOKEN = 8;

        public CalendarQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
            switch (token) {
                // The inserted row's URI ends in its id; a missing or non-numeric last segment is
                // ignored and no preview opens.
                case INSERT_OR_UPDATE_CALENDAR_TOKEN:
                    //这里判断添加的时候返回的ID
                    if (uri != null) {
                        String calendarId = uri.getLastPathSegment();
                        if (!TextUtils.isEmpty(calendarId)) {
                            try {
                                long id = Long.parseLong(calendarId);
                                openPreview(id);
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    break;
                case INSERT_ACL_ROLE:
                    LogUtils.debug(TAG, "create a ACL rule!");
                    break;
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
            switch (token) {
                // First step after saving an edit: clear the old non-owner rules.
                case INSERT_OR_UPDATE_CALENDAR_TOKEN://更新
                    if (cookie instanceof Long) {
                        long localId = (Long) cookie;
                        markCalendarDeleted(localId);
                    }
                    break;
                case UPDATE_SCOPE_BY_CALENDAR_ID:
                    if (cookie instanceof Long) {
                        long localId = (Long) cookie;
                        openPreview(localId);
                    }
                    break;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // A null cursor ends handling for every token.
            if (cursor == null) {
                return;
            }
            switch (token) {
                case QUERY_COLORS:
                    try {
                        ArrayList<Integer> colors = new ArrayList<Integer>();
                        while (cursor.moveToNext()) {
                            int rawColor = cursor.getInt(1);
                            int color_index = cursor.getInt(2);
                            int intColor = CalendarColorUtils.toDisplayColor(rawColor);
                            colors.add(intColor);
                            colorToIndex.put(intColor, color_index);
                        }

                        // Colors are kept in cursor order. When the query returns no rows,
                        // the palette in use stays.
                        if (!colors.isEmpty()) {
                            colorList = new int[colors.size()];
                            for (int i = 0; i < colors.size(); i++) {
                                colorList[i] = colors.get(i);
                            }
                        }
                    } finally {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // The adapter is made after this query is started and may not exist yet.
                    if (colorAdapter != null && colorList != null && colorList.length > 0) {
                        colorAdapter.setColors(colorList);
                        colorAdapter.notifyDataSetChanged();
                    }
                    break;
                case QUERY_USER:
                    // Results for a closing screen are dropped after the cursor is closed.
                    if (CreateCalendarActivity.this.isFinishing() || CreateCalendarActivity.this.isDestroyed()) {
                        cursor.close();
                        return;
                    }
                    try {
                        while (cursor.moveToNext()) {
                            User member = new User();
                            member.restore(cursor);
                            if (!selectedUsers.contains(member)) {
                                selectedUsers.add(member);
                            }
                            String scopeValue = String.valueOf(member.getUserId());
                            // Ids are collected here only in create mode; in edit mode
                            // handleScopeCursor fills selectedUserIds from the rule rows.
                            if (localId <= 0 && !selectedUserIds.contains(scopeValue)) {
                                selectedUserIds.add(scopeValue);
                            }
                        }
                    } finally {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    break;
                case QUERY_SCOPE:
                    handleScopeCursor(cursor, true);
                    break;
                case QUERY_SCOPE_CHANGED:
                    handleScopeCursor(cursor, false);
                    break;
                // Result of deleteCalendar's row query. Primary calendars go to
                // startClearCalendar; owned ones (level 700) are marked deleted and hidden
                // locally, then synced; any other calendar goes to startQuitCalendar. The early
                // return still runs finally, so the cursor is closed.
                case DELETE_CALENDAR_TOKEN:
                    try {
                        if (cursor.moveToFirst()) {
                            int syncIdColumn = cursor.getColumnIndex("_sync_id");
                            int isPrimaryColumn = cursor.getColumnIndex("isPrimary");
                            int roleColumn = cursor.getColumnIndex("calendar_access_level");
                            int isPrimary = cursor.getInt(isPrimaryColumn);
                            int role = cursor.getInt(roleColumn);
                            if (syncIdColumn == -1) {
                                return;
                            }
                            final String calendarId = cursor.getString(syncIdColumn);
                            if (isPrimary == 1) {//删除一个默认日历
                                Bundle deleteParams = new Bundle();
                                deleteParams.putString("extra_calendar_id", calendarId);
                                SyncService.startClearCalendar(appContext, deleteParams);
                            } else if (role == 700) {//自己拥有的日历,先在本地标记删除再同步
                                ContentValues values = new ContentValues();
                                values.put("deleted", 1);
                                values.put("visible", 0);
                                // isPrimary!=1 keeps this update off a primary row; the id is
                                // localId, the same id deleteCalendar queried.
                                getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.CalendarColumns.contentUri, localId), values, "isPrimary!=1", null);
                                requestSync();
                            } else {//删除其他日历
                                Bundle deleteParams = new Bundle();
                                deleteParams.putString("extra_calendar_id", calendarId);
                                SyncService.startQuitCalendar(appContext, deleteParams);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    break;
            }
        }

        /**
         * isFirst is true for the first rules query and false for observer refreshes; only the
         * first pass rebuilds selectedUserIds, so refreshes keep unsaved member edits while
         * selectedUsers is rebuilt each time. Example: owner A signed in, rules [B, C] give lookup
         * ids [A, B, C], query "user_id in (?,?,?)", and selectedUserIds [B, C].
         */
        private void handleScopeCursor(Cursor scopeCursor, boolean isFirst) {
            if (scopeCursor != null) {
                try {
                    List<String> scopeValues = new ArrayList<String>();
                    Account toAccount = getAccount();
                    if (isFirst) {
                        selectedUserIds.clear();
                    }
                    selectedUsers.clear();
                    scopeValues.add(accountName);
                    while (scopeCursor.moveToNext()) {
                        String scopeValue = scopeCursor.getString(nameColumn);
                        if (!toAccount.name.equals(scopeValue)) {
                            scopeValues.add(scopeValue);
                            if (isFirst) {
                                selectedUserIds.add(scopeValue);
                            }
                        }
                    }
                    if (!scopeValues.isEmpty()) {
                        List<String> userIds = new ArrayList<String>();
                        for (String value : scopeValues) {
                            // Null entries, such as a null accountName, are dropped so the
                            // placeholder count matches the arguments; the sync request skips them
                            // too.
                            if (value != null) {
                                userIds.add(value);
                            }
                        }
                        String placeholders = Joiner.on(",").join(Collections.nCopies(userIds.size(), "?"));
                        queryHandler.startQuery(QUERY_USER, null, UserContract.Users.contentUri, UserContract.Users.projection, "user_id in (" + placeholders + ")", userIds.toArray(new String[userIds.size()]), null);
                        SyncService.startUserSync(CreateCalendarActivity.this, Joiner.on(",").skipNulls().join(scopeValues));
                    }
                } catch (Exception e) {
                    // Any failure is only logged, and finally still closes the cursor.
                    LogUtils.warn(TAG, e.getMessage());
                } finally {
                    scopeCursor.close();
                }
            }
        }
    }

    @Override
    public void onColorSelected(int color) {
        enableSave();
        updateSelectedColor(color);
    }

    /**
     * The index is looked up by the converted color; a color missing from colorToIndex gives 0,
     * SparseIntArray's default.
     */
    private void updateSelectedColor(int color) {
        selectedColor = CalendarColorUtils.convertColorResource(color);
        selectedColorIndex = colorToIndex.get(selectedColor);
    }

    /**
     * Removes by the same String id form used when adding, then marks the form changed.
     */
    @Override
    public void onMemberRemoved(User member) {
        if (member != null) {
            selectedUserIds.remove(String.valueOf(member.getUserId()));
            selectedUsers.remove(member);
            enableSave();
        }
    }

    /**
     * Only RESULT_OK is handled. Picked members already in selectedUsers are skipped by User's
     * equals; new non-null ones go into both lists and enable save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ADD_MEMBER:
                    if (data != null) {
                        ArrayList<User> members = data.getParcelableArrayListExtra("selected_contacts_list");
                        boolean isDiff = false;
                        if (members != null && members.size() > 0) {
                            for (User member : members) {
                                if (!selectedUsers.contains(member)) {
                                    isDiff = true;
                                    if (member != null) {
                                        selectedUserIds.add(String.valueOf(member.getUserId()));
                                        selectedUsers.add(member);
                                    }
                                }
                            }
                        }
                        if (isDiff) {
                            enableSave();
                        }
                    } else {
                        return;
                    }
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Clears the member lists and unregisters the rules observer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        selectedUserIds.clear();
        selectedUsers.clear();
        getContentResolver().unregisterContentObserver(calendarObserver);
    }

    /**
     * Built with a Handler on the main thread, so onChange runs there. It re-reads the edited
     * calendar's live rules, owner's included, as QUERY_SCOPE_CHANGED; create mode ignores
     * changes.
     */
    private ContentObserver calendarObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (localId > 0) {
                queryHandler.startQuery(QUERY_SCOPE_CHANGED, null, CalendarContract2.Rules.contentUri, scopeProjection,
                        "calendarLocalId=? AND deleted!= 1",
                        new String[]{String.valueOf(localId)}, null);
            }
        }
    };
}
