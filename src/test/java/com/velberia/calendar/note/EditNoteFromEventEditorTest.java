/*
 * Robolectric test of an event's description written in the note editor. The event editor's
 * description panel starts the note editor for a result; NoteEditorDriver opens it from that
 * intent, types two lines as a checklist and goes back, and returnResult hands the editor's result
 * to the main screen. The description preview keeps the markdown in its tag, and a tap in its left
 * margin ticks an item. Saving writes that markdown to the provider. After each test, closeAll
 * destroys every editor a driver opened.
 */
package com.velberia.calendar.note;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.column;
import static com.android.calendar.testing.EventScreens.openNewEventEditor;
import static com.android.calendar.testing.EventScreens.returnResult;
import static com.android.calendar.testing.EventScreens.startMainScreen;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.calendar.AllInOneActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.note.testing.NoteEditorDriver;
import com.velberia.calendar.provider.CalendarContract2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import cn.norvavio.note.edit.share.KCheckedPreviewView;

/** The event editor's description: written in the note editor, shown and ticked in the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNoteFromEventEditorTest {

    @After
    public void closeScreens() {
        NoteEditorDriver.closeAll();
    }

    @Test
    public void theDescriptionWrittenFromTheEventEditorIsShownTickedAndSaved() {
        // The colour is an ARGB int with full alpha.
        insertCalendar("我的日历", 0xff43a4ef);
        AllInOneActivity main = startMainScreen();
        openNewEventEditor(main);
        type(main, R.id.title, "周末采购");
        click(main, R.id.panel_description);
        // peek leaves the recorded intent in place for other readers.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        // The description panel starts its editor with request code 16.
        assertEquals(16, started.requestCode);

        NoteEditorDriver screen = NoteEditorDriver.open(started.intent);
        // A tap at paragraph 0, offset 0 puts the caret at the start of the empty note.
        screen.tapAt(0, 0);
        screen.type("买菜");
        // The list button turns the line into a checklist item; Enter then starts a second item.
        screen.click(R.id.bottom_item_list);
        screen.pressKey(KeyEvent.KEYCODE_ENTER);
        screen.type("取快递");
        screen.back();
        returnResult(main, screen.activity);

        KCheckedPreviewView preview = (KCheckedPreviewView) main.findViewById(R.id.description_preview);
        // The preview's tag holds the markdown, one unticked item per line.
        assertEquals("- [ ] 买菜\n- [ ] 取快递\n", preview.getTag());
        assertEquals("取快递", KCheckedPreviewView.layoutEngine.getOrCreateItem(1).getLayout().getText().toString());

        // Item 1 is the second item; 4 px below its top and x = 2 in the left margin lands on its
        // checkbox.
        int y = KCheckedPreviewView.layoutEngine.getOrCreateItem(1).getTop() + 4;
        long down = SystemClock.uptimeMillis();
        // Down and up share one downTime and are 50 ms apart, so the pair reads as a tap.
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 2, y, 0));
        assertEquals("- [ ] 买菜\n- [x] 取快递\n", preview.getTag());

        click(main, R.id.save);
        settle();
        // Exactly one row is expected, holding the ticked markdown.
        assertEquals(Arrays.asList("- [ ] 买菜\n- [x] 取快递\n"),
                column(CalendarContract2.CalendarColumns2.contentUri, "description", null));
    }
}
