/*
 * Lets the user edit one short piece of text and hands it back to the caller. The caller supplies
 * the starting text, an optional label and a length limit through the EXTRA_ keys, and the
 * finished text comes back under EXTRA_EDIT_TEXT. The result is built in the overridden finish, so
 * every way of leaving returns the current text: the keyboard's done action, the back key, or any
 * other call to finish.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.utils.CommonUtil;

public class EditSimpleTextActivity extends BaseActivity {
    
    public static final String EXTRA_EDIT_TEXT = "edit_text";
    public static final String EXTRA_TAG_TEXT = "tag_text";
    public static final String EXTRA_MAX_LENGTH = "max_length";
    
    private ImageView mDeleteBtn;
    private EditText mEditText;
    private TextView mTag;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_edit_simple_text);
        
        mTag = (TextView)findViewById(R.id.edit_tag);
        mEditText = (EditText)findViewById(R.id.edit_text);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                boolean consumed = false;
                // IME_NULL is the action id sent for an Enter key press, so Enter closes the
                // screen just like the done action does.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    finish();
                    consumed = true;
                }
                return consumed;
            }
        });
        String editText = getIntent().getStringExtra(EXTRA_EDIT_TEXT);
        int maxLength = getIntent().getIntExtra(EXTRA_MAX_LENGTH, 15);
        // The filter is installed before setText, so the starting text is cut to the limit too.
        // With the default of 15, a 20-character extra keeps only its first 15 characters.
        mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        mEditText.setText(editText);

        
        String tagText = getIntent().getStringExtra(EXTRA_TAG_TEXT);
        // Without a label extra, the layout's own label text stays.
        if (!TextUtils.isEmpty(tagText)) {
            mTag.setText(tagText);
        }
        
        setTitle("");
        
        mDeleteBtn = (ImageView)findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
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
        
        Intent data = new Intent();
        data.putExtra(EXTRA_EDIT_TEXT, mEditText.getText().toString());
        // Result code 0 equals Activity.RESULT_CANCELED, so callers must read the extra rather
        // than test for RESULT_OK.
        setResult(0, data);
        
        super.finish();
    }

}
