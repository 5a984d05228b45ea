/*
 * Shows a note in a custom-drawn editing view. open loads or creates the note file, and setup
 * builds the layout, hit-mapping, selection, touch and command objects around the NoteCore. Touch
 * events are tracked and may be intercepted by touchController, and onTouchEvent tries
 * gestureController before touchController. Drawing walks the paragraphs from ParagraphManager,
 * draws those that cross the clip, and grows the render bounds to fit. In onLayout, keyboard
 * visibility sets the toolbar height that feeds the render bottom. open must run before layout or
 * touch, because those use note, layouts and touchController.
 */
package cn.norvavio.note.edit;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.base.NoteStore;
import com.velberia.analytics.Analytics;
import cn.norvavio.note.base.util.DeviceUtil;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteMeta;
import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.core.clipboard.ClipboardBuffer;
import cn.norvavio.note.core.util.ImageFinder;
import cn.norvavio.note.core.UndoManager.UndoListener;
import cn.norvavio.note.edit.action.EditActionHandler;
import cn.norvavio.note.edit.conflict.ConflictBroadcastReceiver;
import cn.norvavio.note.edit.image.BitmapCache;
import cn.norvavio.note.edit.image.HitRectScroller;
import cn.norvavio.note.edit.image.ImageFiles;
import cn.norvavio.note.edit.image.PictureLoadCallbacks;
import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.edit.settings.LayoutMetrics;
import cn.norvavio.note.edit.settings.ParagraphItem;
import cn.norvavio.note.edit.settings.ParagraphManager;
import cn.norvavio.note.edit.layout.CursorLayout;
import cn.norvavio.note.edit.ui.TextRenderView;
import cn.norvavio.note.edit.ui.gesture.CompositeTouchHandler;
import cn.norvavio.note.edit.ui.gesture.EditorTouchHandler;
import cn.norvavio.note.edit.ui.gesture.OnStateChangeListener;
import cn.norvavio.note.edit.ui.gesture.SelectionHandler;
import cn.norvavio.note.edit.ui.menu.EditMenu;
import cn.norvavio.note.edit.ui.tool.TitleBar;
import com.velberia.calendar.R;

import java.io.File;
import java.util.ArrayList;

public class KEditorView extends TextRenderView {

    /**
     * Shared with the NoteCore through setMeta; open fills its id, path, star state and origin,
     * and the getters below read it.
     */
    NoteMeta noteInfo = new NoteMeta();
    NoteCore note;
    ParagraphManager layouts; // 排版
    CursorLayout hitLocate; //映射
    EditorViews views; // title bar，bottom bar，tool panel

    private int toolbarHeight;
    private EditorTouchHandler touchController;
    private CompositeTouchHandler gestureController;
    private SelectionHandler uiController; // 光标，选取框，手柄
    private EditActionHandler commandCenter;
    private EditMenu menu;

    /**
     * Set by updateKind when a restart is requested.
     */
    boolean pendingRefresh;

    /**
     * Reused by dispatchDraw to receive the canvas clip bounds on each draw.
     */
    Rect renderClip = new Rect();
    /**
     * Set by close and cleared by setup. The touch methods here, and input and key handling in
     * KInputView, drop events while it is true.
     */
    boolean closed = false;
    /**
     * True only for a note created by open; consumeNewNote clears it on the first layout with
     * positive height.
     */
    private boolean newNote;
    private ArrayList<OnStateChangeListener> listeners = new ArrayList<OnStateChangeListener>();
    private BroadcastReceiver conflictReceiver;

    /**
     * Limits onLayout's one-time work, selecting a new note's last item and scrolling past an
     * empty title, to a single layout.
     */
    private boolean firstLayout = true;

    public KEditorView(Context context) {
        super(context);
    }
    public KEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The note path is stored in the meta and also picks the file path. An existing file is
     * opened and gets the conflict receiver. A missing file is created from initText, with null
     * treated as "", and is marked pending and new.
     */
    public void open(String notePath, String noteId, String initText, int starState, String origin) {
        // A new EditorViews is made on each open, so toolbars must be attached again after it.
        views = new EditorViews(this);

        noteInfo.setNoteId(noteId);
        noteInfo.setNotePath(notePath);
        noteInfo.setStarState(starState);
        noteInfo.setOrigin(origin);

        // Receives this view before the NoteCore is built; close resets it.
        PictureLoadCallbacks.init(this);

        File file = new File(ImageFiles.getNotePath(notePath));
        // Only a note file that already exists gets the conflict receiver; onDetach unregisters it
        // if it was set.
        if (file.exists()) {
            NoteCore core = NoteCore.open(file.getAbsolutePath());
            setup(core);
            registerConflictReceiver();
        } else {
            NoteCore core = NoteCore.createWithText(file.getAbsolutePath(), initText == null ? "" :initText);
            setup(core);
            // Pending is set after setup, on a core that already holds the meta and callbacks.
            core.setPending(true);
            newNote = true;
        }
    }

    /**
     * Touches the store entry only when the note file exists. It scrolls to the cursor when the
     * keyboard shows, the cursor is valid and the selection handler reports no cursor, and then
     * recomputes the bounds.
     */
    public void refreshScroll() {
        String path = ImageFiles.getNotePath(noteInfo.getNotePath());
        if (new File(path).exists()) {
            NoteStore.touch(noteInfo.getNoteId());
        }
        if (isKeyboardShowing() && uiController != null
                && note != null && note.getCursor().isValid() && !uiController.hasCursor()) {
            uiController.scrollToCursor();
        }
        updateLayoutBounds();
    }

    public void refreshUi() {
        if (uiController != null) {
            uiController.clearCursor();
        }
    }

    private void registerConflictReceiver() {
        conflictReceiver = new ConflictBroadcastReceiver(getNote(), noteInfo.getNoteId());
        IntentFilter filter = new IntentFilter("cn.norvavio.note.noteservice.broadcast.CONFLICT_NOTE");
        getContext().registerReceiver(conflictReceiver, filter);
    }

    /**
     * The content width is the screen width minus both side margins: a 1080 px screen with a 48 px
     * margin gives a 984 px wide rect as tall as the screen. Paragraphs are then laid out again
     * from the content top, and the view is redrawn.
     */
    private void updateLayoutBounds() {
        int screenWidth = DeviceUtil.getScreenWidth(getContext());
        int margin = getResources().getDimensionPixelSize(R.dimen.note_edit_margin_leftright);
        screenWidth -= margin * 2;
        Rect layoutBounds = new Rect(0, 0, screenWidth, DeviceUtil.getScreenHeight(getContext()));
        LayoutMetrics.updateContentRect(layoutBounds, false);
        layouts.relayoutFrom(LayoutMetrics.getContentTop());
        invalidate();
    }

    /**
     * The order is needed. LayoutMetrics is set up and given the content rect before
     * ParagraphManager and CursorLayout are built. The selection handler exists before the touch
     * handler, scroll-bar overlay and layout callbacks that take it.
     */
    protected void setup(NoteCore core) {
        closed = false;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        InputMethodHelper.markReady();

        LayoutMetrics.init(AppContext.get()); // 布局Rect
        int screenWidth = DeviceUtil.getScreenWidth(getContext());
        int margin = getResources().getDimensionPixelSize(R.dimen.note_edit_margin_leftright);
        screenWidth -= margin * 2;
        Rect layoutBounds = new Rect(0, 0, screenWidth, DeviceUtil.getScreenHeight(getContext()));
        LayoutMetrics.updateContentRect(layoutBounds, false);
        note = core;
        note.setMeta(noteInfo);
        uiController = new SelectionHandler(this); //光标，选取框，手柄
        touchController = new EditorTouchHandler
                (this, new EditorTouchHandler.CoordinateTouchHandler(this, uiController)); //事件分发
        gestureController = new CompositeTouchHandler(this);
        uiController.addLayers(touchController);
        setTextScrollBar(uiController.createOverlay()); // 滚动条
        layouts = new ParagraphManager(note, uiController.createCallbacks());
        hitLocate = new CursorLayout(note, layouts, AppContext.get());
        commandCenter = new EditActionHandler(this); // 指令处理
        menu = new EditMenu(this);
        // The selection handler is also a state listener, so onScrollChanged reaches it.
        addStateListener((OnStateChangeListener) uiController);
        setupCallbacks();
    }

    /**
     *   配置笔记的剪切板、图片存储路径、名称编码方式以及撤销统计
     */
    private void setupCallbacks() {
        // hasText reports whether any primary clip exists. getText returns the first item coerced
        // to text, or "" when there is no clip or the clip has no items. setText replaces the clip
        // with plain text.
        note.setClipboard(new ClipboardBuffer() {

            @Override
            public boolean hasText() {
                return ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip();
            }

            @Override
            public CharSequence getText() {
                ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence text = "";
                if (clip.hasPrimaryClip()) {
                    ClipData data = clip.getPrimaryClip();
                    if (data.getItemCount() > 0) {
                        text = data.getItemAt(0).coerceToText(getContext());
                    }
                }

                return text;
            }

            @Override
            public void setText(CharSequence text) {
                ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("simple text", text));
            }
        });

        // Image files live under the cache root. Names are encoded by NoteStore.encodeName and
        // decoded by ImageFinder.decodeName.
        note.setPath(ImageFiles.getCacheRoot(getContext()));
        note.setNameCodec(new NoteCore.NameCodec() {

            @Override
            public String encode(String fileName) {
                return NoteStore.encodeName(fileName);
            }

            @Override
            public String decode(String code) {
                return ImageFinder.decodeName(code);
            }

        });
        note.getUndoManager().setListener(new UndoListener() {

            @Override
            public void onUndoCount(int i) {
                // Puts the undo count in a bucket. Each of 1–5, 6–10, 11–15 and 16–20 sends one
                // analytics event with its range label, so 7 sends "six_to_ten". Zero, negative
                // counts and counts above 20 send nothing.
                if (i >= 1 && i <= 5) {
                    Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_undo_continuity", "note_edit_undo_continuity", "one_to_five");
                }
                if (i >= 6 && i <= 10) {
                    Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_undo_continuity", "note_edit_undo_continuity", "six_to_ten");
                }
                if (i >= 11 && i <= 15) {
                    Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_undo_continuity", "note_edit_undo_continuity", "eleven_to_fifteen");
                }
                if (i >= 16 && i <= 20) {
                    Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_undo_continuity", "note_edit_undo_continuity", "sixteen_to_twenty");
                }
            }
        });
    }

    /**
     * The receiver is unregistered at most once, and close follows either way.
     */
    public void onDetach() {
        if (conflictReceiver != null) {
            getContext().unregisterReceiver(conflictReceiver);
            conflictReceiver = null;
        }
        close();
    }

    public CursorLayout getHitLocate() {
        return hitLocate;
    }

    public NoteCore getNote() {
        return note;
    }

    public SelectionHandler getUIController() {
        return uiController;
    }

    public final EditActionHandler getCommandCenter() {
        return commandCenter;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once closed, events are neither tracked nor passed to children.
        if (closed) {
            return false;
        }
        // Every event is tracked first. A down event also stops any running scroll before children
        // see it.
        touchController.trackTouchState(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            abortScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A closed view intercepts every event, so children receive none.
        if (closed) {
            return true;
        }
        if (touchController.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closed) {
            return false;
        }

        // Gestures get the first chance; touchController.handleTouch sees only the events they do
        // not consume.
        if (gestureController.onDetectorTouch(event)) {
            return true;
        }

        if (touchController.handleTouch(event)) {
            return true;
        }

        return false;
    }

    /**
     * Runs its body once. Touch state, picture callbacks and the IME listener are cleared at once,
     * and the bitmap cache is released 500 ms later.
     */
    public void close() {
        if (!closed) {
            closed = true;
            touchController.reset();
            PictureLoadCallbacks.reset();
            InputMethodHelper.unregisterInputMethodListener(this);

            // 延迟释放图片缓存
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    BitmapCache.release();
                }
            }, 500);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean b1 = isKeyboardShowing();
        // The toolbar height is the bottom-layout dimension while the keyboard shows, and 0
        // otherwise.
        toolbarHeight = b1 ? getResources().getDimensionPixelSize(
                R.dimen.note_edit_bottom_layout_height) : 0; // 底部功能条
        setVisibleBounds(l, t, r, b);
        // Falls back to the view's full size while the render rect is still empty.
        if (getRenderRect().isEmpty()) {
            setRenderBounds(0, 0, getWidth(), getHeight());
        }

        if (changed && note.getCursor() != null) {
            updateRenderRect();
            // On the first layout with positive height, a new note gets its last item selected. An
            // empty title is scrolled out of view by its height.
            if(b > t && firstLayout) {
                firstLayout = false;
                consumeNewNote();
                if (layouts.hasEmptyTitle()) {
                    scrollTo(0, layouts.getTitleHeight());
                }
            }

            // When the keyboard shows and the IME helper is ready, the show is finished, the view
            // scrolls to the cursor's end, and onStartInput runs; KInputView overrides that hook.
            // When the keyboard is hidden, the selection handler clears unless input is active.
            if(InputMethodHelper.isReady() && b1) {
                InputMethodHelper.finishShow();
                if (isKeyboardShowing() && uiController != null
                        && note != null && note.getCursor().isValid() && !uiController.hasCursor()) {
                    uiController.scrollToCursor();
                }
                scrollToPosition(note.getCursor().getEnd());
                onStartInput();
            } else if(!b1 && getUIController() != null) {
                getUIController().clearUnlessInput();
            }
        }

        super.onLayout(changed, l, t, r, b);
    }

    public boolean scrollToPosition(Selection2.Position hit) {
        return HitRectScroller.scrollToHit(this, hit);
    }

    public boolean isToolbarVisible() {
        return touchController.isPressed(); // 功能条
    }

    /**
     * Adds the caret drag radius and toolbar height to t, but never returns less than the title
     * height plus the visible height. For example, t 1200, radius 40, toolbar 0, title 150 and
     * visible 1800 give max(1950, 1240) = 1950.
     */
    private int computeRenderBottom(int t){
        t += LayoutMetrics.getCaretDragRadius();
        t += getToolbarHeight();
        t = Math.max(layouts.getTitleHeight() + getVisibleRect().height(), t);
        return t;
    }

    public void updateRenderRect() {
        if (layouts != null) {
            int height = layouts.getContentBottom();
            height = computeRenderBottom(height);
            setRenderBounds(0, 0, getWidth(), height);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (int i = 0; i < listeners.size(); i++) {
            // Each listener gets the new scroll Y, plus true while the toolbar is pressed or the
            // view is not idle.
            listeners.get(i).onStateChanged(t, isToolbarVisible() || !isIdle());
        }
    }

    public int getToolbarHeight() {
        return toolbarHeight;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int bottom = 0;
        super.dispatchDraw(canvas);
        canvas.getClipBounds(renderClip); // 屏幕显示矩形坐标
        int end2 = drawLimit(); // 2x显示区域高度 + scrollY

        ParagraphManager itemCache = layouts;
        int total = itemCache.getCount(); //总段数
        // Paragraphs that end above the clip are skipped, and those crossing the clip are drawn.
        // Those below the clip are passed over until one ends past drawLimit, which stops the
        // loop. With scrollY 0, height 1000 and clip 0–1000, a paragraph at 1100–1300 is skipped
        // and one at 1900–2100 stops the walk.
        for (int i = 0; i < total; i++) {
            ParagraphItem item = itemCache.getOrCreateItem(i); // 获取第 i段
            bottom = item.getTop() + item.getHeight(); //  i段底部
            if (bottom >= renderClip.top) { // 部分还在 显示区域之上
                if (item.getTop() <= renderClip.bottom) {
                    // 显示
                    item.draw(canvas);
                } else if (bottom > end2) {  // 超出 scrollY + 2倍显示区域高度
                    break;
                }
            }
        }

        Rect rect = getRenderRect();
        // bottom holds the last visited paragraph's bottom, and the render bounds only ever grow
        // here.
        bottom = computeRenderBottom(bottom);
        if (rect.height() < bottom) {
            setRenderBounds(rect.left, rect.top, rect.right, bottom);
        }

        // The cursor, selection and handles are drawn after the text, so they sit on top of it.
        uiController.draw(canvas); // 光标、选取、手柄
        if (isScrollFinished != null) {
            isScrollFinished.draw(canvas);
        }
    }

    /**
     * Scroll Y plus twice the view height; KInputView also uses it as the layout limit.
     */
    protected int drawLimit() {
        return getScrollY() + getHeight() * 2;
    }

    public EditMenu getMenu() {
        return menu;
    }

    public String getNoteId() {
        return noteInfo.getNoteId();
    }

    public String getFolderPath() {
        return noteInfo.getNotePath();
    }

    public int getStarState() {
        return noteInfo.getStarState();
    }

    /**
     * The title bar is refreshed at once so it shows the new star state.
     */
    public void updateKind(int starState, boolean restart) {
        noteInfo.setStarState(starState);
        if (views != null) {
            views.refreshTitleBar();
        }
        if (restart) {
            pendingRefresh = true;
        }
    }

    public ParagraphManager getLayouts() {
        return layouts;
    }

    @Override
    public void addStateListener(OnStateChangeListener newLister) {
        // Adding the same listener again has no effect.
        if (!listeners.contains(newLister)) {
            listeners.add(newLister);
        }
    }

    public int getRenderBottomWithToolbar() {
        return getRenderBottom() - getToolbarHeight();
    }

    public EditorViews getViews() {
        return views;
    }

    /**
     * Back first closes an open panel, and only hides the keyboard when no panel is open.
     */
    public void onBackPressed() {
        if (views != null && views.isActive()) {
            views.reset();
        } else {
            hideKeyboard();
        }
    }

    private void consumeNewNote() {
        if (newNote) {
            newNote = false;
            uiController.selectLastItem();
        }
    }
    /**
     * Throws until open has created views.
     */
    public TitleBar getTitleView() {
        return views.commands;
    }

    protected boolean isNewNote() {
        return newNote;
    }

    protected void onStartInput() {
    }

}
