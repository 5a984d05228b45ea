/*
 * Edits one text note in one of two modes, chosen by the "actionId" extra. With actionId 5, as
 * launch sets it, saving sends the text to CalendarController.updateEventInfo together with the
 * event id, time range and recurrence strings from the intent. Any other value, 2 by default,
 * writes the text into the received Attachment and returns it as an activity result with actionId
 * 4. onCreate reads the extras before setting the layout, so the soft-keyboard mode can depend on
 * whether the note already has text. Both save paths do nothing until contentChanged has been set
 * by an edit or a clear.
 */
package com.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.calendar.attachment.Attachment;
import com.google.android.collect.Lists;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;
import com.velberia.log.LogUtils;

import java.util.ArrayList;

/**
 * 用户查看及修改日程详细备注页面
 *
 */
public class AddAttachmentActivity extends SwipeBaseActivity implements View.OnClickListener {

    /**
     * Replaced in onCreate by "extra_color" whenever an intent is present; the fallback there,
     * 0xff43a4ef, is this same opaque color.
     */
    private int accentColor = Color.parseColor("#43a4ef");
    private View toolbar;
    // 备注内容
    private EditText noteInput;
    // 是否更改内容
    private boolean contentChanged;
    // 返回按钮
    private View backButton;
    // 清除按钮
    private View clearButton;
    // 完成按钮
    private View saveButton;
    private Attachment attachment;
    /**
     * Any value but 5 selects the mode that returns the attachment as a result.
     */
    private int actionId = 2;
    /**
     * -1 and null mean "not supplied"; these event fields are only filled in when actionId is 5.
     */
    private long eventId = -1;
    private long startTime = -1;
    private long endTime = -1;
    private String rrule;
    private String rdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置页面带入参数
        if (getIntent() != null) {
            actionId = getIntent().getIntExtra("actionId", 2);
            if (actionId == 5) {
                eventId = getIntent().getLongExtra("event_id", -1);
                startTime = getIntent().getLongExtra("startTime", -1);
                endTime = getIntent().getLongExtra("endTime", -1);
                rrule = getIntent().getStringExtra("extra_rrule");
                rdate = getIntent().getStringExtra("extra_rdate");
            }
            accentColor = getIntent().getIntExtra("extra_color", 0xff43a4ef);
            // launch always puts a new, empty Attachment here.
            attachment = getIntent().getParcelableExtra("extra_attachment");
        }

        // 动态设置软键盘打开方式,
        if (attachment != null && !TextUtils.isEmpty(attachment.getContent())) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        setContentView(R.layout.activity_add_attachment);

        initToolbar();
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.navigator_back_image);
        noteInput = (EditText) findViewById(R.id.note);
        clearButton = findViewById(R.id.clear);
        saveButton = findViewById(R.id.save);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // The clear button is shown at start only when the note has text.
        if (attachment != null && !TextUtils.isEmpty(attachment.getContent())) {
            noteInput.setText(attachment.getContent());
            clearButton.setVisibility(View.VISIBLE);
        }

        Linkify.addLinks(noteInput, Linkify.ALL);
        // The watcher is added after the setText above, so loading the existing text does not
        // count as a change.
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                contentChanged = true;
                if (s.length() > 0) {
                    if (clearButton.getVisibility() != View.VISIBLE) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                } else if (clearButton.getVisibility() != View.INVISIBLE) {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                // Once shown, save stays visible even after the text is emptied.
                saveButton.setVisibility(View.VISIBLE);
                // addLinks works on the text as it is now, so it runs again after each edit to
                // mark new links.
                Linkify.addLinks(noteInput, Linkify.ALL);
            }
        });
    }

    private void saveNote() {
        if (contentChanged) {
            ArrayList<String> attachments = Lists.newArrayList();
            // The whole note is sent as a one-element list.
            attachments.add(noteInput.getText().toString());
            CalendarController.getInstance(this).updateEventInfo(eventId, startTime, endTime, rrule, rdate, 0, 5, attachments);
            // The screen closes only after a save of changed text; pressing save with no edits
            // leaves it open.
            finish();
        }
    }

    /**
     * Returns false for every id except save, so onClick falls through to its shared switch.
     */
    private boolean handleAttachmentAction(int id) {
        boolean handled = true;
        switch (id) {
            case R.id.save:
                saveAttachment();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private boolean handleNoteAction(int id) {
        boolean handled = true;
        switch (id) {
            case R.id.save:
            AnalyticsSender.sendEvent(context, "EVENT-NOTE-00");
                saveNote();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsSender.sendEvent(context, "EVENT-NOTE-03");
    }

    @Override
    public void onClick(View view) {
        // Picks the save handler for the current mode; any id that handler does not take, such as
        // clear or back, goes to the switch below.
        if (actionId == 5
                ? !handleNoteAction(view.getId()) : !handleAttachmentAction(view.getId())) {
            switch (view.getId()) {
            case R.id.clear:
                clearNote();
                break;
            default:
                // Other ids, including the back button, go to the base class's onClick and are
                // then logged.
                super.onClick(view);
                LogUtils.warn("AddAttachmentActivity", "unknown id: " + view.getId());
                break;
            }
        }
    }


    private void clearNote() {
        noteInput.setText("");
        // Clearing counts as a change even if the field was already empty, so a later save stores
        // an empty note.
        contentChanged = true;
        clearButton.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The color is applied after the window is attached; by then onCreate has found the
        // toolbar.
        applyColor(accentColor);
    }

    private void applyColor(int toolbarColor) {
        toolbar.setBackgroundColor(toolbarColor);
        // 状态栏变色
        statusBarView.setImageDrawable(new ColorDrawable(toolbarColor));
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.new_toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    private void saveAttachment() {
        if (contentChanged) {
            Intent data = new Intent();
            // The received Attachment itself is changed and sent back as a Parcelable extra.
            attachment.setContent(noteInput.getText().toString());
            data.putExtra("extra_attachment", (Parcelable) attachment);
            data.putExtra("actionId", 4);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Starts the screen in note mode with an empty Attachment, so the field starts empty and the
     * keyboard is shown; startActivity is used, so no result comes back to the caller.
     */
    public static void launch(Context context, long eventId, long startMillis, long endMillis, int color, String rruleString, String rdateString) {
        Intent intent = new Intent(context, AddAttachmentActivity.class);
        intent.putExtra("actionId", 5);
        intent.putExtra("event_id", eventId);
        intent.putExtra("startTime", startMillis);
        intent.putExtra("endTime", endMillis);
        intent.putExtra("extra_color", color);
        intent.putExtra("extra_rrule", rruleString);
        intent.putExtra("extra_rdate", rdateString);
        intent.putExtra("extra_attachment", (Parcelable) new Attachment());
        context.startActivity(intent);
    }
}
