/*
 * Shows one calendar's details, passed in as a serialized CalendarModel, and lets a user with
 * enough access edit its title, description and color, add shared members, or delete or leave it.
 * Title and description edits happen in a child screen, and color edits in a picker; these only
 * change the views and fields until saveCalendar writes them to the provider when the user
 * navigates back. Members come from a CursorLoader over the rules view, and the cached cursor
 * builds the member map passed to the contact picker; new picks are inserted at once as rule rows.
 * Provider reads for the account colors and for deletion go through CalendarQueryHandler, where an
 * integer token chooses how each result is handled.
 */
package com.android.multicalendar;

import static com.velberia.crypto.StringUtils2.isBlank;
import static com.velberia.crypto.StringUtils2.isNotBlank;

import android.accounts.Account;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.CalendarModel;
import com.android.calendar.EditDeleteAgendaDialog;
import com.android.calendar.dialogs.ColorPickerDialog;
import com.android.calendar.utils.CalendarUtilities;
import com.android.calendar.view.HeightChangeListView;
import com.android.calendar.state.CollectionUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import com.google.android.collect.Lists;
import com.google.android.collect.Maps;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.StatusBarActivity;
import com.velberia.calendar.common.CalendarPermissionEntry;
import com.velberia.view.ConfirmDialog;
import com.velberia.calendar.utils.DebouncedClickListener;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.User;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implements the loader callbacks for the member cursor, the color picker callback and the rule
 * adapter's change callback, so this activity receives all three results directly.
 */
public class PreviewCalendarActivity extends StatusBarActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ColorPickerDialog.OnColorPickedListener , RuleAdapter.RuleChangeListener {

    /**
     * Columns read from the calendar colors table by the token 32 query; the result handler reads
     * index 1, the color value.
     */
    static final String[] calendarProjection = new String[]{
            "_id", "color", "color_index"
    };

    /**
     * Static, so every instance of this activity shares it. It starts with six fixed colors and is
     * replaced as a whole only when the account color query returns at least one row.
     * createEditIntent passes it along for edit type 3.
     */
    public static int[] presetColors = new int[]{
        Color.parseColor("#43a4ef"),Color.parseColor("#5ACC60"),
            Color.parseColor("#F9BF23"),Color.parseColor("#F9667A"),
            Color.parseColor("#F180F8"), Color.parseColor("#9072F1")
    };

    private HeightChangeListView mMemberListView;

    private RuleAdapter mMemberAdapter;

    private TextView mTitleView;
    private TextView mDescriptionView;
    private RelativeLayout mColorItemView;
    private CircleImageView mColorCircleView;
    private TextView mColorTextView;

    private TextView mShareMemberView;

    /**
     * Last cursor delivered by the loader; the loader owns it, and this class only reads it
     * through collectMembers and never closes it.
     */
    private Cursor mMemberCursor;
    /**
     * Members keyed by user id, rebuilt by collectMembers just before the contact picker opens and
     * used afterwards to skip users who already have a rule; null until the first rebuild.
     */
    private Map<Long,User> mMembers;

    private PreviewCalendarActivity.CalendarQueryHandler mQueryHandler;

    private CalendarModel mCalendar;
    /**
     * Color index that goes with calendarColor; taken from the calendar, replaced by the picker,
     * and written to calendar_color_index on save.
     */
    private int mColorIndex;

    /**
     * Local row id of the shown calendar; it stays -1 when no calendar arrives in the intent, and
     * saveCalendar writes only for positive ids.
     */
    private long mCalendarLocalId = -1L;

    private Toolbar toolbar ;
    /**
     * Set in initData; when true, the title, description and color rows show a no-right toast
     * instead of opening an editor.
     */
    private boolean readOnly;
    /**
     * Current color as an ARGB int; 0 means unset, which keeps the default theme color and stops
     * saveCalendar from writing calendar columns.
     */
    private int calendarColor;

    private View mMemberTitleView,mMemberTitleLine;

    private Account mAccount;

    /**
     * Set when an editor, the color picker or the contact picker is opened, when a rule changes,
     * or when members are inserted. Opening an editor and then cancelling still counts as a
     * change.
     */
    private boolean mChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_calendar_layout);

        // Views are bound before initData, which writes the calendar's title, description and
        // color into them.
        initViews();

        initData();

        // The loader starts after initData so its selection uses the real mCalendarLocalId instead
        // of -1.
        initLoader();
    }

    private void initViews() {
        mMemberListView = (HeightChangeListView)findViewById(R.id.calendar_share_member_list) ;
        // The title and description rows share one item layout, so the same child ids are looked
        // up inside each row container.
        LinearLayout titleView = (LinearLayout)findViewById(R.id.calendar_title_item_id);
        ((TextView)titleView.findViewById(R.id.preview_item_first_text)).setText(R.string.calendar_title_hint);
        mTitleView = (TextView)titleView.findViewById(R.id.preview_item_content_id);

        LinearLayout desView = (LinearLayout)findViewById(R.id.calendar_des_item_id);
        ((TextView)desView.findViewById(R.id.preview_item_first_text)).setText(R.string.calendar_des_hint);
        mDescriptionView = (TextView)desView.findViewById(R.id.preview_item_content_id);
        mDescriptionView.setHint(R.string.calendar_des_hint_text);

        mColorItemView = (RelativeLayout)findViewById(R.id.calendar_color_item_id);
        mColorCircleView = (CircleImageView)findViewById(R.id.circle_color_id);
        mColorTextView = (TextView)findViewById(R.id.circle_color_text_id);

        mMemberTitleView = findViewById(R.id.member_title);
        mMemberTitleLine = findViewById(R.id.member_title_line);

        mShareMemberView = (TextView)findViewById(R.id.share_member_tv);

        // Without share permission the member label and list are hidden; initData repeats the same
        // check for the member title and line.
        if(!CalendarPermissionEntry.canShare(this)){
            mShareMemberView.setVisibility(View.GONE);
            mMemberListView.setVisibility(View.GONE);
        }else{
            mShareMemberView.setVisibility(View.VISIBLE);
            mMemberListView.setVisibility(View.VISIBLE);
        }

        setClickListeners();

        initToolbar();

    }

    private void initLoader(){
        // Loader id 2118 must match the id in destroyLoader, or the destroy call will not find
        // this loader.
        getSupportLoaderManager().initLoader(2118,null,this);
    }

    private void destroyLoader(){
        getSupportLoaderManager().destroyLoader(2118);
    }

    @Override
    protected void onDestroy() {
        // The loader is torn down first, then the cached reference is dropped, since the loader
        // and not this class owns the cursor.
        destroyLoader();
        mMemberCursor = null;
        super.onDestroy();
    }

    private void setClickListeners(){
        mTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each editable row follows the same pattern: when writable it sets mChanged, logs
                // an analytics event and opens the editor with a request code equal to the edit
                // type.
                if(!readOnly) {
                    mChanged = true;
                    AnalyticsSender.sendEvent(PreviewCalendarActivity.this, "CALENDAR-PREVIEW_CALENDAR-00");
                    startActivityForResult(createEditIntent(1), 1);
                }else{
                    AppUtils.showToast(PreviewCalendarActivity.this,R.string.no_right_modify_calendar);
                }
            }
        });

        mDescriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!readOnly) {
                    mChanged = true;
                    AnalyticsSender.sendEvent(PreviewCalendarActivity.this, "CALENDAR-PREVIEW_CALENDAR-01");
                    startActivityForResult(createEditIntent(2), 2);
                }else{
                    AppUtils.showToast(PreviewCalendarActivity.this,R.string.no_right_modify_calendar);
                }
            }
        });

        mColorItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!readOnly) {
                    mChanged = true;
                    AnalyticsSender.sendEvent(PreviewCalendarActivity.this, "CALENDAR-PREVIEW_CALENDAR-02");
                    // The picker starts at the current color with index 0 and reports back through
                    // onColorPicked.
                    ColorPickerDialog.show(getFragmentManager(), calendarColor, 0, PreviewCalendarActivity.this);
                }else{
                    AppUtils.showToast(PreviewCalendarActivity.this,R.string.no_right_modify_calendar);
                }
            }
        });

    }

    // type: 1 = title, 2 = description, 3 = color
    public Intent createEditIntent(int type){
        // Every intent carries the current color. Any type other than 1 or 3 falls into the
        // description branch, so 2 sends the old description. Old text is added only when it is
        // non-blank after trimming; for example, a title of only spaces sends no old-title extra.
        Intent intent = new Intent(this,PreviewCalendarEditActivity.class);
        intent.putExtra("preview_edit_type_key",type);
        intent.putExtra("preview_edit_current_color_value_key",calendarColor);

        if(type == 3){
            intent.putExtra("preview_edit_color_array_key",presetColors);
        }else if(type == 1){
            String oldTitle = mTitleView.getText().toString().trim();
            if(isNotBlank(oldTitle)) {
                intent.putExtra("preview_edit_old_title_text_key",oldTitle);
            }
        }else{
            String oldDes = mDescriptionView.getText().toString().trim();
            if(isNotBlank(oldDes)) {
                intent.putExtra("preview_edit_old_des_text_key",oldDes);
            }
        }
        return intent;
    }

    private void initData(){
        // Needs an account of BasicContent.ACCOUNT_TYPE, because the creator comparisons below
        // read mAccount.name directly.
        mAccount = GenericAccountService.getAccountByType(this, BasicContent.ACCOUNT_TYPE);
        // Color names keyed by ARGB value, used to label the calendar's current color.
        SparseArray<String> colorNames = CalendarColorUtils.getColorNames(getApplicationContext());
        Intent intent = getIntent() ;
        if(intent != null){
            mCalendar = (CalendarModel)intent.getSerializableExtra("key_calendar");
            if(mCalendar != null){

                // access levels up to 200 may not modify the calendar
                readOnly = mCalendar.getAccessLevel() <= 200 ;

                // This id is the selection argument for the member loader and the row that save
                // and delete act on.
                mCalendarLocalId = mCalendar.getId();

                String title = mCalendar.getDisplayName();
                String des = mCalendar.getDescription();
                if(isNotBlank(title)){
                    mTitleView.setText(title);
                }
                if(isNotBlank(des)){
                    mDescriptionView.setText(des);
                }
                calendarColor = mCalendar.getColor();
                // A color of 0 leaves the default circle and label; otherwise the label is set
                // only when the color has a known name.
                if(calendarColor != 0){
                    mColorCircleView.setImageDrawable(new ColorDrawable(calendarColor));
                    String calendarColorName = colorNames.get(calendarColor);
                    if(isNotBlank(calendarColorName)){
                        mColorTextView.setText(calendarColorName);
                    }
                }
                mColorIndex = mCalendar.getColorIndex();

                // Only the creator sees the member section header; the member list itself still
                // follows the share permission check.
                if(!mAccount.name.equals(mCalendar.getCreator())){
                    mMemberTitleView.setVisibility(View.GONE);
                    mMemberTitleLine.setVisibility(View.GONE);
                }

            }
        }

        mQueryHandler = new PreviewCalendarActivity.CalendarQueryHandler(this);

        if(!CalendarPermissionEntry.canShare(this)){
            mMemberTitleView.setVisibility(View.GONE);
            mMemberTitleLine.setVisibility(View.GONE);
        }

        // The adapter starts with no cursor and empty column mappings; its cursor arrives later
        // through onLoadFinished.
        mMemberAdapter = new RuleAdapter(this, R.layout.layout_edit_member, null,
                new String[]{}, new int[]{}, 0);

        // Only the creator gets the add-member footer, so only the creator can reach the contact
        // picker.
        if(mAccount.name.equals(mCalendar.getCreator())) {
            addMemberFooter();
        }

        mMemberListView.setAdapter(mMemberAdapter);
        mMemberListView.setExpanded(true);

        // Token 32 loads this account's colors of color_type 0; the handler replaces presetColors
        // with the result.
        mQueryHandler.startQuery(32,null,
                CalendarContract2.CalendarColorsContract.contentUri, calendarProjection,
                "account_name=? AND account_type=? AND color_type=0",
                new String[] { mAccount.name, mAccount.type}, null);

    }

    /**
     * Rebuilds the member map from scratch on each call, scanning the loader cursor from before
     * its first row, since the adapter may have left the cursor at any position. Column 5 holds
     * the user id as a string, 9 the name and 10 the avatar. A later row with the same id replaces
     * the earlier one. If a row throws, for example on a non-numeric id, the rows read so far are
     * kept and the message is logged.
     */
    private Map<Long,User> collectMembers(){
        mMembers = Maps.newHashMap();

        if(mMemberCursor != null){
            try {
                mMemberCursor.moveToPosition(-1);

                while(mMemberCursor.moveToNext()){
                    String memberStr = mMemberCursor.getString(5);
                    User member = new User();
                    member.setUserId(Long.valueOf(memberStr));
                    member.setUserName(mMemberCursor.getString(9));
                    member.setUserAvatar(mMemberCursor.getString(10));

                    mMembers.put(member.getUserId(),member) ;
                }
            } catch (Exception e) {
                LogUtils.warn(PreviewCalendarActivity.class.getSimpleName(), e.getMessage());
            }

        }

        return mMembers ;
    }

    private void addMemberFooter() {
        View memberAddLayoutFooter = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_item_add_member, null);

        // The footer height matches the calendar week row height dimension.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.calendar_week_row_height));
        memberAddLayoutFooter.setLayoutParams(lp);

        memberAddLayoutFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsSender.sendEvent(PreviewCalendarActivity.this, "CALENDAR-PREVIEW_CALENDAR-06");
                // Network is checked first, so offline taps only show a toast; without add-member
                // permission the tap does nothing.
                if(!AppUtils.isNetworkAvailable(PreviewCalendarActivity.this)){
                    AppUtils.showToast(PreviewCalendarActivity.this,R.string.network_unavailable);
                    return;
                }
                if(CalendarPermissionEntry.canAddMember(PreviewCalendarActivity.this)) {
                    mChanged = true;
                    Intent intent = new Intent(PreviewCalendarActivity.this, CalendarContactsActivity.class);
                    intent.putExtra("calendar_local_id", mCalendarLocalId);
                    // The current members go along as member_list, and the picker's result returns
                    // through onActivityResult with RESULT_OK.
                    intent.putParcelableArrayListExtra("member_list",new ArrayList<User>(collectMembers().values()));
                    intent.putExtra("preview_edit_current_color_value_key",calendarColor);
                    startActivityForResult(intent,4);
                }
            }
        });
        // Added as a non-selectable footer, and before initData calls setAdapter.
        mMemberListView.addFooterView(memberAddLayoutFooter, null, false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The toolbar already exists here because initViews ran in onCreate; an unset color falls
        // back to the first preset color.
        if(calendarColor != 0){
            applyThemeColor(calendarColor);
        }  else {
            applyThemeColor(Color.parseColor("#43a4ef"));
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_info_title_bar, menu);
        // Posted so the lookup runs after the menu item view has been created; the long-click
        // listener returns false, leaving the long press unconsumed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View moreMenu = findViewById(R.id.info_action_more);
                if(moreMenu != null){
                    moreMenu.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });
                }
            }
        });
        // The more item is forced visible and enabled each time the menu is created.
        MenuItem item = menu.findItem(R.id.info_action_more);
        item.setVisible(true);
        item.setEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the more item is handled; any other item returns false.
        boolean handled = false;
        if (item != null) {
            int id = item.getItemId();
            switch (id) {
                case R.id.info_action_more:
                    showMoreMenu();
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * Paints the toolbar and the status bar image with one color and keeps the title text white on
     * top of it.
     */
    private void applyThemeColor(int color){
        toolbar.setBackgroundColor(color);
        ((ImageView) findViewById(R.id.status_bar)).setImageDrawable(new ColorDrawable(color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    }

    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.new_toolbar);
        toolbar.setTitle(R.string.preview_tool_bar_title);
        // Navigation saves and then finishes, the same as onBackPressed.
        toolbar.setNavigationIcon(R.drawable.back_white_selector);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCalendar();
                PreviewCalendarActivity.this.finish();
            }
        });
    }

    private void showMoreMenu(){
        EditDeleteAgendaDialog d = new EditDeleteAgendaDialog() ;
        Bundle arguments = new Bundle();
        // The mark, share and share-picture items are hidden, leaving delete as the only button
        // this listener acts on.
        arguments.putBoolean("mark_item_invisible", true);
        arguments.putBoolean("share_item_invisible", true);
        arguments.putBoolean("extra_share_pic_item_invisible", true);
        d.setArguments(arguments);
        d.show(getFragmentManager(), "EditDeleteAgendaDialog");
        d.setListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (view == null) {
                    return;
                }
                switch (view.getId()) {
                    case R.id.dialog_delete_btn:{
                        AnalyticsSender.sendEvent(PreviewCalendarActivity.this, "CALENDAR-PREVIEW_CALENDAR-03");
                        showDeleteDialog();
                        break;
                    }

                }
            }
        });
    }

    private void showDeleteDialog(){
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setPositiveText(R.string.delete);
        dialog.setNegativeText(R.string.cancel);
        dialog.setPositiveHighlight(false);
        // The wording depends on whether the calendar is primary and whether this account created
        // it. The owner's primary calendar gets clear-data text and a checkbox that starts
        // checked. Other cases get the delete title; the member text shows for a primary calendar
        // only at access level 600, and for a non-primary one at any level except 700.
        if(mCalendar.isPrimary()){
            if(mAccount.name.equals(mCalendar.getCreator())){
                dialog.setTitleText(R.string.clear_data);
                dialog.setMessage(R.string.owner_delete_primary_calendar_desc);
                dialog.setCheckBoxVisible(true);
                dialog.setChecked(true);
                dialog.setCheckBoxClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The highlight is set from the state before the toggle, so after each
                        // click the positive button is highlighted exactly when the box ends up
                        // checked.
                        dialog.setPositiveHighlight(!dialog.isChecked());
                        dialog.setChecked(!dialog.isChecked());
                    }
                });

            }else{
                dialog.setTitleText(R.string.delete_calendar);
                if(mCalendar.getAccessLevel() == 600){
                    dialog.setMessage(R.string.member_delete_calendar_desc);
                }
            }
        }else{
            dialog.setTitleText(R.string.delete_calendar);
            if(mAccount.name.equals(mCalendar.getCreator())){
                dialog.setMessage(R.string.owner_delete_calendar_desc);
            }else if(mCalendar.getAccessLevel() != 700){
                dialog.setMessage(R.string.member_delete_calendar_desc);
            }
        }

        dialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the owner's primary calendar, confirming with the box unchecked does nothing
                // and keeps the dialog open.
                if(mCalendar.isPrimary() && mAccount.name.equals(mCalendar.getCreator()) && !dialog.isChecked()){
                    return;
                }
                // deleteCalendar only starts an asynchronous read; the clear, quit or delete
                // itself runs in the handler's token 8 branch after this activity has finished.
                deleteCalendar(mCalendarLocalId);
                dialog.dismiss();
                PreviewCalendarActivity.this.finish();
            }
        });
        dialog.show();
    }

    private void deleteCalendar(long calendarLocalId){
        // A new handler reads the calendar row with all columns under token 8, so its sync id,
        // primary flag and access level decide how it is removed.
        new PreviewCalendarActivity.CalendarQueryHandler(this).startQuery(8,null, ContentUris.withAppendedId(CalendarContract2.CalendarColumns.contentUri,calendarLocalId),
                null,null,null,null);
    }

    private void saveCalendar(){
        // A blank title only shows a toast and writes nothing, but both callers still leave the
        // screen afterwards.
        String title = mTitleView.getText().toString().trim();
        if(isBlank(title)){
            AppUtils.showToast(PreviewCalendarActivity.this, R.string.empty_calendar);
        }else{
            // Rule upload starts whenever the title is non-blank, even if nothing else changed.
            SyncService.startUploadRules(this,null);
            // Calendar columns are written only when a color is set and mChanged is true; the
            // title goes into name, display name and summary alike.
            if(calendarColor != 0 && mChanged){
                String des = mDescriptionView.getText().toString().trim();
                Account account = GenericAccountService.getDefaultAccount(this) ;
                ContentValues cv = new ContentValues();
                cv.put("name", title);
                cv.put("calendar_displayName",title);
                cv.put("calendar_summary",title);
                cv.put("calendar_description",des);
                cv.put("calendar_color",calendarColor);
                cv.put("calendar_color_index",mColorIndex);
                // dirty=1 flags the row for the next sync. The update goes through the default
                // account's sync adapter uri and is skipped when no calendar id is known.
                if(mCalendarLocalId > 0) {
                    cv.put("dirty", 1);
                    new PreviewCalendarActivity.CalendarQueryHandler(PreviewCalendarActivity.this).startUpdate(
                            2,mCalendarLocalId,
                            CalendarUtilities.buildSyncAdapterUri(CalendarContract2.CalendarColumns.contentUri,account.name,account.type),
                            cv,"_id=?",new String[]{String.valueOf(mCalendarLocalId)});
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Selects this calendar's rule rows that are not marked deleted, ordered by role, using
        // mCalendarLocalId as it stands when the loader is created.
        return new CursorLoader(this,
                CalendarContract2.RulesView.viewUri,CalendarContract2.RulesView.viewProjection,
                "calendarLocalId=? AND deleted!=1",
                new String[]{String.valueOf(mCalendarLocalId)}, "role ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter and the cached field hold the same cursor, so collectMembers reads what the
        // list shows.
        mMemberAdapter.swapCursor(data);
        mMemberCursor = data ;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onRuleChanged(long ruleId) {
        // A rule edit in the adapter only sets mChanged, which lets saveCalendar write the
        // calendar columns on exit.
        mChanged = true ;
    }

    /**
     * Runs provider queries off the main thread and sends each result through its token: 32 for
     * the account colors, 8 for the calendar row being deleted. A null cursor is ignored.
     */
    private class CalendarQueryHandler extends AsyncQueryHandler {

        public CalendarQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            if(cursor == null){
                return;
            }
            switch (token){
                case 32:
                    try {
                        // Each row's color column is converted by CalendarColorUtils.getColorIndex
                        // and kept in row order.
                        ArrayList<Integer> colors = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            colors.add(CalendarColorUtils.getColorIndex(cursor.getInt(1)));
                        }

                        // An empty result leaves the current presetColors untouched.
                        if(CollectionUtils.isNotEmpty(colors)){
                            presetColors = new int[colors.size()];
                            for (int i = 0 ; i < colors.size(); i++){
                                presetColors[i] = colors.get(i);
                            }
                        }
                    } finally {
                        // The cursor is closed even if a conversion throws.
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    break;
                case 8:{
                    try{
                        if (cursor.moveToFirst()) {
                            // If the row has no _sync_id column, nothing is removed.
                            final int ID_COL = cursor.getColumnIndex("_sync_id");
                            int isPrimaryCol = cursor.getColumnIndex("isPrimary");
                            int accessLevelCol = cursor.getColumnIndex("calendar_access_level");
                            boolean isPrimary = cursor.getInt(isPrimaryCol) == 1 ;
                            int accessLevel = cursor.getInt(accessLevelCol) ;
                            if (ID_COL != -1) {
                                String calendarId = cursor.getString(ID_COL);
                                // Primary calendars are cleared through the sync service instead
                                // of being deleted.
                                if(isPrimary){
                                    Bundle args = new Bundle();
                                    args.putString("extra_calendar_id", calendarId);
                                    SyncService.startClearCalendar(appContext, args);
                                }else{
                                    // only access level 700 deletes the calendar, others leave it
                                    if(accessLevel != 700){
                                        Bundle args = new Bundle();
                                        args.putString("extra_calendar_id", calendarId);
                                        SyncService.startQuitCalendar(appContext, args);
                                    }else {
                                        // At level 700 the row is marked deleted and hidden
                                        // locally through the sync adapter uri, with isPrimary!=1
                                        // keeping the primary row out. Related move records are
                                        // then removed and a sync is started.
                                        Account account = GenericAccountService.getDefaultAccount(PreviewCalendarActivity.this) ;
                                        ContentValues cv = new ContentValues();
                                        cv.put("deleted", 1);
                                        cv.put("visible", 0);

                                        getContentResolver().update(ContentUris.withAppendedId(
                                                        CalendarUtilities.buildSyncAdapterUri(
                                                                CalendarContract2.CalendarColumns.contentUri,
                                                                account.name,account.type),
                                                mCalendarLocalId),
                                                cv, "isPrimary!=1", null);

                                        deleteEventsForCalendar(mCalendarLocalId,getContentResolver());
                                        startSyncService();
                                    }
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    break;
                }
                default:break;
            }
        }
    }

    /**
     * Removes move records in which the calendar appears as either source or destination; the same
     * id fills both placeholders.
     */
    private void deleteEventsForCalendar(long calendarId, ContentResolver cr) {
        String where = "src_cal_local_id=? OR dest_cal_local_id=?";
        String[] args = new String[]{String.valueOf(calendarId), String.valueOf(calendarId)};
        cr.delete(CalendarContract2.MoveRecords.contentUri, where, args);
    }

    private void startSyncService(){
        Intent intent = new Intent(this, SyncService.class);
        intent.setPackage(getPackageName());
        // The explicit class and package address only this app's SyncService; msgType 2000 travels
        // as an extra.
        intent.putExtra("msgType", 2000);
        startService(intent);
    }

    @Override
    public void onColorPicked(int color, int index) {
        // -1 means no pick. Any other color updates the circle, name, stored color and index, and
        // recolors the toolbar and status bar at once.
        if(-1 != color){
            mColorCircleView.setImageDrawable(new ColorDrawable(color));
            mColorTextView.setText(CalendarColorUtils.getColorName(this, color));
            calendarColor = color;
            mColorIndex = index ;
            applyThemeColor(calendarColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code, not the request code: the edit screen returns 1 for a title
        // and 2 for a description, and the contact picker returns RESULT_OK, which is -1 and so
        // never collides with either. A blank returned text keeps the old one.
        if(data != null){
            switch (resultCode){
                case 1:{
                    String title = data.getStringExtra("preview_edit_title_text_key");
                    if(isNotBlank(title)){
                        mTitleView.setText(title);
                    }
                    break;
                }
                case 2:{
                    String des = data.getStringExtra("preview_edit_description_text_key");
                    if(isNotBlank(des)){
                        mDescriptionView.setText(des);
                    }
                    break;
                }
                case RESULT_OK:{
                    ArrayList<User> selectedMembers = data.getParcelableArrayListExtra("selected_contacts_list");
                    if(CollectionUtils.isNotEmpty(selectedMembers)){
                        Account account = GenericAccountService.getDefaultAccount(this);
                        Uri uri = CalendarUtilities.buildSyncAdapterUri(CalendarContract2.Rules.contentUri, account.name, account.type);
                        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
                        for(User selected : selectedMembers){
                            // Users already in mMembers, as built when the picker opened, are
                            // skipped, so picking an existing member again adds no second rule.
                            if(mMembers != null && mMembers.containsKey(selected.getUserId())){
                                continue;
                            }
                            if(selected != null){
                                // Each new member becomes a writer rule scoped to the user id,
                                // inserted through the sync adapter uri as not deleted and not
                                // dirty.
                                ops.add(ContentProviderOperation.newInsert(uri)
                                                .withValue("calendarLocalId", mCalendarLocalId)
                                                .withValue("role", "writer")
                                                .withValue("scopeKey", "user")
                                                .withValue("scopeValue",selected.getUserId())
                                                .withValue("deleted",0)
                                                .withValue("dirty",0)
                                                .build());
                            }
                        }
                        if(!ops.isEmpty()){
                            try {
                                mChanged = true ;
                                // The whole batch goes to the provider authority in one call; a
                                // failure is only printed.
                                getApplication().getContentResolver().applyBatch("com.velberia.calendar", ops);
                            } catch (Exception e) {
                               e.printStackTrace();
                            }
                        }
                    }
                    break;
                }
                default:break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Saves before the default back handling finishes the activity.
        saveCalendar();
        super.onBackPressed();
    }

}
