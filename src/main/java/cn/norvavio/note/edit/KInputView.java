/*
 * Adds IME and key input on top of the drawing editor. setup also builds an EditorInputState and
 * an EditorKeyHandler and registers noteCallback with the NoteCore. noteCallback mirrors note
 * changes into the input editable and refreshes layout, toolbars and scroll. Input connections and
 * key events go to those helpers, and are refused once closed or, for keys, while unfocused.
 */
package cn.norvavio.note.edit;

import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.ProgressListener;
import cn.norvavio.note.edit.input.EditorInputState;
import cn.norvavio.note.edit.input.EditorKeyHandler;
import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.edit.input.InsertParagraphKeyListener;
import cn.norvavio.note.edit.input.NoteEditable;
import cn.norvavio.note.edit.ui.tool.BottomToolBar;
import cn.norvavio.note.edit.ui.tool.TitleBar;
import cn.norvavio.note.edit.ui.tool.ToolPanelController;

public class KInputView extends KEditorView {

    private EditorInputState inputManager; // 输入
    private EditorKeyHandler keyUtil; // 按键

    /**
     *  监听笔记内容与光标的变化
     */
    ProgressListener noteCallback = new ProgressListener() {

        /**
         *  1.同步选区
         *  2.排版
         *  3.滚动到光标
         */
        private void refreshLayout(boolean centerCursor) {
            // Syncs the editable selection and lays out paragraphs up to drawLimit. It then grows
            // the render rect, hides the menu when idle, optionally scrolls to the cursor, and
            // redraws.
            applySelection(true);
            layouts.layoutItems(drawLimit());
            updateRenderRect();
            getUIController().hideMenuIfIdle();
            if (centerCursor) {
                scrollToPosition(getNote().getCursor().getCursor());
            }
            invalidate();
        }

        @Override
        public void onProgress(int change) {
            // Code 1 syncs only the selection. Codes 2 and 4 lay out and scroll to the cursor, and
            // 4 also refreshes the bottom bar. Code 3 lays out without scrolling, 5 is ignored, 6
            // clears the selection UI and scrolls to the top, and 7 only scrolls to the cursor.
            if (change == 1) {
                applySelection(false);
            }

            if (change == 2) {
                refreshLayout(true);
            } else if (change == 4) {
                refreshLayout(true);
                if (views != null) {
                    views.refreshBottomToolBar();
                }
            } else if (change == 5) {
                // 不处理
            } else if (change == 3) {
                refreshLayout(false);
            } else if (change == 6) {
                // 重置光标
                getUIController().clearAll();
                scrollTo(0, 0);
                invalidate();
            } else if (change == 7) {
                scrollToPosition(getNote().getCursor().getCursor());
            }
        }

        private void applySelection(boolean hideMenu) {
            // Converts the note cursor's start and end into editable offsets, so the IME sees the
            // same selection. refreshLayout passes true because it hides the menu itself
            // afterwards.
            Selection.setSelection(getInputManager().getEditable(),
                    NoteEditable.getOffset(getNote(), getNote().getCursor().getCursor()),
                    NoteEditable.getOffset(getNote(), getNote().getCursor().getEnd()));
            getInputManager().updateImeSelection();
            if (!hideMenu) {
                getUIController().hideMenuIfIdle();
            }
            if (views != null) {
                views.refreshBottomToolBar();
                views.hideFormatPanel();
            }
        }
    };

    public KInputView(Context context) {
        super(context);
    }
    public KInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setup(NoteCore core) {
        super.setup(core);
        initInput();
        core.addProgressListener(noteCallback);
    }


    /**
     * 设置toolbar
     */
    protected void attachToolbars(BottomToolBar bottomToolBar, TitleBar commands,
                                  ToolPanelController toolbarViews) {
        // Does nothing until open has created views.
        if (views != null) {
            views.setBottomToolBar(bottomToolBar);
            views.setTitleBar(commands);
            views.setToolPanel(toolbarViews);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (closed) {
            return null;
        }
        return getInputManager() == null ? null : getInputManager().onCreateInputConnection(outAttrs);
    }

    public final EditorKeyHandler getKeyUtil() {
        return keyUtil;
    }

    public final EditorInputState getInputManager() {
        return inputManager;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (closed) {
            return false;
        } else if (!isFocused()) {
            return false;
        } else {
            EditorKeyHandler eventEater = getKeyUtil();
            if (eventEater != null) {
                // Keys go through KeyEvent.dispatch with this view's dispatcher state, so
                // long-press and tracking states reach the key handler.
                return event.dispatch(eventEater, getKeyDispatcherState(), this);
            }
        }
        return false;
    }

    private void initInput() {
        // Input is restarted only if the view already has focus or an earlier input manager is
        // replaced. The old key handler is released before the new one is built.
        boolean restartInput = isFocused();
        if (inputManager != null) {
            restartInput = true;
            inputManager = null;
        }
        if (keyUtil != null) {
            keyUtil.release();
            keyUtil = null;
        }
        inputManager = new EditorInputState(this);
        inputManager.setKeyListener(new InsertParagraphKeyListener(getCommandCenter()));
        keyUtil = new EditorKeyHandler(this, inputManager);
        // close unregisters this listener; the base close does the same.
        InputMethodHelper.registerInputMethodListener(this);
        if (restartInput) {
            inputManager.restartInput();
        }
    }

    @Override
    protected void onStartInput() {
        if (getInputManager() != null) {
            getInputManager().updateInputMethodType();
        }
    }

    @Override
    public void close() {
        // Releases the input and key helpers before the base close, and only on the first call.
        if (!closed) {
            if (inputManager != null) {
                inputManager.release();
                inputManager = null;
            }
            if (keyUtil != null) {
                keyUtil.release();
                keyUtil = null;
            }
            InputMethodHelper.unregisterInputMethodListener(this);
            super.close();
        }
    }

}
