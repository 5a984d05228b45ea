/*
 * Hosts the note editor screen: it wires the editor, card view, title bar, bottom toolbar and
 * panel controller together, then infers keyboard visibility from its own layout height to shift
 * the card and show or hide the bottom toolbar. Saving always ends in saveNote, which is reached
 * from the note's save listener, from autoSaveNote, and from saveAndExit. saveAndExit may first
 * regenerate a missing thumbnail, and it removes the store entry instead when the note's file is
 * gone. bindEditor must run before other methods, because editor and cardView stay null until
 * then. The isExiting flag set by saveAndExit stops later listener and auto saves.
 */
package cn.norvavio.note.edit;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.norvavio.note.base.NoteStore;
import cn.norvavio.note.base.ResultCallback;
import cn.norvavio.note.base.util.DeviceUtil;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteSummary;
import cn.norvavio.note.core.UndoManager;
import cn.norvavio.note.edit.image.ImageFiles;
import cn.norvavio.note.edit.ui.tool.BottomToolBar;
import cn.norvavio.note.edit.ui.tool.TitleBar;
import cn.norvavio.note.edit.ui.tool.ToolPanelController;
import com.velberia.calendar.R;

import java.io.File;

public class KEditorLayout extends FrameLayout {

    public static int cachedScreenHeight = 0;
    /**
     * Tri-state: null until the first layout, so the first onLayout always calls either
     * onKeyboardShown or onKeyboardHidden; afterwards only an actual change does.
     */
    private Boolean keyboardVisible;
    private KCardModeInputView editor;
    private View rootView;
    /**
     * Height from the normal super.onMeasure, kept before the measured height is replaced by the
     * card's available height; used for the keyboard test and for placing the bottom toolbar.
     */
    private int lastMeasuredHeight;
    private BottomToolBar bottomToolBar;
    private TitleBar toolPanel = new TitleBar();
    private ToolPanelController panelHelper = new ToolPanelController();
    private boolean isExiting;
    /**
     * Saves on every note save notification unless exiting or deleted; any exception thrown while
     * saving is caught here and not passed back to the note.
     */
    private NoteCore.SaveListener noteChangeListener = new NoteCore.SaveListener() {
        @Override
        public void onSaved() {
            try {
                if (!isExiting && !editor.getNote().isDeleted()) {
                    saveNote(false, null);
                }
            } catch (Exception e) {

            }
        }
    };
    private KCardView cardView;

    public KEditorLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Every view is looked up inside this layout except the bottom panel, which comes from root;
     * the save listener is set on the note that editor.open has just loaded.
     */
    public void bindEditor(View root, String notePath, String initText, String noteId, int starState,
                           String origin) {
        rootView = root;

        editor = (KCardModeInputView) findViewById(R.id.note_editor);
        panelHelper.attach(editor, rootView.findViewById(R.id.note_edit_bottom_panel));
        bottomToolBar = (BottomToolBar) findViewById(R.id.note_bottom);
        View titleBar = findViewById(R.id.note_edit_title);
        toolPanel.bind(editor, titleBar);

        cardView = (KCardView) findViewById(R.id.card_view);
        cardView.setEditorView(editor);

        editor.open(notePath, noteId, initText, starState, origin);
        editor.attachToolbars(bottomToolBar, toolPanel, panelHelper);

        editor.getNote().setSaveListener(noteChangeListener);

        // A new note starts with the card's top margin removed and the title bar shifted up,
        // without animation, as if the keyboard were already showing.
        if (editor.isNewNote()) {
            updateCardMargin(true, false);
        }
    }

    public KInputView getView() {
        return editor;
    }

    public void autoSaveNote() {
        if (!isExiting && !editor.getNote().isDeleted() && editor.getNote().isPending()) {
            // Pending edits are flushed into the note first so the snapshot that saveNote builds
            // includes them.
            editor.getNote().saveIfPending();
            saveNote(false, null);
        }
    }

    public void pauseEditing() {
        if (editor != null) {
            editor.refreshScroll();
        }
    }

    public void resumeEditing() {
        if (editor != null) {
            editor.refreshUi();
        }
    }

    /**
     * Returns true only when it reset an active EditorViews; returns false if nothing was open or
     * bindEditor has not run.
     */
    public boolean dismissViewsIfShowing() {
        if (editor != null) {
            EditorViews views = editor.getViews();
            if (views != null && views.isActive()) {
                views.reset();
                return true;
            }
        }

        return false;
    }

    public void saveAndExit(Runnable callback) {
        // Set first, so no listener or auto save can start a second save once exiting begins.
        isExiting = true;
        editor.onDetach();

        NoteCore note = editor.getNote();
        if (note.isDeleted()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        note.close();

        saveDraftIfNeeded();

        // Three outcomes: nothing to save, so the callback runs at once; the note file exists, so
        // a saved note goes through saveNote with deferred thumbnails while an unsaved one just
        // runs the callback; the file is missing, so the note is removed from the store first.
        if (!hasUnsavedChanges()) {
            if (callback != null) {
                callback.run();
            }
        } else if (new File(ImageFiles.getNotePath(editor.getFolderPath())).exists()) {
            if (note.isSaved()) {
                saveNote(true, callback);
            } else {
                if (callback != null) {
                    callback.run();
                }
            }
        } else {
            NoteStore.removeNote(editor.getNoteId(), new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    if (callback != null) {
                        // The callback runs once on every path, here only after the store reports
                        // the removal.
                        callback.run();
                    }
                }
            });
        }
    }

    public boolean hasUnsavedChanges() {
        // True if the note is saved, the editor awaits a refresh, or the note has pending edits.
        return editor.getNote().isSaved() || editor.pendingRefresh || editor.getNote().isPending();
    }

    public boolean isNoteEmpty() {
        // Reports the note's deletion state, not whether its text is empty.
        return editor.getNote().isDeleted();
    }

    public String insertPicture(String data) {
        NoteCore note = editor.getNote();
        // Wrapping prepareImage in one PIC transaction makes the whole picture insertion a single
        // undo step.
        note.getUndoManager().beginTransaction(UndoManager.OperationType.PIC);
        String imgPath = ImageFiles.prepareImage(editor.getNote(), data, getContext());
        note.getUndoManager().endTransaction();
        return imgPath;
    }

    public String getNoteId() {
        return editor.getNoteId();
    }

    public NoteCore getNote() {
        return editor.getNote();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (editor != null) {
            editor.setParentLastMeasureRealHeight(lastMeasuredHeight);
            if (editor.getViews() != null) {
                // Passes the pre-adjustment height and the gap between the available height and
                // it.
                editor.getViews().setScroll(lastMeasuredHeight,
                        getMeasuredHeight() - lastMeasuredHeight);
            }
        }
        // Example: with density 2 the threshold is 150 px; a 1920 px screen, window y 0, top 0 and
        // measured height 1200 leave a 720 px gap, so the keyboard counts as shown.
        if (isKeyboardShowing(lastMeasuredHeight, getContext(), false)) {
            if (keyboardVisible == null || !keyboardVisible) {
                onKeyboardShown();
            }
        } else {
            if (keyboardVisible == null || keyboardVisible) {
                onKeyboardHidden();
            }
        }
        if (bottomToolBar != null) {
            bottomToolBar.relayoutIfShown(lastMeasuredHeight);
        }

        // Children are always laid out with changed true and a bottom of top plus measured height,
        // ignoring the given bottom.
        super.onLayout(true, left, top, right, top + getMeasuredHeight());
    }

    public void onPermissionGranted(String permission) {
        if(Manifest.permission.CAMERA.equals(permission)) {
            panelHelper.openCamera();
        } else if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                && editor.getViews() != null) {
            // After a storage grant the views switch to index 1.
            editor.getViews().setActiveIndex(1);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (editor != null && editor.getViews() != null && editor.getViews().isActive()) {
            // While the views overlay is active the previous size is kept, so a keyboard change
            // does not resize the editor under it.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            lastMeasuredHeight = getMeasuredHeight();
            int realHeight = KCardView.computeAvailableHeight(this);
            setMeasuredDimension(getMeasuredWidth(), realHeight);
        }
    }

    protected void onKeyboardShown() {
        keyboardVisible = true;
        updateCardMargin(true, true);
        editor.setKeyboradShowing(true);
        setBottomViewVisible(true);
    }

    protected void onKeyboardHidden() {
        keyboardVisible = false;
        updateCardMargin(false, true);
        editor.setKeyboradShowing(false);
        if (editor.getViews() != null) {
            editor.getViews().refreshToolbar();
        }
        setBottomViewVisible(false);
    }

    /**
     * Press mode moves the top margin into the bottom margin so the card keeps its height and
     * moves up; the reverse moves it back. Example with a 48 px margin: top 48, bottom 0 becomes
     * top 0, bottom 48, and back. Nothing happens when the margin is already in place.
     */
    private void updateCardMargin(boolean isPressMode, boolean useAnimation) {
        if (!(cardView.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        if (isPressMode) {
            if (0 != params.topMargin) {
                params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin
                        + params.topMargin);
                if (useAnimation) {
                    // The card starts at its old on-screen position and slides to 0 over 150 ms
                    // while the title bar slides up by the same distance.
                    cardView.setTranslationY(getResources().getDimensionPixelSize(
                            R.dimen.note_edit_margin_top));
                    cardView.animate().setDuration(150);
                    cardView.animate().translationY(0);

                    toolPanel.getRootView().animate().setDuration(150);
                    toolPanel.getRootView().animate().translationY(
                            -getResources().getDimensionPixelSize(R.dimen.note_edit_margin_top));
                } else {
                    toolPanel.getRootView().setTranslationY(
                            -getResources().getDimensionPixelSize(R.dimen.note_edit_margin_top));
                }
            }
        } else {
            int topMarginSize = getResources().getDimensionPixelSize(R.dimen.note_edit_margin_top);
            if (topMarginSize != params.topMargin) {
                params.setMargins(params.leftMargin, topMarginSize, params.rightMargin,
                        params.bottomMargin - topMarginSize);
                if (useAnimation) {
                    cardView.setTranslationY(-getResources().getDimensionPixelSize(
                            R.dimen.note_edit_margin_top));
                    cardView.animate().setDuration(150);
                    cardView.animate().translationY(0);

                    toolPanel.getRootView().animate().setDuration(150);
                    toolPanel.getRootView().animate().translationY(0);
                } else {
                    toolPanel.getRootView().setTranslationY(0);
                }
            }
        }
    }

    /**
     * Keyboard is judged shown when more than 75 dp of screen lies below this layout's measured
     * bottom; the only caller passes bottomPadding false.
     */
    private boolean isKeyboardShowing(int measuredHeight, Context c, boolean bottomPadding) {
        int[] location = new int[2];
        getLocationInWindow(location);

        int editorBottom = getTop() + measuredHeight + location[1];
        if (bottomPadding) {
            editorBottom -= getPaddingBottom();
        }

        int screenHeight = DeviceUtil.getScreenHeight(c);
        return screenHeight - editorBottom > 75.0F * DeviceUtil.getDensity(c);
    }

    private void setBottomViewVisible(final boolean visible) {
        if (bottomToolBar != null) {
            // Posted, so it runs on a later main-thread pass rather than inside the current layout
            // call; the toolbar is set up again each time.
            post(new Runnable() {
                @Override
                public void run() {
                    bottomToolBar.setup(editor, editor.getCommandCenter());

                    // Acts only when the current visibility differs from the requested one.
                    if (bottomToolBar.getVisibility() != (visible ? View.VISIBLE : View.GONE)) {
                        if (visible) {
                            bottomToolBar.layoutAt(lastMeasuredHeight);
                        } else {
                            bottomToolBar.hide();
                        }
                    }
                }
            });
        }
    }

    /**
     * A new thumbnail is made when the snapshot's picture path differs from the previous
     * snapshot's; otherwise the recorded name is kept. The thumbnail name is stored on noteInfo
     * before the store update, and the callback runs from the store's result.
     */
    private synchronized void saveNote(boolean deferThumbnailGeneration, final Runnable callback) {
        NoteCore oldNote = editor.getNote();
        String oldImagePath = oldNote.getSnapshot().picturePath;
        NoteSummary summary = oldNote.buildSnapshot();
        String thumb = editor.noteInfo.getThumbnailName();
        if (!oldImagePath.equals(summary.picturePath)) {
            thumb = ImageFiles.saveThumbnail(summary.picturePath, getContext());

            if (thumb != null) {
                NoteStore.registerFile(thumb, ImageFiles.thumbRoot + "/" + thumb, true);
            }
        }

        // Covers a note with a picture but no recorded thumbnail, including a failed attempt just
        // above, which is tried once more.
        if (!TextUtils.isEmpty(summary.picturePath) && thumb == null) {
            thumb = ImageFiles.saveThumbnail(summary.picturePath, getContext());
            if (thumb != null) {
                NoteStore.registerFile(thumb, ImageFiles.thumbRoot + "/" + thumb, true);
            }
        }
        editor.noteInfo.setThumbnailName(thumb);
        NoteStore.updateNote(editor.getNoteId(), summary.title, summary.body, editor.getFolderPath(), thumb,
                deferThumbnailGeneration, new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
    }

    /**
     * Acts only when the note's file exists and the recorded thumbnail name points to a missing
     * file; it regenerates the thumbnail, records the new name even if null, updates the store
     * with deferred thumbnail generation, and returns true.
     */
    private synchronized boolean saveDraftIfNeeded() {

        boolean ret = false;
        if (!new File(ImageFiles.getNotePath(editor.getFolderPath())).exists()) {
            return ret;
        }

        String imagePath = editor.noteInfo.getThumbnailName();
        if (imagePath != null && !new File(ImageFiles.thumbRoot + "/" + imagePath).exists()) {
            NoteSummary summary = editor.getNote().buildSnapshot();
            String path = ImageFiles.saveThumbnail(summary.picturePath, getContext());
            if (path != null) {
                NoteStore.registerFile(path, ImageFiles.thumbRoot + "/" + path, true);
            }

            editor.noteInfo.setThumbnailName(path);
            NoteStore.updateNote(editor.getNoteId(), summary.title, summary.body, editor.getFolderPath(),
                    path, true, null);
            ret = true;
        }

        return ret;
    }
}
