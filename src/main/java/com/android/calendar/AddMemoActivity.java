/*
 * Creates a new memo or edits an existing one; a "extra_memo" extra means edit mode, and no extra
 * means a new memo. The text watcher keeps the dirty flag, which controls both whether the save
 * button is shown and whether anything is written. The save button only goes back, and the write
 * happens in onDestroy through MemoQueryHandler. The delete path asks for confirmation, writes or
 * deletes the row, and clears dirty before finishing.
 */
package com.android.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.memo.Memo;
import com.android.calendar.memo.MemoQueryHandler;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.util.CommonUtil;

public class AddMemoActivity extends SwipeBaseActivity {
    private EditText memoInput;
    private TextView saveButton;
    private TextView moreButton;
    /**
     * Null when creating a new memo.
     */
    private Memo mMemo;
    /**
     * For a new memo, true after any edit; for an existing memo, true only while the text differs
     * from its stored description.
     */
    private boolean dirty;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置页面带入参数
        if (getIntent() != null) {
            mMemo = getIntent().getParcelableExtra("extra_memo");
        }
        // 动态设置软键盘打开方式,
        if (mMemo != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        setContentView(R.layout.layout_add_memo_activity);
        memoInput = (EditText) findViewById(R.id.memo);
        titleView = (TextView) findViewById(R.id.navigator_title);
        titleView.setText(R.string.add_memo_title);
        titleView.setTextColor(getResources().getColor(R.color.memo_color));
        moreButton = (TextView) findViewById(R.id.sub_right_button);
        moreButton.setTextColor(getResources().getColor(R.color.memo_color));
        if (mMemo != null) {
            titleView.setText(R.string.update_memo_title);
            // The top-right button opens the delete dialog and is shown only in edit mode;
            // initTextWatcher sets the same visibility again.
            moreButton.setVisibility(View.VISIBLE);
        }
        saveButton = (TextView) findViewById(R.id.right_button);
        saveButton.setEnabled(true);
        saveButton.setText(R.string.save);
        saveButton.setTextColor(getResources().getColor(R.color.memo_color));
        // Hidden until there is non-blank, dirty text.
        saveButton.setVisibility(View.GONE);
        memoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides save; gaining it shows save only if the text is non-blank and
                // dirty.
                saveButton.setVisibility(hasFocus && hasMemoText() && dirty ? View.VISIBLE : View.GONE);
            }
        });
        initBackButton();
        initTextWatcher();
    }

    private boolean hasMemoText() {
        // Trimmed, so text made only of spaces counts as empty: "  " gives false.
        return memoInput != null && memoInput.getText() != null && memoInput.getText().toString().trim().length() > 0;
    }

    private void initBackButton() {
        ImageView backIcon = (ImageView) findViewById(R.id.navigator_back_image);
        backIcon.setVisibility(View.VISIBLE);
        backIcon.setImageResource(R.drawable.ic_memo_back_selector);
        ImageView leftButton = (ImageView) findViewById(R.id.left_button);
        leftButton.setVisibility(View.GONE);
        if (mMemo == null) {
            memoInput.requestFocus();
        }
    }

    private void initTextWatcher() {
        if (mMemo != null) {
            // The text is filled in before the watcher is added, so loading the stored memo does
            // not set dirty.
            memoInput.setText(mMemo.getDescription());
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.GONE);
        }

        Linkify.addLinks(memoInput, Linkify.ALL);
        memoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mMemo != null) {
                    // The check uses the untrimmed text, so undoing an edit clears dirty again:
                    // "ab" changed to "abc" and back to "ab" ends with dirty false.
                    dirty = !s.toString().equals(mMemo.getDescription());
                } else {
                    dirty = true;
                }
                saveButton.setVisibility(dirty && hasMemoText() ? View.VISIBLE : View.GONE);
                Linkify.addLinks(memoInput, Linkify.ALL);
            }
        });
    }


    /**
     * Saving happens on destroy: changed, non-blank text updates an existing memo or inserts a new
     * one. Trimmed text is stored as both name and description. A destroy for a configuration
     * change saves nothing; the recreated screen gets the text back and saves it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Focus and keyboard are dropped on every destroy, before the checks below that may skip
        // the write.
        memoInput.clearFocus();
        CommonUtil.hideKeyboard(memoInput);
        if(!dirty || isChangingConfigurations()) {
            return;
        }
        String description = memoInput.getText().toString().trim();
        if(TextUtils.isEmpty(description)) {
            return;
        }
        ContentValues values = new ContentValues();
        // Only an id above zero counts as a stored row; a Memo with id 0 or below is inserted as a
        // new one.
        if(mMemo != null && mMemo.getId() > 0) {
            values.put("name", description);
            values.put("description", description);
            values.put("status", 1);
            new MemoQueryHandler(getApplicationContext()).startUpdate(0, null, ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, mMemo.getId()), values, null, null);
        } else {
            values.put("name", description);
            values.put("type", 0);
            values.put("description", description);
            values.put("status", 4);
            // Creation time is set only on insert, so an update keeps the original time.
            values.put("createdTime", System.currentTimeMillis());
            new MemoQueryHandler(getApplicationContext()).startInsert(0, null, CalendarContract2.Memos.contentUri, values);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both ids open the delete dialog, including in create mode.
            case R.id.sub_right_button:
            case R.id.bottom_bar:
                showDeleteDialog();
                break;
            case R.id.right_button:
                // The save button only leaves the screen; the memo is written in onDestroy.
                onBackPressed();
                break;
            default:
                super.onClick(view);
                break;
        }

    }

    private void showDeleteDialog() {
        final BottomActionDialog moreDialog = new BottomActionDialog(this);
        moreDialog.useConfirmLayout();
        moreDialog.setMessage(R.string.delete_this_memo);
        moreDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsSender.sendEvent(AddMemoActivity.this, "EVENT-MEMO-05");
                // With no stored memo, confirming does nothing.
                if(mMemo != null && mMemo.getId() > 0) {
                    ContentValues values = new ContentValues(1);
                    values.put("status", 2);
                    // A memo with no memoId has its row deleted; otherwise the row is kept and its
                    // status is set to 2.
                    if(TextUtils.isEmpty(mMemo.getMemoId())) {
                        new MemoQueryHandler(getApplicationContext()).startDelete(0, null, ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, mMemo.getId()), null, null);
                    } else {
                        new MemoQueryHandler(getApplicationContext()).startUpdate(0, null, ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, mMemo.getId()), values, null, null);
                    }
                    // The deleted memo must not be saved again when the screen is destroyed.
                    dirty = false;
                    moreDialog.dismissDialog();
                    finish();
                }
            }
        });
        moreDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreDialog.dismissDialog();
            }
        });
        moreDialog.showDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation when leaving the screen.
        overridePendingTransition(R.anim.steady, R.anim.slide_right_out);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        statusBarView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.nav_bar_bg)));
    }
}
