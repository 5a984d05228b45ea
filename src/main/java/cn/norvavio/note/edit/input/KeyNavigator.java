/*
 * Moves the caret or extends the selection in a KEditorView in response to the four arrow keys.
 * onKey on the shared instance passes the key to one of four static moveCursor methods. Each runs
 * inside a CURSOR undo transaction and returns true. With ctrl, up and down extend the selection,
 * and the UI controller's selection mode decides which end moves: the cursor end in selection
 * mode, otherwise the end position. applySelectionBounds keeps the start before the end and flips
 * the mode when it swaps them, so the mode keeps pointing at the end that moved.
 */
package cn.norvavio.note.edit.input;

import android.view.KeyEvent;

import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.core.UndoManager;
import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.layout.CaretPosition;

public class KeyNavigator {

    private static KeyNavigator instance;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static KeyNavigator getInstance() {
        if (instance == null) {
            instance = new KeyNavigator();
        }
        return instance;
    }

    public boolean onKey(KEditorView editor, KeyEvent event, int keyCode, boolean ctrl) {
        return handleKey(editor, event, keyCode, ctrl);
    }

    /**
     * Only the four arrow keys are handled; any other key returns false. A Throwable from a move
     * is swallowed, and the key is reported unhandled because result is still false.
     */
    private boolean handleKey(KEditorView editor, KeyEvent event, int keyCode, boolean ctrl) {
        boolean result = false;

        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    result |= moveCursorDown(editor, ctrl);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    result |= moveCursorLeft(editor, ctrl);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    result |= moveCursorRight(editor, ctrl);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    result |= moveCursorUp(editor, ctrl);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            // failures while moving the cursor leave the key unhandled
        }

        return result;
    }

    /**
     * Moves the selection's start to pos and keeps its current end. Selection mode is set on
     * first, so applySelectionBounds turns it off if pos lands after the end.
     */
    private static void selectRange(CaretPosition pos, KEditorView editor) {
        if (pos == null || editor == null) {
            return;
        }
        Selection2 selection = editor.getNote().getCursor();
        editor.getUIController().setSelectionMode(true);
        applySelectionBounds(editor, selection, pos.paragraph, pos.offset,
                selection.getEnd().getParagraph(), selection.getEnd().getOffset());
        editor.scrollToPosition(selection.getCursor());
    }

    /**
     * Orders the two points: they are swapped if the start is in a later paragraph, or in the same
     * paragraph at a higher offset. For example, start (2,5) and end (2,3) become from (2,3) to
     * (2,5). The selection mode is then toggled, because the moving end has changed sides.
     */
    private static void applySelectionBounds(KEditorView editor,
                                             Selection2 selection,
                                             int startParagraph, int startOffset,
                                             int endParagraph, int endOffset) {
        int fromPara = startParagraph, fromOff = startOffset;
        int toPara = endParagraph, toOff = endOffset;

        boolean invert = false;
        if (startParagraph > endParagraph) {
            invert = true;
        } else if (startParagraph == endParagraph && startOffset > endOffset) {
            invert = true;
        }

        if (invert) {
            fromPara = endParagraph;
            fromOff = endOffset;
            toPara = startParagraph;
            toOff = startOffset;
            editor.getUIController().setSelectionMode(
                    !editor.getUIController().isSelectionMode());
        }

        selection.setSelectionAndRefresh(fromPara, fromOff, toPara, toOff, false);
    }

    /**
     * Keeps the selection's start at the cursor and moves the end to pos, with selection mode off;
     * scrolling follows the end.
     */
    private static void selectFromEnd(CaretPosition pos, KEditorView editor) {
        if (pos == null || editor == null) {
            return;
        }
        Selection2 selection = editor.getNote().getCursor();
        editor.getUIController().setSelectionMode(false);

        applySelectionBounds(editor, selection,
                selection.getCursor().getParagraph(), selection.getCursor().getOffset(),
                pos.paragraph, pos.offset);
        editor.scrollToPosition(selection.getEnd());
    }

    /**
     * Collapses the selection to pos and scrolls to it.
     */
    private static void setCaret(CaretPosition pos, KEditorView editor) {
        if (pos == null || editor == null) {
            return;
        }
        Selection2 selection = editor.getNote().getCursor();
        selection.setCursor(pos.paragraph, pos.offset);
        editor.scrollToPosition(selection.getCursor());
    }

    public static boolean moveCursorUp(KEditorView editor, boolean ctrl) {
        editor.getNote().getUndoManager().beginTransaction(UndoManager.OperationType.CURSOR);

        Selection2 selection = editor.getNote().getCursor();

        if (ctrl) {
            if (editor.getUIController().isSelectionMode()) {
                Selection2.Position start = selection.getCursor();
                CaretPosition pos = editor.getHitLocate()
                        .findCaretAbove(start.getParagraph(), start.getOffset());
                selectRange(pos, editor);
            } else {
                Selection2.Position end = selection.getEnd();
                CaretPosition pos = editor.getHitLocate()
                        .findCaretAbove(end.getParagraph(), end.getOffset());
                selectFromEnd(pos, editor);
            }
        } else {
            // Without ctrl, up starts from the cursor and down from the end, so a selection
            // collapses on its upper side going up and on its lower side going down.
            Selection2.Position start = selection.getCursor();
            CaretPosition pos = editor.getHitLocate()
                    .findCaretAbove(start.getParagraph(), start.getOffset());
            setCaret(pos, editor);
        }

        editor.getNote().getUndoManager().endTransaction();
        return true;
    }

    public static boolean moveCursorDown(KEditorView editor, boolean ctrl) {
        editor.getNote().getUndoManager()
                .beginTransaction(UndoManager.OperationType.CURSOR);

        Selection2 selection = editor.getNote().getCursor();

        if (ctrl) {
            if (editor.getUIController().isSelectionMode()) {
                Selection2.Position start = selection.getCursor();

                CaretPosition pos = editor.getHitLocate()
                        .findCaretBelow(start.getParagraph(), start.getOffset());
                selectRange(pos, editor);
            } else {
                Selection2.Position end = selection.getEnd();
                CaretPosition pos = editor.getHitLocate()
                        .findCaretBelow(end.getParagraph(), end.getOffset());
                selectFromEnd(pos, editor);
            }
        } else {
            Selection2.Position end = selection.getEnd();
            CaretPosition pos = editor.getHitLocate()
                    .findCaretBelow(end.getParagraph(), end.getOffset());
            setCaret(pos, editor);
        }

        editor.getNote().getUndoManager().endTransaction();
        return true;
    }

    public static boolean moveCursorLeft(KEditorView editor, boolean ctrl) {
        editor.getNote().getUndoManager()
                .beginTransaction(UndoManager.OperationType.CURSOR);

        Selection2 selection = editor.getNote().getCursor();

        // A non-empty selection turns selection mode on before moving left, so moveBackward acts
        // on the cursor end; moving right turns it off, so the end position moves. A collapsed
        // selection keeps whatever mode was already set.
        if (!selection.isCollapsed()) {
            editor.getUIController().setSelectionMode(true);
        }

        selection.moveBackward(ctrl, editor.getUIController().isSelectionMode());

        // Scrolls to whichever end just moved.
        Selection2.Position pos = editor.getUIController().isSelectionMode()
                ? selection.getCursor() : selection.getEnd();
        editor.scrollToPosition(pos);

        editor.getNote().getUndoManager().endTransaction();
        return true;
    }

    public static boolean moveCursorRight(KEditorView editor, boolean ctrl) {

        editor.getNote().getUndoManager()
                .beginTransaction(UndoManager.OperationType.CURSOR);

        Selection2 selection = editor.getNote().getCursor();

        if (!selection.isCollapsed()) {
            editor.getUIController().setSelectionMode(false);
        }

        selection.moveForward(ctrl, editor.getUIController().isSelectionMode());

        Selection2.Position pos = editor.getUIController().isSelectionMode()
                ? selection.getCursor() : selection.getEnd();
        editor.scrollToPosition(pos);

        editor.getNote().getUndoManager().endTransaction();
        return true;
    }
}
