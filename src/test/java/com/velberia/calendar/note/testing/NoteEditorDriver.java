package com.velberia.calendar.note.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.velberia.calendar.R;
import com.velberia.calendar.note.EditNoteActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.layout.CaretRect;

/**
 * Drives the note editor screen as a user does: open it with a description, tap, type, use the
 * keyboard, toolbars and menus, and go back.
 */
public class NoteEditorDriver {
    public final ActivityController<EditNoteActivity> controller;
    public final EditNoteActivity activity;
    public final KEditorView editor;
    /**
     * Every driver opened, so closeAll can destroy it; the list is static and outlives a test
     * unless closeAll runs.
     */
    private static final java.util.List<NoteEditorDriver> opened = new java.util.ArrayList<NoteEditorDriver>();

    private NoteEditorDriver(ActivityController<EditNoteActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // Looked up after setup has taken the activity to resumed, so the view exists.
        this.editor = (KEditorView) activity.findViewById(R.id.note_editor);
    }

    /** Opens the editor the way the event editor does, with the description as type 1. */
    public static NoteEditorDriver open(String description) {
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("content", description);
        return open(intent);
    }

    /** Opens the editor with the intent another screen started it with. */
    public static NoteEditorDriver open(Intent intent) {
        NoteEditorDriver driver = new NoteEditorDriver(
                Robolectric.buildActivity(EditNoteActivity.class, intent).setup());
        // Runs what creation posted to the main looper and fits the window to the keyboard before
        // the test acts.
        driver.idle();
        opened.add(driver);
        return driver;
    }

    /** Ends every screen a test opened, as the system does when it leaves them. */
    public static void closeAll() {
        for (NoteEditorDriver driver : opened) {
            driver.controller.destroy();
        }
        opened.clear();
    }

    /**
     * Runs every due main-looper task, then refits the window to the keyboard, which those tasks
     * may have shown or hidden.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        followKeyboard();
    }

    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        followKeyboard();
    }

    /**
     * The soft keyboard takes the lower third of the window while the input method shows it; the
     * editor's window is resized above it (adjustResize).
     */
    private void followKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View content = activity.findViewById(android.R.id.content);
        // A content view 1800 px high gets 600 px of bottom padding while the keyboard shows, 0
        // otherwise.
        int keyboard = shadowOf(imm).isSoftInputVisible() ? content.getHeight() / 3 : 0;
        // Relayout only on a change, and not before the first layout has given the view a height.
        if (content.getPaddingBottom() != keyboard && content.getHeight() > 0) {
            content.setPadding(0, 0, 0, keyboard);
            content.requestLayout();
            // Runs the requested layout now, so callers see the resized editor.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Text typed on the soft keyboard. */
    public void type(String text) {
        // With 1 the cursor ends up after the committed text.
        InputConnection ic = editor.onCreateInputConnection(new EditorInfo());
        ic.commitText(text, 1);
        idle();
    }

    public void pressKey(int keyCode) {
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private int[] pointOf(int paragraph, int offset) {
        CaretRect caret = editor.getHitLocate().getCursorRectAt(paragraph, offset);
        // The caret is in content coordinates; subtracting scroll gives view coordinates at the
        // line's vertical middle. Top 120, height 40 and scrollY 100 give y 40.
        return new int[]{caret.left - editor.getScrollX(), caret.top + caret.height / 2 - editor.getScrollY()};
    }

    private void touch(int action, int[] p, long downTime) {
        // Down and up share downTime, so the editor takes them as one gesture.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
        editor.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap on the text at the paragraph's offset. */
    public void tapAt(int paragraph, int offset) {
        int[] p = pointOf(paragraph, offset);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        touch(MotionEvent.ACTION_UP, p, down);
        idle();
    }

    /** A tap in the margin left of the paragraph, where a checkbox is drawn. */
    public void tapLeftOf(int paragraph) {
        int[] p = pointOf(paragraph, 0);
        // 2 px from the view's left edge, keeping the paragraph's vertical middle.
        p[0] = 2;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        touch(MotionEvent.ACTION_UP, p, down);
        idle();
    }

    public void longPressAt(int paragraph, int offset) {
        int[] p = pointOf(paragraph, offset);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        // Holds for 700 ms of looper time, past the platform long-press timeout, so the long press
        // fires before the up.
        idleFor(700);
        touch(MotionEvent.ACTION_UP, p, down);
        idleFor(300);
    }

    public void click(int id) {
        click(activity.findViewById(id));
    }

    public void click(View view) {
        view.performClick();
        // Lets tasks posted with a delay of up to 300 ms run.
        idleFor(300);
    }

    /** The floating menu over the selection. */
    public PopupWindow menu() {
        // The most recent popup the app showed; if the last action opened none, this is an older
        // one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public void clickMenu(int id) {
        PopupWindow menu = menu();
        click(menu.getContentView().findViewById(id));
    }

    public String markdown() {
        return editor.getNote().toText();
    }

    /** Back to the event editor; returns the result it gets, or null when there is none. */
    public Intent back() {
        activity.onBackPressed();
        idle();
        return result();
    }

    public Intent result() {
        // A result intent set with any code other than RESULT_OK reads as null.
        return shadowOf(activity).getResultCode() == Activity.RESULT_OK ? shadowOf(activity).getResultIntent() : null;
    }
}
