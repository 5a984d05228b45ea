/*
 * A small popup menu with delete, stick or unstick, and statistics entries, built entirely in the
 * constructor. The stick label and icon are picked from the editor's star state at build time, so
 * an open instance does not follow later changes. TitleBar creates a new instance for each
 * opening. isShowing tracks whether the popup is open, and each entry sends a command to the
 * editor's command center, logs an event and then closes the popup.
 */
package cn.norvavio.note.edit.ui.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import cn.norvavio.note.base.ThemeColors;
import com.velberia.analytics.Analytics;
import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.edit.KEditorView;

public class MorePopup implements View.OnClickListener {

    private Context context = null;
    private PopupWindow popup = null;
    private KEditorView editor;
    /**
     * Set by showAt, cleared by dismiss and also cleared by the dismiss listener. This keeps it
     * correct when the popup is closed by an outside touch or Back rather than through dismiss.
     */
    private boolean isShowing;

    public MorePopup(
            Context context,
            KEditorView editor
    ) {
        this.context = context;
        this.editor = editor;
        buildPopup();
    }

    private void buildPopup() {
        isShowing = false;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.note_edit_more_popup, null);
        // measure(0, 0) uses an unspecified spec, so the measured width is the content's natural
        // width. That width becomes the popup width, and -2 is WRAP_CONTENT for the height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
        contentView.setLayoutParams(layoutParams);
        contentView.measure(0, 0);
        popup = new PopupWindow(contentView, contentView.getMeasuredWidth(), -2);
        // A background is set together with focusable so that outside touches and Back can close
        // the popup, which fires the dismiss listener below.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setFocusable(true);
        popup.setAnimationStyle(R.style.note_edit_popupview_animation_style);
        contentView.findViewById(R.id.note_edit_recycle).setOnClickListener(this);
        contentView.findViewById(R.id.note_edit_stick).setOnClickListener(this);
        contentView.findViewById(R.id.note_edit_statistic).setOnClickListener(this);
        TextView stickText = contentView.findViewById(R.id.name_stick);
        ImageView stickIcon = contentView.findViewById(R.id.icon_stick);
        RelativeLayout stickBtn = contentView.findViewById(R.id.note_edit_stick);
        stickBtn.setEnabled(true);
        stickIcon.setEnabled(true);
        stickText.setEnabled(true);

        // A star state of 0 offers "stick", and any other value offers "cancel stick". The icon in
        // applyPopupStyle follows the same rule.
        if (editor.getStarState() == 0) {
            stickText.setText(context.getText(R.string.note_edit_stick));
        } else {
            stickText.setText(context.getText(R.string.note_edit_cancel_stick));
        }

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                isShowing = false;
            }
        });

        applyPopupStyle(contentView);
    }

    /**
     * Items use the popup colour level for icons and text, while the dividers and the background
     * use the ordinary colour levels three and twelve.
     */
    private void applyPopupStyle(View contentView) {
        ImageView recycleIcon = contentView.findViewById(R.id.icon_recycle);
        ImageView stickIcon = contentView.findViewById(R.id.icon_stick);
        ImageView statisticIcon = contentView.findViewById(R.id.icon_statistic);

        Drawable stickIconDrawable = ThemeColors.getDrawable(editor.getStarState()==0? R.drawable.note_edit_stick : R.drawable.note_edit_stick_cancel, ThemeColors.PopupColorLevel.one);
        Drawable recycleIconDrawable = ThemeColors.getDrawable(R.drawable.note_edit_recycle, ThemeColors.PopupColorLevel.one);
        Drawable statisticIconDrawable = ThemeColors.getDrawable(R.drawable.note_edit_statistic, ThemeColors.PopupColorLevel.one);
        recycleIcon.setImageDrawable(recycleIconDrawable);
        stickIcon.setImageDrawable(stickIconDrawable);
        statisticIcon.setImageDrawable(statisticIconDrawable);

        TextView statisticText = (TextView) contentView.findViewById(R.id.name_statistic);
        TextView recycleText = (TextView) contentView.findViewById(R.id.name_recycle);
        TextView stickText = (TextView) contentView.findViewById(R.id.name_stick);
        int textColor = ThemeColors.getColor(R.color.note_edit_popup_text, ThemeColors.PopupColorLevel.one);
        statisticText.setTextColor(textColor);
        recycleText.setTextColor(textColor);
        stickText.setTextColor(textColor);

        View divider1 = contentView.findViewById(R.id.more_popup_divider1);
        View divider2 = contentView.findViewById(R.id.more_popup_divider2);

        int colorD = ThemeColors.getColor(R.color.public_dividing_line_color, ThemeColors.ColorLevel.three);
        divider1.setBackgroundColor(colorD);
        divider2.setBackgroundColor(colorD);

        Drawable bkg = ThemeColors.getDrawable(R.drawable.public_more_popup_bg, ThemeColors.ColorLevel.twelve);
        contentView.findViewById(R.id.more_layout_root).setBackgroundDrawable(bkg);
    }

    /**
     * The guard stops a second showAsDropDown while the popup is open. The offsets are the
     * right-margin and top-margin dimensions, measured from the anchor's bottom-left corner.
     */
    public void showAt(View v) {

        if (!isShowing) {
            int rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.note_edit_popup_right_margin);
            int topMargin = context.getResources().getDimensionPixelOffset(R.dimen.note_edit_popup_top_margin);
            popup.showAsDropDown(v, rightMargin, topMargin);
            isShowing = true;
        }
    }

    /**
     * The flag check makes repeat calls harmless, including the call made at the end of each
     * click.
     */
    public void dismiss() {
        if (isShowing) {
            popup.dismiss();
            isShowing = false;
        }
    }

    /**
     * The popup closes after any click, including one on a view id that matches no entry.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.note_edit_recycle) {
            editor.getCommandCenter().onCommand("ID_DELETE_NOTE");
            Analytics.sendEvent(AppContext.getContext(), "note_edit_click_delete_button");
        } else if (v.getId() == R.id.note_edit_stick) {
            editor.getCommandCenter().onCommand("ID_STICK_NOTE");
            Analytics.sendEvent(AppContext.getContext(), "note_edit_stick");
        } else if (v.getId() == R.id.note_edit_statistic) {
            editor.getCommandCenter().onCommand("ID_GET_STATISTIC");
            Analytics.sendEvent(AppContext.getContext(), "note_wordcount");
        }
        dismiss();
    }
}
