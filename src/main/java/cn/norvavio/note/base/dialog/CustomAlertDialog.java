/*
 * Dialog without a title bar whose body is one inflated layout: a message text, a frame for a
 * custom view and a horizontal button bar. The setters change those views directly, so they also
 * work after show(). Buttons are added one at a time and share the bar's width. A tap first
 * dismisses the dialog when cancelOnButtonClick is on, then calls the listener with
 * BUTTON_POSITIVE.
 */
package cn.norvavio.note.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.calendar.R;

/**
 * Alert with a message or a custom view and a row of buttons; it can be changed while shown.
 */
public class CustomAlertDialog extends Dialog {
    private final TextView messageView;
    private final FrameLayout contentView;
    private final LinearLayout buttonBar;
    /**
     * Read at tap time, so changing it also affects buttons that were added earlier.
     */
    private boolean cancelOnButtonClick = true;

    public CustomAlertDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.note_dialog_custom_alert, null);
        messageView = (TextView) root.findViewById(R.id.note_dialog_message);
        contentView = (FrameLayout) root.findViewById(R.id.note_dialog_content);
        buttonBar = (LinearLayout) root.findViewById(R.id.note_dialog_buttons);
        setContentView(root);
    }

    public void setCancelOnButtonClick(boolean cancel) {
        cancelOnButtonClick = cancel;
    }

    /**
     * Also makes the message visible again if setCustomView had hidden it.
     */
    public void setMessageRes(int messageRes) {
        messageView.setText(messageRes);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call appends one more button, and every one of them reports BUTTON_POSITIVE whatever
     * its place in the row.
     */
    public void setPositiveButton(int textRes, int colorRes, final DialogInterface.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(textRes);
        button.setTextColor(getContext().getResources().getColor(colorRes));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelOnButtonClick) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        // Width 0 with weight 1 splits the bar evenly; for example, two buttons get half the width
        // each.
        buttonBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonBar.setVisibility(View.VISIBLE);
    }

    public void clearButtons() {
        buttonBar.removeAllViews();
        // Hiding the empty bar keeps it from taking space below the content.
        buttonBar.setVisibility(View.GONE);
    }

    /** Shows the view in place of the message. */
    public void setCustomView(View view) {
        messageView.setVisibility(View.GONE);
        // Removes any earlier custom view, so only one is shown at a time.
        contentView.removeAllViews();
        contentView.addView(view);
    }

    public void clearContentPadding() {
        contentView.setPadding(0, 0, 0, 0);
    }
}
