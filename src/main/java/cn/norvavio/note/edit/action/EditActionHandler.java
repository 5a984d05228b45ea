/*
 * Turns editor command ids into actions on a KEditorView: text and style edits on the note's
 * cursor, panel switches, clipboard work, starring, deleting, sharing, statistics and export.
 * dispatchCommand is the single entry point. onCommand forwards to it with force set, and each
 * private helper runs one command against the editor's note, its views or its menu. The only state
 * kept here is the time of the last accepted command, which dispatchCommand checks to drop repeats
 * within 200 ms when force is false. Export writes a copy of the note, its images, a thumbnail and
 * a conf.xml under the app's external files directory.
 */
package cn.norvavio.note.edit.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.norvavio.note.base.NoteStore;
import cn.norvavio.note.base.ResultCallback;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.event.EventBus;
import cn.norvavio.note.base.event.EventType;
import cn.norvavio.note.core.util.FileUtils2;
import com.velberia.calendar.R;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteSummary;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.core.UndoManager;
import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.KInputView;
import cn.norvavio.note.edit.image.ImageFiles;
import cn.norvavio.note.edit.share.KCheckedPreviewView;
import cn.norvavio.note.edit.share.NoteShareActivity;
import cn.norvavio.note.edit.ui.tool.statistic.StatisticsDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class EditActionHandler {

    /**
     * The editor whose note, cursor, undo manager, views and menus every command acts on; it is
     * set once, at construction.
     */
    private KEditorView editor;

    // event action debounce
    private long lastActionTime;

    public EditActionHandler(KEditorView editor) {
        this.editor = editor;
    }

    // Dispatch commands for editing
    public void onCommand(String actionId) {
        // Passing true means calls made through here are never dropped by the repeat check, though
        // they still update the last action time.
        dispatchCommand(actionId, true);
    }

    // force skips the repeated-trigger check
    public void dispatchCommand(String actionId, boolean force) {
        // With force false, a call within 200 ms of the previous accepted command is ignored; see
        // isRecentlyTriggered for the arithmetic.
        if (!force && isRecentlyTriggered()) {
            return;
        }

        // The time is stamped before the switch, so even an id that matches no case counts as the
        // latest action and can block a following unforced call.
        markActionTime();

        // Commands that change the document run inside beginTransaction and endTransaction on the
        // undo manager, so each one becomes a single undo step of the given operation type. Panel,
        // menu, share and dialog commands change no text and open no transaction.
        switch (actionId) {
            case "ID_STYLE_CHECK_LIST":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                applyCheckListStyle();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_STYLE_NUMBER_LIST":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                applyNumberListStyle();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_STYLE_BULLET_LIST":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                applyBulletListStyle();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_STYLE_BODY":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                applyBodyStyle();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_STYLE_TITLE":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                applyTitleStyle();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_STYLE_HEADING":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                applyHeadingStyle();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_PIC":
                switchPage();
                break;
            case "ID_FORMAT":
                toggleFormatPanel();
                break;
            case "ID_INSERT_PARAGRAPH":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.INSERT_PARAGRAPH);
                insertParagraph();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_COPY":
                // Copy and cut clear the static ImageFiles.enabled flag before the clipboard call;
                // paste instead resets ImageFiles.lastTimestamp to -1, after its transaction
                // closes.
                ImageFiles.enabled = false;
                editor.getNote().getCursor().copySelection();
                break;
            case "ID_PASTE":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.PASTE);
                editor.getNote().getCursor().paste();
                editor.getNote().getUndoManager().endTransaction();
                ImageFiles.lastTimestamp = -1L;
                break;
            case "ID_CUT":
                ImageFiles.enabled = false;
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.CUT);
                editor.getNote().getCursor().cut();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_SELECT":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.CURSOR);
                editor.getNote().getCursor().selectWord();
                // The menu check is posted 200 ms later so it reads the selection after selectWord
                // has run: a still collapsed cursor hides the selection menu, otherwise it is
                // shown. The transaction closes at once, before the posted check runs, and the
                // check changes no text.
                editor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (editor.getNote().getCursor().isCollapsed()) {
                            editor.getMenu().hideSelectionMenu();
                        } else {
                            editor.getMenu().showSelectionMenu();
                        }
                        return;
                    }
                }, 200);
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_SELECT_ALL":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.CURSOR);
                editor.getNote().getCursor().selectAll();
                // Same delayed menu check as ID_SELECT, applied after selectAll.
                editor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (editor.getNote().getCursor().isCollapsed()) {
                            editor.getMenu().hideSelectionMenu();
                        } else {
                            editor.getMenu().showSelectionMenu();
                        }
                        return;
                    }
                }, 200);
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_BIU":
                // Only the menu changes here, so no undo transaction is opened.
                editor.getMenu().toggleBiu();
                break;
            case "ID_BOLD":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                editor.getNote().getCursor().toggleBold();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_UNDERLINE":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                editor.getNote().getCursor().toggleUnderline();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_ITALIC":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.MODIFY_STYLE);
                editor.getNote().getCursor().toggleItalic();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_DELETE":
                editor.getNote().getUndoManager()
                        .beginTransaction(UndoManager.OperationType.BACKSPACE);
                editor.getNote().getCursor().deleteBackward();
                editor.getNote().getUndoManager().endTransaction();
                break;
            case "ID_HIDE_KEYBOARD":
                // Hiding the keyboard is handed to the editor's own back-press handling.
                editor.onBackPressed();
                break;
            case "ID_EXIT":
                EventBus.getInstance().send(EventType.EDIT_NOTE_TOP_BACK_PRESS);
                break;
            case "ID_STICK_NOTE":
                toggleStar();
                break;
            case "ID_DELETE_NOTE":
                deleteNote();
                break;
            case "ID_CLICK_EXPORT_TEST":
                exportNoteToDirectory();
                break;
            case "ID_CLICK_SHARE":
                shareNote();
                break;
            case "ID_CLICK_MORE":
                editor.getTitleView().showMoreMenu();
                break;
            case "ID_GET_STATISTIC":
                showStatistic();
                break;
            case "ID_RECOVER":
                // Recovery calls undo on the note's undo manager without opening a transaction of
                // its own.
                recoverNote();
            default:
                break;
        }
    }

    /**
     * Inserts a line break at the cursor, unless the paragraph under the cursor reports canMerge,
     * in which case nothing changes. For a KInputView with an input manager, the input is
     * restarted afterwards so the input method picks up the new text state.
     */
    private void insertParagraph() {
        // The paragraph index of the caret position selects the line that is checked.
        Selection2.Position pos = editor.getNote().getCursor().getCursor();
        int position = pos.getParagraph();
        Paragraph par = editor.getNote().getLines().get(position);
        if (par.canMerge()) {
            return;
        }

        editor.getNote().getCursor().insertLineBreak();
        if (editor instanceof KInputView) {
            KInputView inputView = (KInputView) editor;
            if (inputView.getInputManager() != null) {
                inputView.getInputManager().restartInput();
            }
        }
    }

    /**
     * Each style helper forwards to a single cursor call, and dispatchCommand wraps it in a
     * MODIFY_STYLE transaction. The pairing follows the code, not the names: ID_STYLE_TITLE runs
     * applyListStyle and ID_STYLE_HEADING runs applyCheckStyle.
     */
    private void applyCheckListStyle() {
        editor.getNote().getCursor().toggleParagraphMark();

    }

    private void applyNumberListStyle() {
        editor.getNote().getCursor().applyStyleFour();
    }

    private void applyBulletListStyle() {
        editor.getNote().getCursor().applyStyleFive();

    }

    private void applyBodyStyle() {
        editor.getNote().getCursor().clearStyle();

    }

    private void applyTitleStyle() {
        editor.getNote().getCursor().applyListStyle();
    }

    private void applyHeadingStyle() {
        editor.getNote().getCursor().applyCheckStyle();
    }

    /**
     * Toggles view index 1: if it is already active the index becomes -1, otherwise it becomes 1.
     * Nothing happens when the editor has no views.
     */
    private void switchPage() {
        if (editor.getViews() != null) {
            if (editor.getViews().getActiveIndex() == 1) {
                editor.getViews().setActiveIndex(-1);

            } else {
                editor.getViews().setActiveIndex(1);

            }
        }
    }

    /**
     * Rebuilds the export folder from scratch. The export directory under
     * getExternalFilesDir(null) is deleted and recreated, the images and the note file go into its
     * core subfolder, and the thumbnail and conf.xml go into the export root. A failure to copy an
     * image or write conf.xml is printed and skipped, so the export can finish incomplete.
     */
    private void exportNoteToDirectory() {
        NoteCore note = editor.getNote();
        Context context = editor.getContext();

        File mainDir = context.getExternalFilesDir(null);
        File exportRootDir = new File(mainDir, "export");
        FileUtils2.deleteRecursively(exportRootDir);
        // If a plain file still stands at the export path, it is removed so mkdirs can create the
        // directory.
        if (exportRootDir.exists() && exportRootDir.isFile()) {
            FileUtils2.deleteFile(exportRootDir);
        }
        if (!exportRootDir.exists()) {
            exportRootDir.mkdirs();
        }
        String exportRootDirPath = exportRootDir.getAbsolutePath();

        File noteExportDir = new File(exportRootDirPath, "core");
        FileUtils2.deleteRecursively(noteExportDir);
        if (!noteExportDir.exists()) {
            noteExportDir.mkdirs();
        }
        // Each image name is resolved against the note's own directory and copied under the same
        // name into core. A failed copy is printed and the loop moves on to the next image.
        List<String> names = note.getImageNames();
        for (int i = 0; i < names.size(); i++) {
            String path = note.getDirectory() + "/" + names.get(i);
            try {
                File inFile = new File(path);
                File outFile = new File(noteExportDir, names.get(i));
                FileUtils2.copyFile(inFile, outFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String notePath = noteExportDir + "/" + "note";
        // The note itself is serialized to core/note through writeFile.
        note.writeFile(notePath);

        NoteSummary snapInfo = note.buildSnapshot();

        String thumb = null;
        // A thumbnail is made only when the snapshot has a picture path; otherwise thumb stays
        // null and thumb_key is written empty.
        if (snapInfo.picturePath != null) {
            thumb = ImageFiles.saveThumbnailIn(snapInfo.picturePath, exportRootDir.getAbsolutePath(), context );
        }

        String files = "conf.xml";
        File td = new File(exportRootDir, files);

        // The body is XML escaped before it is appended, so markup characters in the text stay
        // text in conf.xml.
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append("<note>\n");
        // The id, order and title values are fixed literals, identical in every export; only body
        // and thumb_key come from the note.
        stringBuffer.append("<id>" + "NOTE_PRESET_33333333333333333333" + "</id>\n");
        stringBuffer.append("<order>" + "3" + "</order>\n");
        stringBuffer.append("<title>" + "" + "</title>\n");
        stringBuffer.append("<body>" + escapeXml(snapInfo.body) + "</body>\n");
        stringBuffer.append("<thumb_key>");
        if (thumb != null) {
            stringBuffer.append(thumb);
        }
        stringBuffer.append("</thumb_key>\n");
        stringBuffer.append("<remind>false</remind>\n");
        stringBuffer.append("</note>\n");

        FileOutputStream out = null;
        BufferedOutputStream bos = null;
        try {
            // The false flag opens the file in truncate mode, so an existing conf.xml is replaced
            // rather than appended to.
            out = new FileOutputStream(td, false);
            bos = new BufferedOutputStream(out);
            // getBytes() with no argument encodes with the platform's default charset.
            bos.write(stringBuffer.toString().getBytes());
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing bos also closes the wrapped out stream, so the second close repeats it; an
            // exception from either close is only printed.
            try {
                if (bos != null) {
                    bos.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * htmlEncode replaces <, >, &, double quote and apostrophe with entities, so a body of a<b&c
     * is written as a&lt;b&amp;c. A null body returns null, which the caller's string
     * concatenation writes as the text null.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return TextUtils.htmlEncode(text);
    }

    /**
     * The layout engine is placed in a static field of KCheckedPreviewView before startActivity.
     * The note's key goes in an extra named after that class's filePath.
     */
    private void shareNote() {
        KCheckedPreviewView.layoutEngine = editor.getLayouts();
        Intent it = new Intent(editor.getContext(), NoteShareActivity.class);
        it.putExtra("cn.norvavio.note.edit.share.KCheckedPreviewView.filePath", editor.getNote().getKey());

        editor.getContext().startActivity(it);
    }

    /**
     * Same toggle as switchPage, but for view index 2: when it is active the index goes to -1,
     * otherwise to 2.
     */
    private void toggleFormatPanel() {
        if (editor.getViews() != null) {
            if (editor.getViews().getActiveIndex() == 2) {
                editor.getViews().setActiveIndex(-1);

            } else {
                editor.getViews().setActiveIndex(2);

            }
        }
    }

    /**
     * Star state 0 becomes 1 and any other value becomes 0, so 1 gives 0 and 5 gives 0. The
     * editor's kind is updated through editor.post once the store calls back, whatever result it
     * reports.
     */
    private void toggleStar() {
        final int star = (editor.getStarState() == 0)
                ? 1
                : 0;

        NoteStore.setStarred(editor.getNoteId(), star, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                editor.post(new Runnable() {
                    @Override
                    public void run() {
                        editor.updateKind(star, true);
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation before deleting. On OK the dialog closes, the in-memory note's delete
     * runs, and then the stored note is removed by id. The delete description event is sent only
     * when the store reports true.
     */
    public void deleteNote() {
        // The anonymous subclass overrides applyImportantStyle with an empty body, so that styling
        // step does nothing for this dialog.
        final OkCancelDialog dialog = new OkCancelDialog(editor.getContext()) {
            @Override
            protected void applyImportantStyle() {
            }
        };

        dialog.applyDescriptionStyle();
        dialog.setOkText(editor.getResources()
                .getString(R.string.note_eidt_delete));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                editor.getNote().delete();
                NoteStore.deleteNote(editor.getNoteId(), new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        if (result) {
                            EventBus.getInstance().send(EventType.EDIT_NOTE_DELETE_DESCRIPTION);
                        }
                    }
                });
            }
        });

        dialog.show();

    }

    /**
     * Opens a statistics dialog over the current note; no text is changed.
     */
    private void showStatistic() {
        new StatisticsDialog(editor.getContext(), editor.getNote()).show();
    }

    private void recoverNote(){
        editor.getNote().getUndoManager().undo();
    }

    /**
     * Math.abs keeps the check working if the clock moves backwards. With the last action at 1000
     * and now at 1150, the gap is 150 < 200, so the command is dropped; at 1200 the gap is 200 and
     * the command passes. While lastActionTime is still 0, the first call passes.
     */
    private boolean isRecentlyTriggered() {
        return Math.abs(System.currentTimeMillis() - lastActionTime) < 200;
    }

    private void markActionTime() {
        lastActionTime = System.currentTimeMillis();
    }
}
