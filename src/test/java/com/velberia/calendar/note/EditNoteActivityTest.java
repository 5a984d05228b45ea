/*
 * Exercises the rich note editor screen through NoteEditorDriver, which taps, types and clicks by
 * paragraph and column and reads the note back as markdown. Each test opens the editor with some
 * markdown and acts on it as a user would. It then checks either the live markdown or the content
 * extra of the result intent handed back to the event. Screens opened by a test are closed after
 * it, so the next test starts with none open.
 */
package com.velberia.calendar.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.note.testing.NoteEditorDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cn.norvavio.note.base.NoteStore;
import cn.norvavio.note.edit.settings.PictureItem;

/** Writing an event's description in the rich note editor, as the user does on the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNoteActivityTest {

    @After
    public void closeScreens() {
        NoteEditorDriver.closeAll();
    }

    @Test
    public void typedTextComesBackToTheEventAsMarkdown() {
        NoteEditorDriver screen = NoteEditorDriver.open("");
        // Places the cursor at paragraph 0, column 0 of the empty note before typing.
        screen.tapAt(0, 0);
        screen.type("买菜");
        screen.pressKey(KeyEvent.KEYCODE_ENTER);
        screen.type("牛奶 2*3");

        Intent result = screen.back();
        // Enter splits the text into paragraphs, and each paragraph ends in a newline. The literal
        // asterisk is escaped as \* so it is not read back as emphasis.
        assertEquals("买菜\n牛奶 2\\*3\n", result.getStringExtra("content"));
    }

    @Test
    public void leavingWithoutChangesKeepsTheDescription() {
        NoteEditorDriver screen = NoteEditorDriver.open("不改\n");
        // With nothing changed, back finishes the screen but hands back no result, so the event
        // keeps its text.
        assertNull(screen.back());
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void aSharedNoteOpensWithItsText() {
        Intent share = new Intent();
        // Type 2 with a note extra opens the editor from shared text rather than from a
        // description.
        share.putExtra("type", 2);
        share.putExtra("note", "买菜\n");
        assertEquals("买菜\n", NoteEditorDriver.open(share).markdown());
    }

    @Test
    public void titleHeadingListsAndATickedCheckboxFromTheToolbars() {
        NoteEditorDriver screen = NoteEditorDriver.open("标题\n小标题\n正文\n第一\n第二\n项目\n待办\n");
        screen.tapAt(0, 1);
        screen.click(R.id.bottom_item_format);
        ListView formats = (ListView) screen.activity.findViewById(R.id.format_listview);
        // The format list offers five rows. As the expected markdown shows, row 0 gives a
        // level-two heading, row 1 level three, row 3 a numbered list and row 4 a bullet list.
        assertEquals(5, formats.getCount());

        chooseFormat(screen, formats, 0, 0);
        chooseFormat(screen, formats, 1, 1);
        // Paragraphs 3 and 4 both get row 3, so both come out as numbered items written 0. in the
        // markdown.
        chooseFormat(screen, formats, 3, 3);
        chooseFormat(screen, formats, 4, 3);
        chooseFormat(screen, formats, 5, 4);
        // The checkbox for the last paragraph comes from the list toolbar; tapping left of
        // paragraph 6 ticks it, giving - [x].
        screen.tapAt(6, 1);
        screen.click(R.id.bottom_item_list);
        screen.tapLeftOf(6);

        // The first back press gives no result; the content is read after the title bar's back
        // button.
        assertNull(screen.back());
        screen.click(R.id.note_edit_title_back);
        assertEquals("## **标题**\n### **小标题**\n正文\n0. 第一\n0. 第二\n* 项目\n- [x] 待办\n",
                screen.result().getStringExtra("content"));
    }

    /**
     * Puts the cursor inside the paragraph and clicks the row, passing row as both position and
     * id. It then lets pending UI work run so the next step sees the change.
     */
    private static void chooseFormat(NoteEditorDriver screen, ListView formats, int paragraph, int row) {
        screen.tapAt(paragraph, 1);
        formats.performItemClick(formats.getChildAt(row), row, row);
        screen.idle();
    }

    @Test
    public void boldItalicUnderlineFromTheSelectionMenuAndStrikeShowsGrey() {
        NoteEditorDriver screen = NoteEditorDriver.open("早上跑步 晚上游泳\n~~取消的会议~~\n");
        // A long press at column 1 selects the first word, up to the blank.
        screen.longPressAt(0, 1);
        assertEquals("早上跑步", screen.editor.getNote().getCursor().getSelectedText());
        screen.clickMenu(R.id.note_edit_menu_biu);
        screen.clickMenu(R.id.note_edit_menu_bold);
        screen.clickMenu(R.id.note_edit_menu_italic);
        screen.longPressAt(0, 6);
        screen.clickMenu(R.id.note_edit_menu_biu);
        screen.clickMenu(R.id.note_edit_menu_underline);

        // Bold plus italic writes triple asterisks, and underline is written with single tildes,
        // unlike the double tildes of strike.
        assertEquals("***早上跑步*** ~晚上游泳~\n~~取消的会议~~\n", screen.markdown());
        // Strike is also shown on screen: the layout of paragraph 1 carries a grey foreground
        // span.
        Spanned struck = (Spanned) screen.editor.getLayouts().getOrCreateItem(1).getLayout().getText();
        ForegroundColorSpan[] grey = struck.getSpans(0, struck.length(), ForegroundColorSpan.class);
        assertEquals(Color.GRAY, grey[0].getForegroundColor());
        assertEquals("***早上跑步*** ~晚上游泳~\n~~取消的会议~~\n", screen.back().getStringExtra("content"));
    }

    @Test
    public void selectAllCopyPasteAndCutWithTheMenu() {
        NoteEditorDriver screen = NoteEditorDriver.open("一二三\n四五六\n");
        screen.longPressAt(0, 1);
        screen.clickMenu(R.id.note_edit_menu_select_all);
        // Select all covers the whole document, so copy takes both paragraphs.
        assertTrue(screen.editor.getNote().getCursor().isWholeDocumentSelected());
        screen.clickMenu(R.id.note_edit_menu_copy);

        // Column 3 is the end of the second paragraph's three characters. Pasting there inserts
        // both copied paragraphs, so paragraph 1 runs on into the pasted text and the pasted line
        // break starts a new paragraph.
        screen.tapAt(1, 3);
        screen.tapAt(1, 3);
        screen.clickMenu(R.id.note_edit_menu_paste);
        assertEquals("一二三\n四五六一二三\n四五六\n", screen.markdown());

        screen.longPressAt(0, 1);
        screen.clickMenu(R.id.note_edit_menu_cut);
        // Cutting the long-press selection of the first word empties paragraph 0 but keeps its
        // line.
        assertEquals("\n四五六一二三\n四五六\n", screen.markdown());
    }

    @Test
    public void undoFromTheToolbarTakesTheTypingBack() {
        NoteEditorDriver screen = NoteEditorDriver.open("会议\n");
        // Column 2 is the end of the two-character paragraph, so the typing is appended.
        screen.tapAt(0, 2);
        screen.type("改到三点");
        assertEquals("会议改到三点\n", screen.markdown());

        // One undo removes the whole typed run, not just one character.
        screen.click(R.id.bottom_item_recover);
        assertEquals("会议\n", screen.markdown());
    }

    @Test
    public void aPictureLineShowsItsPicture() throws Exception {
        // Builds a 40 by 30 red PNG and stores it under the key used in the picture line below, so
        // the editor has a file to load.
        File png = File.createTempFile("pic", ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        NoteStore.upload("4f2a", png.getAbsolutePath(), true);

        NoteEditorDriver screen = NoteEditorDriver.open("看图\n![](4f2a.png){w:40;h:30}\n");
        PictureItem picture = screen.editor.getLayouts().getOrCreateItem(1).getPictureItem();
        Bitmap shown = null;
        // Polls for up to 100 rounds, about two seconds of sleep, because the picture is not ready
        // at once. Each round draws the editor onto a 320 by 480 canvas and runs pending
        // main-thread work before checking.
        for (int i = 0; i < 100 && shown == null; i++) {
            screen.editor.draw(new android.graphics.Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
            Thread.sleep(20);
            screen.idle();
            shown = picture.loadBitmap();
        }
        assertNotNull(shown);
        // The shown picture keeps the 40 pixel width of the stored file.
        assertEquals(40, shown.getWidth());
        assertTrue(new File(picture.getImagePath()).exists());
    }

    @Test
    public void wordAndCharacterCountFromTheMoreMenu() {
        NoteEditorDriver screen = NoteEditorDriver.open("Hello world\n你好\n");
        screen.click(R.id.note_edit_title_more);
        screen.clickMenu(R.id.note_edit_statistic);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The input is Hello world plus two CJK characters. The 4 words count each CJK character
        // as a word. The 13 characters are 5 + 1 + 5 + 2 with the blank, and 12 drops the blank;
        // the newlines count in neither.
        assertEquals("4", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_wotd_tv)).getText().toString());
        assertEquals("13", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_char_with_blank_tv)).getText().toString());
        assertEquals("12", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_char_without_blank_tv)).getText().toString());
    }

    @Test
    public void deletingTheDescriptionGivesTheEventAnEmptyOne() {
        NoteEditorDriver screen = NoteEditorDriver.open("要删的描述\n");
        // The note's directory is captured first, since it must be gone once the delete is
        // confirmed.
        File dir = new File(screen.editor.getNote().getDirectory());
        screen.click(R.id.note_edit_title_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        screen.click(confirm.findViewById(R.id.note_dialog_ok));

        assertTrue(screen.activity.isFinishing());
        // An empty content extra replaces the event's description rather than leaving it as it
        // was.
        assertEquals("", screen.result().getStringExtra("content"));
        assertFalse(dir.exists());
    }
}
