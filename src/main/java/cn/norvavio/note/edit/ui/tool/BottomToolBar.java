/*
 * A bottom toolbar view for the note editor that turns each button click into a string command for
 * the handler passed to setup, and logs an analytics event for some of them. setup inflates the
 * layout once, wires the buttons and themes their icons. It must run before layoutAt, setModeIcons
 * or refreshState, because the button fields stay null until then. layoutAt places the bar so that
 * its bottom edge sits at a given offset, shows it, and then sets each button's enabled state from
 * the note's caret position and undo history.
 */
package cn.norvavio.note.edit.ui.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velberia.calendar.R;
import cn.norvavio.note.base.ThemeColors;
import com.velberia.analytics.Analytics;
import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.action.EditActionHandler;
import cn.norvavio.note.edit.image.ImageFiles;

public class BottomToolBar extends FrameLayout {
    private ImageView listButton;
    private ImageView imageButton;
    private ImageView formatButton;
    private ImageView doneButton;
    private ImageView recoverButton;
    private int topPosition;
    private KEditorView editor;
    private EditActionHandler commands;

    /**
     * All five buttons share this listener, which tells them apart by view id. It relies on
     * commands being set, and setup sets it before any listener is attached.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bottom_item_list) {
                commands.onCommand("ID_STYLE_CHECK_LIST");
                Analytics.sendEvent(AppContext.getContext(), "note_edit_click_checklist");
            } else if (v.getId() == R.id.bottom_item_image) {
                commands.onCommand("ID_PIC");
            } else if (v.getId() == R.id.bottom_item_format) {
                commands.onCommand("ID_FORMAT");
            } else if (v.getId() == R.id.bottom_item_done) {
                commands.onCommand("ID_HIDE_KEYBOARD");
                Analytics.sendEvent(AppContext.getContext(), "note_edit_click_complete_button");
            } else if (v.getId() == R.id.bottom_item_recover) {
                commands.onCommand("ID_RECOVER");
                Analytics.sendEvent(AppContext.getContext(), "note_edit_undo");
            }
        }
    };

    public BottomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomToolBar(Context context) {
        super(context);
    }

    /**
     * The guard makes the first call with a non-null handler win. Later calls are ignored and keep
     * the first editor and handler. If null is passed, the next call inflates the layout again.
     */
    public void setup(KEditorView editorView, EditActionHandler handler) {
        if (commands == null) {
            this.commands = handler;
            this.editor = editorView;
            LayoutInflater.from(getContext()).inflate(R.layout.note_editor_bottom, this);
            listButton = findViewById(R.id.bottom_item_list);
            listButton.setOnClickListener(itemClickListener);
            imageButton = findViewById(R.id.bottom_item_image);
            imageButton.setOnClickListener(itemClickListener);
            doneButton = findViewById(R.id.bottom_item_done);
            doneButton.setOnClickListener(itemClickListener);
            formatButton = findViewById(R.id.bottom_item_format);
            formatButton.setOnClickListener(itemClickListener);
            recoverButton = findViewById(R.id.bottom_item_recover);
            recoverButton.setOnClickListener(itemClickListener);
            applyIcons();
        }
    }

    /**
     * The background uses colour level one and the icons level seven. setModeIcons uses the same
     * level seven, so swapped icons match the rest.
     */
    private void applyIcons() {

        Drawable bkg = ThemeColors.getDrawable(R.drawable.note_edit_format_bg_repeat, ThemeColors.ColorLevel.one);
        findViewById(R.id.root).setBackgroundDrawable(bkg);
        listButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_checklist, ThemeColors.ColorLevel.seven));
        imageButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_pic, ThemeColors.ColorLevel.seven));
        formatButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_format, ThemeColors.ColorLevel.seven));
        recoverButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_recover, ThemeColors.ColorLevel.seven));
    }

    /**
     * The top margin is the given offset minus the bar height, so the bar ends exactly at that
     * offset. For example, with topMargin 800 and a bar height of 48 px, the margin is 752. With
     * any other parent LayoutParams type, nothing happens: the bar stays hidden and topPosition
     * keeps its old value.
     */
    public void layoutAt(int topMargin) {
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            topPosition = topMargin;
            FrameLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, topMargin - getResources().getDimensionPixelSize(R.dimen.note_edit_bottom_layout_height), layoutParams.rightMargin, layoutParams.bottomMargin);
            setVisibility(View.VISIBLE);
            refreshState();
        }
    }

    /**
     * Repositions only a visible bar, and only when the offset has changed. This avoids a repeat
     * of layoutAt and its state refresh, and it never shows a hidden bar.
     */
    public void relayoutIfShown(int topMargin) {
        if (getVisibility() == View.VISIBLE) {
            if (topPosition != topMargin) {
                this.layoutAt(topMargin);
            }
        }
    }

    /**
     * The mode values match ToolPanelController.show, where 1 opens the picture panel and 2 the
     * format panel. Any other value puts back both normal icons.
     */
    public void setModeIcons(int inputMode) {
        // the button of the panel that is open shows the keyboard icon
        if (inputMode == 1) {
            imageButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_keyboard, ThemeColors.ColorLevel.seven));
            formatButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_format, ThemeColors.ColorLevel.seven));
        } else if (inputMode == 2) {
            formatButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_keyboard, ThemeColors.ColorLevel.seven));
            imageButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_pic, ThemeColors.ColorLevel.seven));
        } else {
            formatButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_format, ThemeColors.ColorLevel.seven));
            imageButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_pic, ThemeColors.ColorLevel.seven));
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Does nothing before setup. When ImageFiles.isCurrentItemEnabled returns true, the list,
     * image and format buttons are disabled. The list and format buttons are also disabled when
     * the caret is at a start or end position. Undo is enabled only while the undo manager has
     * something to undo.
     */
    public void refreshState() {
        if (commands != null) {

            NoteCore noteCore = editor.getNote();
            boolean inPic = ImageFiles.isCurrentItemEnabled(noteCore);
            boolean isStyleStart = ImageFiles.isCaretAtStart(noteCore);
            boolean isStyleEnd = ImageFiles.isCaretAtEnd(noteCore);
            listButton.setEnabled(!inPic && !isStyleStart && !isStyleEnd);
            imageButton.setEnabled(!inPic);
            imageButton.setVisibility(GONE);
            formatButton.setEnabled(!inPic && !isStyleStart && !isStyleEnd);
            recoverButton.setEnabled(noteCore.getUndoManager().hasUndo());
        }
    }
}
