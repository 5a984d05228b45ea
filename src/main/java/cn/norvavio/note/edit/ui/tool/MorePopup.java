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

import cn.norvavio.note.res.NoteResources.color;
import cn.norvavio.note.res.NoteResources.dimen;
import cn.norvavio.note.res.NoteResources.drawable;
import cn.norvavio.note.res.NoteResources.id;
import cn.norvavio.note.res.NoteResources.layout;
import cn.norvavio.note.res.NoteResources.string;
import cn.norvavio.note.res.NoteResources.style;
import cn.norvavio.note.base.ThemeColors;
import cn.norvavio.note.base.analytics.Statistics;
import cn.norvavio.note.edit.KEditorView;

/**
 * Overflow menu for the editor. The popup is built once, in the constructor, so the stick label
 * and icon show the star state from that moment.
 */
public class MorePopup implements View.OnClickListener {

    private Context context = null;
    private PopupWindow popup = null;
    private KEditorView editor;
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
        View contentView = layoutInflater.inflate(layout.note_edit_more_popup, null);
        // Measuring with zero specs (UNSPECIFIED) gives the content's natural width, which becomes
        // the popup width. The height is -2, meaning WRAP_CONTENT.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
        contentView.setLayoutParams(layoutParams);
        contentView.measure(0, 0);
        popup = new PopupWindow(contentView, contentView.getMeasuredWidth(), -2);
        // A background is set so the focusable popup can be dismissed by touching outside it; a
        // transparent one leaves the look to the layout.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setFocusable(true);
        popup.setAnimationStyle(style.note_edit_popupview_animation_style);
        contentView.findViewById(id.note_edit_recycle).setOnClickListener(this);
        contentView.findViewById(id.note_edit_stick).setOnClickListener(this);
        contentView.findViewById(id.note_edit_statistic).setOnClickListener(this);
        TextView stickText = contentView.findViewById(id.name_stick);
        ImageView stickIcon = contentView.findViewById(id.icon_stick);
        RelativeLayout stickBtn = contentView.findViewById(id.note_edit_stick);
        stickBtn.setEnabled(true);
        stickIcon.setEnabled(true);
        stickText.setEnabled(true);

        // A star state of 0 offers "stick"; any other value offers "cancel stick". applyPopupStyle
        // uses the same test for the icon.
        if (editor.getStarState() == 0) {
            stickText.setText(context.getText(string.note_edit_stick));
        } else {
            stickText.setText(context.getText(string.note_edit_cancel_stick));
        }

        // Dismissal from outside the class, such as an outside touch or back, also has to clear
        // the flag, or showAt would refuse to show it again.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                isShowing = false;
            }
        });

        applyPopupStyle(contentView);
    }

    private void applyPopupStyle(View contentView) {
        ImageView recycleIcon = contentView.findViewById(id.icon_recycle);
        ImageView stickIcon = contentView.findViewById(id.icon_stick);
        ImageView statisticIcon = contentView.findViewById(id.icon_statistic);

        Drawable stickIconDrawable = ThemeColors.getDrawable(editor.getStarState()==0? drawable.note_edit_stick : drawable.note_edit_stick_cancel, ThemeColors.PopupColorLevel.one);
        Drawable recycleIconDrawable = ThemeColors.getDrawable(drawable.note_edit_recycle, ThemeColors.PopupColorLevel.one);
        Drawable statisticIconDrawable = ThemeColors.getDrawable(drawable.note_edit_statistic, ThemeColors.PopupColorLevel.one);
        recycleIcon.setImageDrawable(recycleIconDrawable);
        stickIcon.setImageDrawable(stickIconDrawable);
        statisticIcon.setImageDrawable(statisticIconDrawable);

        TextView statisticText = (TextView) contentView.findViewById(id.name_statistic);
        TextView recycleText = (TextView) contentView.findViewById(id.name_recycle);
        TextView stickText = (TextView) contentView.findViewById(id.name_stick);
        int textColor = ThemeColors.getColor(color.note_edit_popup_text, ThemeColors.PopupColorLevel.one);
        statisticText.setTextColor(textColor);
        recycleText.setTextColor(textColor);
        stickText.setTextColor(textColor);

        View divider1 = contentView.findViewById(id.more_popup_divider1);
        View divider2 = contentView.findViewById(id.more_popup_divider2);

        int colorD = ThemeColors.getColor(color.public_dividing_line_color, ThemeColors.ColorLevel.three);
        divider1.setBackgroundColor(colorD);
        divider2.setBackgroundColor(colorD);

        Drawable bkg = ThemeColors.getDrawable(drawable.public_more_popup_bg, ThemeColors.ColorLevel.twelve);
        contentView.findViewById(id.more_layout_root).setBackgroundDrawable(bkg);
    }

    public void showAt(View v) {

        // The flag stops a second showAsDropDown while the popup is already up.
        if (!isShowing) {
            int rightMargin = context.getResources().getDimensionPixelOffset(dimen.note_edit_popup_right_margin);
            int topMargin = context.getResources().getDimensionPixelOffset(dimen.note_edit_popup_top_margin);
            popup.showAsDropDown(v, rightMargin, topMargin);
            isShowing = true;
        }
    }

    public void dismiss() {
        if (isShowing) {
            popup.dismiss();
            isShowing = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == id.note_edit_recycle) {
            editor.getCommandCenter().onCommand("ID_DELETE_NOTE");
            Statistics.trackEvent("note_edit_click_delete_button");
        } else if (v.getId() == id.note_edit_stick) {
            editor.getCommandCenter().onCommand("ID_STICK_NOTE");
            Statistics.trackEvent("note_edit_stick");
        } else if (v.getId() == id.note_edit_statistic) {
            editor.getCommandCenter().onCommand("ID_GET_STATISTIC");
            Statistics.trackEvent("note_wordcount");
        }
        // Every click, including one on an unmatched id, closes the menu.
        dismiss();
    }
}
