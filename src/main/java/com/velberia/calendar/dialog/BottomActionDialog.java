/*
 * A bottom confirmation sheet whose texts, visibility flags, checked state and listeners live in
 * fields, separate from its views. The views exist only once onCreate has run. Each setter stores
 * its value and calls bindViews, which copies the fields into the views, or does nothing while the
 * views are still missing; onCreate calls bindViews at the end, so values set before the first
 * show are applied then. Many setters are aliases that lead to the same field.
 */
package com.velberia.calendar.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velberia.calendar.R;

/**
 * Confirmation sheet at the bottom of the screen: a title, a message, a description, an optional
 * check box with its hint, and cancel / confirm buttons. Callers name the texts and buttons in
 * several ways (confirm = positive, cancel = negative); each pair sets the same view.
 */
public class BottomActionDialog extends Dialog {

    private CharSequence title;
    private CharSequence message;
    private CharSequence description;
    private CharSequence confirmText;
    private CharSequence cancelText;
    private boolean checkBoxVisible;
    private boolean hintVisible;
    private boolean checked;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;
    private View.OnClickListener checkListener;

    private TextView titleView;
    private TextView messageView;
    private TextView descriptionView;
    private View checkLayout;
    private CheckBox checkBox;
    private View hintView;
    private TextView confirmButton;
    private TextView cancelButton;

    public BottomActionDialog(Context context) {
        super(context, R.style.BottomActionDialog);
        // The views are null at this point, so reset only sets the fields.
        reset();
    }

    /**
     * A dialog with the message whose confirm button runs the action (if any) and closes.
     */
    public static BottomActionDialog create(Context context, int messageId, final Runnable action) {
        // The confirm listener replaces the default close, so it closes the dialog itself before
        // running the action. A null action just closes it.
        final BottomActionDialog dialog = new BottomActionDialog(context);
        dialog.setMessage(messageId);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
                if (action != null) {
                    action.run();
                }
            }
        });
        return dialog;
    }

    /**
     * The notice that there is no calendar to save an event in: its add-account and cancel
     * buttons and its cancel go to the listener.
     */
    public static <T extends DialogInterface.OnClickListener & DialogInterface.OnCancelListener>
            android.support.v7.app.AlertDialog create(Context context, T listener) {
        // A plain AlertDialog, not this sheet. T must implement both listener types, so one object
        // hears both buttons (told apart by the which argument) and the cancel.
        return new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(R.string.no_syncable_calendars)
                .setMessage(R.string.no_calendars_found)
                .setPositiveButton(R.string.add_account, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(listener)
                .create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires; the window is then placed at the
        // bottom, full width and as tall as its content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bottom_action);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        titleView = (TextView) findViewById(R.id.dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message);
        descriptionView = (TextView) findViewById(R.id.dialog_description);
        checkLayout = findViewById(R.id.dialog_check_layout);
        checkBox = (CheckBox) findViewById(R.id.dialog_check_box);
        hintView = findViewById(R.id.dialog_hint);
        confirmButton = (TextView) findViewById(R.id.dialog_confirm);
        cancelButton = (TextView) findViewById(R.id.dialog_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no confirm listener the button just closes the dialog. With one set, the
                // listener decides, and the dialog stays open unless the listener closes it.
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                } else {
                    dismissDialog();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default is cancel(), which also fires any OnCancelListener. A custom cancel
                // listener replaces that, so neither cancel nor dismiss happens unless the
                // listener calls them.
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                } else {
                    cancel();
                }
            }
        });
        // The row and the box share one handler. By default it flips the stored checked field and
        // rebinds, so the box always matches the field. A check listener set by the caller
        // replaces that, and the field then changes only through setChecked.
        View.OnClickListener onCheck = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkListener != null) {
                    checkListener.onClick(v);
                } else {
                    setChecked(!checked);
                }
            }
        };
        checkLayout.setOnClickListener(onCheck);
        checkBox.setOnClickListener(onCheck);
        bindViews();
    }

    private void bindViews() {
        // titleView is the marker that onCreate has run; before that, setters only store their
        // values.
        if (titleView == null) {
            return;
        }
        setText(titleView, title);
        setText(messageView, message);
        setText(descriptionView, description);
        checkLayout.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
        checkBox.setChecked(checked);
        hintView.setVisibility(hintVisible ? View.VISIBLE : View.GONE);
        confirmButton.setText(confirmText);
        cancelButton.setText(cancelText);
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // Empty or null text hides the view. For example, after reset the title is null, so the
        // title view is GONE until setTitle gives it text.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private CharSequence text(int resId) {
        // getText keeps any styling in the string resource, which is why the fields are
        // CharSequence.
        return getContext().getText(resId);
    }

    /** Back to the defaults: no texts, ok / cancel buttons, no check box, closing listeners. */
    public void reset() {
        title = null;
        message = null;
        description = null;
        // Button labels come back to ok and cancel, and every listener is cleared, so the buttons
        // return to their default close and cancel behaviour.
        confirmText = text(R.string.ok);
        cancelText = text(R.string.cancel);
        checkBoxVisible = false;
        hintVisible = false;
        checked = false;
        confirmListener = null;
        cancelListener = null;
        checkListener = null;
        bindViews();
    }

    public void setup() {
        reset();
    }

    public void init() {
        reset();
    }

    public void prepare() {
        bindViews();
    }

    /** The message-and-two-buttons form (the default form of this dialog). */
    public void useConfirmLayout() {
        // Clears only the title. The other texts, the check box and the listeners keep their
        // values.
        title = null;
        bindViews();
    }

    public void showDialog() {
        show();
    }

    public void display() {
        show();
    }

    public void dismissDialog() {
        // Does nothing when the dialog is not showing, so calling it twice, or before show, is
        // harmless.
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stores the title for the layout's title view; the window itself has no title feature.
        this.title = title;
        bindViews();
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(text(titleId));
    }

    public void setTitleText(int titleId) {
        setTitle(text(titleId));
    }

    public void setMessage(int messageId) {
        setMessage(text(messageId));
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        bindViews();
    }

    public void setContentText(int messageId) {
        setMessage(messageId);
    }

    public void setDescription(int descriptionId) {
        description = text(descriptionId);
        bindViews();
    }

    public void setConfirmText(int textId) {
        confirmText = text(textId);
        bindViews();
    }

    public void setPositiveText(int textId) {
        setConfirmText(textId);
    }

    public void setPositive(int textId) {
        setConfirmText(textId);
    }

    public void setCancelText(int textId) {
        cancelText = text(textId);
        bindViews();
    }

    public void setNegativeText(int textId) {
        setCancelText(textId);
    }

    public void setNegative(int textId) {
        setCancelText(textId);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        setConfirmListener(listener);
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        setConfirmListener(listener);
    }

    public void setConfirmButtonListener(View.OnClickListener listener) {
        setConfirmListener(listener);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        setConfirmListener(listener);
    }

    public void setPositiveClickListener(View.OnClickListener listener) {
        setConfirmListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    /**
     * Unlike the View.OnClickListener overloads, this one sets the dialog's own cancel listener.
     * It fires whenever the dialog is cancelled, including through the cancel button's default.
     */
    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        setOnCancelListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        setCancelListener(listener);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        setCancelListener(listener);
    }

    public void setCancelButtonListener(View.OnClickListener listener) {
        setCancelListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        setCancelListener(listener);
    }

    public void setNegativeClickListener(View.OnClickListener listener) {
        setCancelListener(listener);
    }

    public void setOnCheckClickListener(View.OnClickListener listener) {
        checkListener = listener;
    }

    public void setCheckBoxVisible(boolean visible) {
        checkBoxVisible = visible;
        bindViews();
    }

    public void setHintVisible(boolean visible) {
        hintVisible = visible;
        bindViews();
    }

    /**
     * The only way the checked field changes apart from the default check handler; isChecked reads
     * this field.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        bindViews();
    }

    public boolean isChecked() {
        return checked;
    }
}
