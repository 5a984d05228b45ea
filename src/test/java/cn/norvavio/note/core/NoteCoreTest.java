/*
 * Tests NoteCore's text form and its undo rules on a note kept in a JUnit temporary folder. The
 * save tests write a note, reopen it from the same path, and compare both the text and the parsed
 * lines. The undo tests wrap each edit in an UndoManager transaction, as the type helper does, and
 * check how those transactions become undo steps.
 */
package cn.norvavio.note.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The note file format and the undo rules of the note core. */
public class NoteCoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One line per paragraph kind, with headings, inline marks, escaped mark characters, list,
     * ordered, checkbox and image lines; the text must come back unchanged after a save and
     * reload.
     */
    private static final String EVERY_KIND = "# 一级\n"
            + "## **标题**\n"
            + "### **小标题**\n"
            + "正文 **粗体** *斜体* ~下划线~ ~~删除线~~ ***粗斜*** 星号\\* 波浪\\~ 反斜杠\\\\\n"
            + "\n"
            + "* 项目\n"
            + "0. 第一\n"
            + "0. 第二\n"
            + "- [ ] 待办\n"
            + "- [x] 已办\n"
            + "![图](pic.png){w:40;h:30}\n";

    private String notePath() {
        // Each test gets a fresh temporary root, so notes never carry over between tests.
        return new File(folder.getRoot(), "n1/note").getAbsolutePath();
    }

    @Test
    public void everyParagraphKindAndStyleSurvivesSaveAndReload() {
        NoteCore note = NoteCore.createEmpty(notePath());
        note.parseText(EVERY_KIND);
        note.save();

        NoteCore reloaded = NoteCore.open(notePath());
        assertEquals(EVERY_KIND, reloaded.toText());
        // One expected style per line of EVERY_KIND, with index i matching line i, including the
        // blank line at index 4.
        int[] styles = {1, 1, 2, 0, 0, 5, 4, 4, 3, 3, 0};
        for (int i = 0; i < styles.length; i++) {
            assertEquals("line " + i, styles[i], reloaded.getLines().get(i).getProperty().getStyleType());
        }
        assertEquals("正文 粗体 斜体 下划线 删除线 粗斜 星号* 波浪~ 反斜杠\\", reloaded.getLines().get(3).getPlainText());
        // Both ordered lines are written as 0., yet the second reads back as 2, so the number
        // comes from the item's place and not from its text.
        assertEquals(2, ((OrderedItem) reloaded.getLines().get(7).getProperty().getStyle()).getNumber());
        assertTrue(((CheckboxItem) reloaded.getLines().get(9).getProperty().getStyle()).isChecked());
        assertEquals(1, reloaded.getLines().get(10).getContent().getKind());
    }

    @Test
    public void typedMarkCharactersAreEscaped() {
        NoteCore note = NoteCore.createEmpty(notePath());
        note.getCursor().replaceWithText(0, 0, 0, 0, "2*3~4\\5");
        assertEquals("2\\*3\\~4\\\\5\n", note.toText());
        note.save();
        assertEquals("2*3~4\\5", NoteCore.open(notePath()).getLines().get(0).getPlainText());
    }

    @Test
    public void undoAfterMultiLineEditRestoresTheTextExactly() {
        String text = "## **标题**\n- [ ] 买菜\n* 牛奶\n正文\n";
        NoteCore note = NoteCore.createEmpty(notePath());
        note.parseText(text);

        note.getUndoManager().beginTransaction(UndoManager.OperationType.MODIFY);
        note.getCursor().replaceWithText(1, 2, 3, 1, "X\nY\nZ");
        note.getUndoManager().endTransaction();
        assertEquals("## **标题**\n- [ ] 买菜X\n- [ ] Y\n- [ ] Z文\n", note.toText());

        note.getUndoManager().undo();
        assertEquals(text, note.toText());
        // The whole replacement was one transaction, so a single undo empties the stack.
        assertFalse(note.getUndoManager().hasUndo());
    }

    @Test
    public void typingRightAfterTypingIsOneUndoStepAndACursorMoveStartsANewOne() {
        NoteCore note = NoteCore.createEmpty(notePath());
        type(note, "ab");
        type(note, "cd");
        // A cursor-only transaction between typings stops typed text from merging into the
        // previous step.
        note.getUndoManager().beginTransaction(UndoManager.OperationType.CURSOR);
        note.getCursor().setCursor(0, 1);
        note.getUndoManager().endTransaction();
        type(note, "X");
        assertEquals("aXbcd\n", note.toText());

        note.getUndoManager().undo();
        assertEquals("abcd\n", note.toText());
        note.getUndoManager().undo();
        // ab and cd were merged into one step, so the second undo leaves only the empty note's
        // line break.
        assertEquals("\n", note.toText());
    }

    private static void type(NoteCore note, String text) {
        Selection2 sel = note.getCursor();
        note.getUndoManager().beginTransaction(UndoManager.OperationType.MODIFY);
        // Replaces from the cursor to the selection end, so any selected text is overwritten.
        sel.replaceWithText(sel.getCursor().getLine(), sel.getCursor().getOffset(),
                sel.getEnd().getLine(), sel.getEnd().getOffset(), text);
        note.getUndoManager().endTransaction();
    }
}
