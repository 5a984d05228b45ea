/*
 * A yes/no dialog with no window title, built on a fixed two-button layout. Callers can set the
 * texts through the constructor or setters and attach a click listener to each button.
 */
package com.velberia.calendar.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velberia.calendar.R;

/**
 * A yes-or-no question of the older screens, shown with the app's two-answer dialog layout.
 */
public class AskDialog extends Dialog {

    public AskDialog(Context context) {
        super(context);
        // The feature has to be requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_manager_answer_dialog);
    }

    /**
     * Fills the title and both button labels in one step.
     */
    public AskDialog(Context context, String title, String yesText, String noText) {
        this(context);
        ((TextView) findViewById(R.id.answer_title)).setText(title);
        ((TextView) findViewById(R.id.answer_positive)).setText(yesText);
        ((TextView) findViewById(R.id.answer_negative)).setText(noText);
    }

    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.answer_title)).setText(titleId);
    }

    public void setYseButtonText(int resId) {
        ((TextView) findViewById(R.id.answer_positive)).setText(resId);
    }

    public void setNoButtonText(int resId) {
        ((TextView) findViewById(R.id.answer_negative)).setText(resId);
    }

    /**
     * This replaces the button's click handling. Nothing in this class closes the dialog on a
     * click, so the listener must dismiss it if needed.
     */
    public void setYseButtonListener(View.OnClickListener listener) {
        findViewById(R.id.answer_positive).setOnClickListener(listener);
    }

    public void setNoButtonListener(View.OnClickListener listener) {
        findViewById(R.id.answer_negative).setOnClickListener(listener);
    }
}
