/*
 * Wraps a platform Dialog built from one fixed layout with yes and no labels, a title, a
 * description and an optional check box row, and offers setters for their text, colour, visibility
 * and click handlers. The constructor finds every child view, so any setter can be called before
 * show(). Several setters, such as setMessage or setPositiveText, only forward to the older ones.
 * A button tap does not close the dialog on its own: the listener passed in must call dismiss().
 */
package com.velberia.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.util.ViewUtils;

public class ConfirmDialog {

    private Context context;
    private Dialog dialog;
    private TextView yesView;
    private TextView noView;
    private TextView titleView;
    private TextView descriptionView;
    private boolean dismissed = false;
    private CheckBox checkBox;

    private RelativeLayout checkBoxRoot;

    public ConfirmDialog(Context context) {
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        dialog = new Dialog(context, R.style.SettingsDialog);
        dialog.setContentView(R.layout.confim_dialog);
        // Each child is looked up once here. The ids must exist in confim_dialog, or the setters
        // that use the missing view throw a NullPointerException.
        yesView = (TextView) dialog.findViewById(R.id.confirm_yes);
        noView = (TextView) dialog.findViewById(R.id.confirm_no);
        titleView = (TextView) dialog.findViewById(R.id.confirm_title);
        descriptionView = (TextView) dialog.findViewById(R.id.confirm_desc);
        checkBoxRoot = (RelativeLayout) dialog.findViewById(R.id.check_root);
        checkBox = (CheckBox) dialog.findViewById(R.id.check_btn);
        // A tap outside the window does not close the dialog, so it closes only through dismiss()
        // or the back key.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setYesText(int id) {
        yesView.setText(id);
    }

    public void setNoText(int id) {
        noView.setText(id);
    }

    public void setDescription(String description) {
        // Both description setters force the view visible, so setting text is enough to show it.
        descriptionView.setVisibility(View.VISIBLE);
        descriptionView.setText(description);
    }

    public void setDescriptionRes(int stringId) {
        descriptionView.setVisibility(View.VISIBLE);
        descriptionView.setText(stringId);
    }

    /**
     * Switches to a description-only look. The title is set to GONE and the description is shown
     * in the normal title colour.
     */
    public void styleDescription() {
        ViewUtils.setVisibility(titleView, View.GONE);
        ViewUtils.setVisibility(descriptionView, View.VISIBLE);
        if (descriptionView != null) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setTextColor(context.getResources().getColor(R.color.title_color_normal));
        }
    }

    public void setYesListener(View.OnClickListener yesListener) {
        yesView.setOnClickListener(yesListener);
    }

    public void setNoListener(View.OnClickListener noListener) {
        noView.setOnClickListener(noListener);
    }

    public void setTitleText(int id) {
        titleView.setText(id);
    }

    public void setMessage(int id) {
        setDescriptionRes(id);
    }

    public void setPositiveText(int id) {
        setYesText(id);
    }

    public void setNegativeText(int id) {
        setNoText(id);
    }

    /** The positive button in the highlight colour, or in the plain text colour. */
    public void setPositiveHighlight(boolean highlight) {
        yesView.setTextColor(context.getResources().getColor(
                highlight ? R.color.confirm_dialog_button : R.color.confirm_dialog_text));
    }

    public void setPositiveClickListener(View.OnClickListener listener) {
        setYesListener(listener);
    }

    public void setNegativeClickListener(View.OnClickListener listener) {
        setNoListener(listener);
    }

    public void setCheckBoxVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden row takes no space in the layout.
        checkBoxRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /** Taps on the check box row; the box itself does not toggle, the listener decides. */
    public void setCheckBoxClickListener(View.OnClickListener listener) {
        checkBoxRoot.setOnClickListener(listener);
    }

}
