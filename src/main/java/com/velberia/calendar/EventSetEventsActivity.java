/*
 * Shows the events of one event set, read from the local provider, and lets the user share the set
 * under an editable title. onCreate restores the set from its local id and starts two cursor
 * loaders keyed on the set's local mId. The events cursor feeds an EventSetEventsAdapter. onResume
 * reloads the set and closes the screen once it is gone. Sharing needs a logged-in user and a set
 * that already has a server id. It calls createShare asynchronously and opens a share dialog with
 * the returned URL.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.calendar.dialog.share.ShareDialog;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.ShareResult;
import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.service.HttpServiceProxy;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.UiUtilities;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;
import com.tencent.tauth.Tencent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventSetEventsActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "TagEventsActivity";

    private ListView mListView;
    private Tencent mTencent = null;

    private EventSetEventsAdapter mCursorAdapter = null;
    private EventSet mEventSet;
    private long mLocalEventSetId;

    private EditText mShareTitle;
    private TextView mEditButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_set_events_activity);
        initViews();
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mLocalEventSetId = getIntent().getLongExtra("event_set_local_id", 0);
        // If no set is found, no loaders start, so the list never gets an adapter and keeps
        // showing its empty view.
        mEventSet = EventSet.restoreContentWithId(this, mLocalEventSetId);
        if (mEventSet != null) {
            setTitle(this.getString(R.string.my_schedule));
            // loader 1103: events of the set, loader 1104: the set record itself
            getSupportLoaderManager().initLoader(1103, null, this);
            getSupportLoaderManager().initLoader(1104, null, this);
            mShareTitle.setBackgroundResource(R.drawable.empty);
            findViewById(R.id.btn_select_all).setBackgroundColor(mEventSet.getColor());
        } else {
            LogUtils.w(TAG, "mEventSet is null");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mEventSet != null && mEventSet.getId() > 0) {
            EventSet set = EventSet.restoreContentWithId(mContext, mEventSet.getId());
            // The screen closes when the set no longer exists locally or carries sync flag 3;
            // otherwise the fresh copy replaces the held one.
            if (set == null || set.getSyncFlag() == 3) {
                finish();
            } else {
                mEventSet = set;
                // Resetting the title here overwrites any unsaved edit in the share title field
                // each time the activity resumes.
                setDefaultShareTitle();
            }
        }
    }

    private void performShare(final View v) {
        if(CommonUtil.loginCheck(this)){
            AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_SET_DETAIL-01");
            // The adapter exists only after the events cursor has loaded, so a share tapped before
            // that does nothing.
            if (mCursorAdapter != null) {
                // 同步本地数据到服务器
                if(mEventSet.getEventSetId()<=0){
                    Utility.showToast(mContext, "数据正在同步,请稍后再进行此操作");
                    CommonUtil.commonSync(mContext);
                    return;
                }

                // The button stays disabled until either callback runs, so repeated taps cannot
                // fire overlapping share requests.
                v.setEnabled(false);// 防重复点击
                HttpServiceProxy.getInstance(this).createShare(mEventSet.getEventSetId(), getShareTitle(), new Callback<Result<ShareResult>>() {
                    @Override
                    public void success(final Result<ShareResult> shareResultResult, Response response) {
                        v.setEnabled(true);// 解除防重复点击
                        // An invalid response only re-enables the button, with no message to the
                        // user.
                        if (CommonUtil.isResponseValid(shareResultResult)) {
                            CommonUtil.commonSync(mContext);// 开启正常的同步逻辑
                            final ShareResult shareResult = shareResultResult.getData();
                            // The title is read again when the response arrives, so edits made
                            // while waiting go into the dialog.
                            String title = getShareTitle();
                            String snip = getString(R.string.wps_calendar_share);
                            ShareDialog shareDialog = new ShareDialog(mContext, shareResult.getShareUrl(), snip, title, null,null,null);
                            shareDialog.getWindow().setGravity(Gravity.BOTTOM);
                            shareDialog.show();
                        }
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        v.setEnabled(true);// 解除防重复点击
                        Utility.showToast(getApplicationContext(), error!=null?error.getMessage():error.toString());
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private String getShareTitle() {
        // Returns an empty string before initViews has bound the field.
        return mShareTitle == null ? "" : mShareTitle.getText().toString();
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.member_btn:
                CommonUtil.showEventSetMemberActivity(this, mEventSet);
                break;
            case R.id.button_edit_title:
                // The same button switches the title field between editing and read-only.
                toggleReadOnlyStatus(mShareTitle, mEditButton);
                break;
            case R.id.btn_share:
                CommonUtil.hideKeyboard(mShareTitle);
                performShare(view);
                break;
            default:
                break;
        }
    }

    private void toggleReadOnlyStatus(@NonNull final EditText editText, @NonNull final TextView button) {
        // Focusability is the only record of the field's mode: a focusable field is being edited.
        if (editText.isFocusable()) {
            setReadOnly(editText, button, true);
        } else {
            setReadOnly(editText, button, false);
        }
    }

    private void setReadOnly(@NonNull final EditText editText, @NonNull final TextView button, final boolean readOnly) {
        if (readOnly) {
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.clearFocus();
            button.setText(R.string.edit);
            CommonUtil.hideKeyboard(editText);
        } else {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            // 编辑时光标移动到文字末尾
            editText.setSelection(editText.getText().length());
            button.setText(android.R.string.ok);
            CommonUtil.showKeyboard(editText.getContext(), editText);
        }
    }

    private void initViews() {
        UiUtilities.setOnClickListenerSafe(this, R.id.button_edit_title, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.btn_share, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.navigator_back_image, this);
        View emptyView = findViewById(R.id.group_empty_view);

        mShareTitle = (EditText) findViewById(R.id.event_set_title);
        mEditButton = (TextView) findViewById(R.id.button_edit_title);
        // The title starts read-only, so the button first reads as edit.
        setReadOnly(mShareTitle, mEditButton, true);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setEmptyView(emptyView);
        // Row clicks open event detail with the row id, which the adapter takes from cursor column
        // 0.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                CommonUtil.showEventDetailActivity(mContext, id);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both loaders are destroyed explicitly when the screen is torn down.
        getSupportLoaderManager().destroyLoader(1103);
        getSupportLoaderManager().destroyLoader(1104);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case 1103:
                // Loader 1103 selects the set's events by local set id, while 1104 selects the set
                // row by its _id. Both bind the same local mId.
                String where = "event_set_local_id=?";
                cursorLoader = new CursorLoader(mContext, EventContract.Event.CONTENT_URI, EventContract.Event.CONTENT_PROJECTION, where,
                        new String[]{String.valueOf(mEventSet.mId)}, null);
                break;
            case 1104:
                where = "_id=?";
                cursorLoader = new CursorLoader(mContext, EventContract.EventSet.CONTENT_URI, EventContract.EventSet.CONTENT_PROJECTION, where,
                        new String[]{String.valueOf(mEventSet.mId)}, null);
                break;
            default:
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Null cursors and results from any loader other than 1103 are dropped here.
        if (data == null || loader.getId() != 1103) {
            return;
        }
        switch (loader.getId()) {
            case 1103:
                // The first cursor creates and attaches the adapter; later cursors go through
                // swapCursor, which also rescans the time bounds.
                if (mCursorAdapter == null) {
                    mCursorAdapter = new EventSetEventsAdapter(mContext, data);
                    mListView.setAdapter(mCursorAdapter);
                } else {
                    mCursorAdapter.swapCursor(data);
                }
                setDefaultShareTitle();
                break;
            case 1104:
                mEventSet.restore(data);
                break;
            default:
                break;
        }
    }

    private void setDefaultShareTitle() {
        // Falls back to a fixed title when no set is held.
        mShareTitle.setText(mEventSet != null ? mEventSet.getTitle() : "日程表");
        if (mEventSet != null) {
            findViewById(R.id.btn_select_all).setBackgroundColor(mEventSet.getColor());
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        loader.reset();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        view.setSelected(false);
    }
}
