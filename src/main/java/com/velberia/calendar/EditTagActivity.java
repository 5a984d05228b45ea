/*
 * Creates a new event set or renames one, using the edited text as its title. An EventSet passed
 * as the "event_set" extra puts the screen in edit mode, and without it a blank EventSet is
 * created. The real work happens in the overridden finish. A non-empty title is matched against
 * existing event sets, and either the match is returned or this set is saved. The chosen set goes
 * back to the caller under the same "event_set" key.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetUsedView;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CommonUtil;

public class EditTagActivity extends BaseActivity {

    private ImageView mDeleteBtn;
    private EditText mEditText;
    private EventSet mEventSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_tag);

        mEditText = (EditText) findViewById(R.id.edit_text);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    finish();
                    consumed = true;
                }
                return consumed;
            }
        });

        int resId;
        if (getIntent().getParcelableExtra("event_set") != null) {
            mEventSet = (EventSet) getIntent().getParcelableExtra("event_set");
            resId = R.string.edit_tag;
            mEditText.setText(mEventSet.getTitle());
            // Places the cursor after the prefilled title so typing appends to it.
            mEditText.setSelection(mEventSet.getTitle().length());
        } else {
            mEventSet = new EventSet();
            resId = R.string.add_tag_text;
        }
        setTitle(getString(resId));

        mDeleteBtn = (ImageView) findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) {
                // Clears both the model's title and the field. The title saved later is still read
                // from the field.
                mEventSet.setTitle("");
                mEditText.setText("");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtil.showKeyboard(this, mEditText);
    }

    @Override
    public void finish() {

        CommonUtil.hideKeyboard(mEditText);

        // With an empty field no result is set here, so the caller gets no event set back.
        if (!TextUtils.isEmpty(mEditText.getText())) {
            // An existing set with the same title wins: it is returned unchanged and nothing is
            // written. Renaming to another set's title therefore hands back that other set.
            EventSet eventSet = EventSetUsedView.getEventSetByTitle(this, mEditText.getText().toString());
            if (eventSet != null) {
                mEventSet = eventSet;
            } else {
                mEventSet.setTitle(mEditText.getText().toString());
                CommonUtil.createOrUpdateEventSet(getApplicationContext(), mEventSet);
                
                // This check runs after createOrUpdateEventSet, so it sees whatever id the object
                // holds after that call. An id of -1L selects the -00 event and any other id the
                // -01 event.
                if (mEventSet.getId() == -1L) {
                    AnalyzeUtil.onEvent(this, "EVENT-VIEW_EDIT_EVENT_SET-00");
                } else {
                    AnalyzeUtil.onEvent(this, "EVENT-VIEW_EDIT_EVENT_SET-01");
                }
            }

            Intent data = new Intent();
            data.putExtra("event_set", mEventSet);
            setResult(0, data);
        }

        super.finish();
    }
}
