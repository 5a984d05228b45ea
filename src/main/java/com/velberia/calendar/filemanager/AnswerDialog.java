package com.velberia.calendar.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velberia.calendar.R;

/**
 * A question with two answers: title, message, and a negative and a positive button, each with
 * its text and action. Texts and actions are set once it shows.
 */
public class AnswerDialog extends Dialog {

    public AnswerDialog(Context context) {
        super(context);
        // The feature has to be requested before setContentView, or the window refuses it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_manager_answer_dialog);
    }

    /**
     * The views only exist after the constructor's setContentView.
     */
    public void setTitleText(int resId) {
        ((TextView) findViewById(R.id.answer_title)).setText(resId);
    }

    public void setMessageText(String message) {
        ((TextView) findViewById(R.id.answer_message)).setText(message);
    }

    /**
     * Each call replaces the button's text and its listener.
     */
    public void setNegativeClickListener(int textResId, View.OnClickListener listener) {
        TextView button = (TextView) findViewById(R.id.answer_negative);
        button.setText(textResId);
        button.setOnClickListener(listener);
    }

    public void setPositveClickListener(int textResId, View.OnClickListener listener) {
        TextView button = (TextView) findViewById(R.id.answer_positive);
        button.setText(textResId);
        button.setOnClickListener(listener);
    }
}
