/*
 * Builds one popup from a layout of eight buttons, all clicking back into this class.
 * showSelectionMenu places the popup in window coordinates above the caret, and refreshItems
 * chooses which buttons show from the showBiu flag and whether text is selected. Button clicks
 * become named commands sent to the editor's command center. Cut, copy and paste also dismiss the
 * popup. The other buttons leave it open.
 */
package cn.norvavio.note.edit.ui.menu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velberia.calendar.R;

import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.layout.CaretRect;

/**
 * Floating menu over the selection: cut, copy, paste, select all and the bold / italic /
 * underline buttons, which take the menu's place when "BIU" is tapped.
 */
public class EditMenu implements View.OnClickListener {
    private final KEditorView editor;
    private final View contentView;
    private final PopupWindow popup;
    private boolean showBiu;

    public EditMenu(KEditorView editor) {
        this.editor = editor;
        // Inflated without a parent, because the view belongs to the popup window rather than to
        // the editor's hierarchy.
        contentView = LayoutInflater.from(editor.getContext()).inflate(R.layout.note_edit_menu, null);
        int[] ids = {R.id.note_edit_menu_cut, R.id.note_edit_menu_copy, R.id.note_edit_menu_paste,
                R.id.note_edit_menu_select_all, R.id.note_edit_menu_biu, R.id.note_edit_menu_bold,
                R.id.note_edit_menu_italic, R.id.note_edit_menu_underline};
        for (int id : ids) {
            contentView.findViewById(id).setOnClickListener(this);
        }
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set, here a transparent one, so the popup frame adds nothing
        // visible around the layout.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(false);
    }

    /** Shows the menu above the start of the selection, or of the caret. */
    public void showSelectionMenu() {
        // Without a window token the editor is not attached to a window, and the popup has nothing
        // to attach to.
        if (editor.getWindowToken() == null) {
            return;
        }
        // Every time the menu is shown, it starts with the edit items, even if the bold / italic /
        // underline items were showing before.
        showBiu = false;
        refreshItems();
        Selection2 sel = editor.getNote().getCursor();
        CaretRect caret = editor.getHitLocate().getCursorRect(sel.getCursor());
        int[] location = new int[2];
        editor.getLocationInWindow(location);
        // The content is measured first so its height is known before the menu is lifted above the
        // caret.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = location[0] + (caret == null ? 0 : caret.left - editor.getScrollX());
        // Content coordinates minus scroll give view coordinates; adding the editor's place in the
        // window gives window coordinates. For example, an editor top at 200, caret top 500,
        // scrollY 300 and menu height 120 give y = 200 + 200 - 120 = 280.
        int y = location[1] + (caret == null ? 0 : caret.top - editor.getScrollY()) - contentView.getMeasuredHeight();
        // This keeps the menu from rising above the editor's top. A caret only 50 px below it
        // gives 130, which is raised to 200. A null caret places the menu at the editor's top-left
        // corner.
        y = Math.max(location[1], y);
        if (popup.isShowing()) {
            // An open popup is moved instead of being shown again; -1 keeps its current width and
            // height.
            popup.update(x, y, -1, -1);
        } else {
            popup.showAtLocation(editor, Gravity.NO_GRAVITY, x, y);
        }
    }

    public void hideSelectionMenu() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    /** Switches between the edit items and the bold / italic / underline items. */
    public void toggleBiu() {
        showBiu = !showBiu;
        refreshItems();
    }

    private void refreshItems() {
        // Cut, copy and BIU need selected text. Paste and select all are shown whenever the edit
        // items are.
        boolean selected = !editor.getNote().getCursor().isCollapsed();
        setVisible(R.id.note_edit_menu_cut, !showBiu && selected);
        setVisible(R.id.note_edit_menu_copy, !showBiu && selected);
        setVisible(R.id.note_edit_menu_paste, !showBiu);
        setVisible(R.id.note_edit_menu_select_all, !showBiu);
        setVisible(R.id.note_edit_menu_biu, !showBiu && selected);
        setVisible(R.id.note_edit_menu_bold, showBiu);
        setVisible(R.id.note_edit_menu_italic, showBiu);
        setVisible(R.id.note_edit_menu_underline, showBiu);
    }

    private void setVisible(int id, boolean visible) {
        contentView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.note_edit_menu_cut) {
            editor.getCommandCenter().onCommand("ID_CUT");
            hideSelectionMenu();
        } else if (id == R.id.note_edit_menu_copy) {
            editor.getCommandCenter().onCommand("ID_COPY");
            hideSelectionMenu();
        } else if (id == R.id.note_edit_menu_paste) {
            editor.getCommandCenter().onCommand("ID_PASTE");
            hideSelectionMenu();
        } else if (id == R.id.note_edit_menu_select_all) {
            editor.getCommandCenter().onCommand("ID_SELECT_ALL");
        } else if (id == R.id.note_edit_menu_biu) {
            editor.getCommandCenter().onCommand("ID_BIU");
        } else if (id == R.id.note_edit_menu_bold) {
            editor.getCommandCenter().onCommand("ID_BOLD");
        } else if (id == R.id.note_edit_menu_italic) {
            editor.getCommandCenter().onCommand("ID_ITALIC");
        } else if (id == R.id.note_edit_menu_underline) {
            editor.getCommandCenter().onCommand("ID_UNDERLINE");
        }
    }
}
