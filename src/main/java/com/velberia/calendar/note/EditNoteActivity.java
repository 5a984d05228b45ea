/*
 * Hosts the note editor as its own screen. onCreate chooses or restores a note directory from the
 * launch extras and binds the editor to it. A back press or a delete event ends the screen by
 * handing the note's text back to the caller in the "content" result extra. The NoteState session
 * is written into saved state so a recreated activity reopens the same note. Gallery or camera
 * results are inserted into the editor as pictures, and two event-bus observers send the editor's
 * top-bar back and delete events into the same exit paths.
 */
package com.velberia.calendar.note;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.velberia.analytics.Analytics;
import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.base.util.FileChooser;
import cn.norvavio.note.base.event.EventBus;
import cn.norvavio.note.base.event.EventObserver;
import cn.norvavio.note.base.event.EventType;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.base.ThemeColors;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.KEditorLayout;
import cn.norvavio.note.edit.NoteState;
import cn.norvavio.note.edit.image.ImageFiles;
import cn.norvavio.note.edit.ui.pic.select.PicturePickerLauncher;

import com.velberia.calendar.R;

import java.util.UUID;

public class EditNoteActivity extends Activity {

    /**
     * Identifies the note being edited: its id, its directory and any initial text. It is what
     * onSaveInstanceState stores.
     */
    private NoteState noteSession = new NoteState();

    /* UI */
    private KEditorLayout editorLayout;//编辑区域
    private View rootView;

    /**
     * Set once saving starts and never cleared, so later back presses or top-bar back events are
     * ignored while saveAndExit runs.
     */
    private boolean backPressHandled;

    /* EventBus消息监听者 */
    private BackPressAction backPressAction;
    private DeleteDescriptionAction deleteAction;

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs after saveAndExit. A result is returned only when there are unsaved changes,
            // the note is empty or it is still pending; otherwise the screen closes with no result
            // set.
            if (editorLayout.hasUnsavedChanges() || editorLayout.isNoteEmpty()
                    || editorLayout.getNote().isPending()) {
                returnResult(editorLayout.getNote().toText());
            }
            EditNoteActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera output location is static, so it is restored first to survive recreation
        // while the camera app is open. A fresh start clears it to an empty string.
        PicturePickerLauncher.cameraOutputUri = savedInstanceState != null
                ? savedInstanceState.getString(NoteState.CAMERA_OUTPUT_URI_KEY) : "";

        rootView = LayoutInflater.from(this).inflate(R.layout.activity_edit_note, null);
        rootView.setBackgroundDrawable(
                ThemeColors.getDrawable(R.drawable.note_edit_bg_repeat, ThemeColors.ColorLevel.one));
        setContentView(rootView);

        initFromIntent(savedInstanceState);
        backPressAction = new BackPressAction();
        deleteAction = new DeleteDescriptionAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        editorLayout.pauseEditing();
    }

    @Override
    protected void onStop() {
        super.onStop();
        editorLayout.resumeEditing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observers are dropped here so the bus no longer calls into a destroyed activity.
        EventBus.getInstance().unregister(backPressAction);
        EventBus.getInstance().unregister(deleteAction);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(NoteState.CAMERA_OUTPUT_URI_KEY, PicturePickerLauncher.cameraOutputUri);
        outState.putBundle(NoteState.ORIGIN_INTENT_KEY, noteSession.save());
        super.onSaveInstanceState(outState);
    }

    private void initFromIntent(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        // On recreation the saved session bundle replaces the launch extras, so the same note is
        // reopened.
        if (savedInstanceState != null && savedInstanceState.getBundle(NoteState.ORIGIN_INTENT_KEY) != null) {
            bundle = savedInstanceState.getBundle(NoteState.ORIGIN_INTENT_KEY);
        }

        editorLayout = (KEditorLayout) findViewById(R.id.note_edit_editor_layout);
        // A missing type means 1, which writes any given content into a fresh note file first and
        // starts without initial text. Type 2 needs non-empty shared text under "note" and passes
        // it as initial content with a random UUID id. Type 3 restores a saved session, type 6
        // passes optional content as initial text, and any other value closes the screen.
        int type = bundle.getInt("type", 1);
        switch (type) {
            case 1: { // 新建笔记
                String noteId = ImageFiles.generateUniqueName();
                String notePath = ImageFiles.getNoteDir(this, null, noteId).getAbsolutePath();
                if (bundle.containsKey("content")) {
                    String content = bundle.getString("content", null);
                    NoteCore note = NoteCore.createEmpty(ImageFiles.getNotePath(notePath));
                    note.parseText(content);
                    note.save();
                }
                noteSession.set(noteId, notePath, null);
                break;
            }
            case 2: // 新建笔记:分享笔记
                String content = bundle.getString("note");
                if (TextUtils.isEmpty(content)) {
                    finish();
                    return;
                }
                String noteId = UUID.randomUUID().toString();
                String notePath = ImageFiles.getNoteDir(this, null, noteId).getAbsolutePath();
                noteSession.set(noteId, notePath, null, content);
                break;
            case 3:
                //恢复的笔记
                noteSession.restore(bundle);
                break;
            case 6: {// 新建笔记
                noteId = ImageFiles.generateUniqueName();
                notePath = ImageFiles.getNoteDir(this, null, noteId).getAbsolutePath();
                content = bundle.containsKey("content") ? bundle.getString("content", null) : null;
                noteSession.set(noteId, notePath, null, content);
                break;
            }
            default:
                finish();
                return;
        }

        // Without both an id and a directory the editor can't be bound, so the screen closes
        // instead.
        if (TextUtils.isEmpty(noteSession.getNoteId()) || TextUtils.isEmpty(noteSession.getNotePath())) {
            finish();
        } else {
            editorLayout.bindEditor(rootView, noteSession.getNotePath(), noteSession.getInitialContent(),
                    noteSession.getNoteId(), 0, null);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes any panel the editor is showing. It starts saving only when
        // nothing was dismissed.
        if (!editorLayout.dismissViewsIfShowing() && !backPressHandled) {
            backPressHandled = true;
            editorLayout.saveAndExit(finishRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        editorLayout.autoSaveNote();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Permission replies come through this same callback and are consumed first, whatever
        // their status.
        if (handlePermissionResult(requestCode, resultCode, data)){
            return;
        }

        // Code 1 is a gallery pick and code 2 a camera shot. The camera launcher is reset once its
        // URI is resolved, so a stale path is not reused.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String path = FileChooser.getPathFromIntent(this, data);
            editorLayout.insertPicture(path);
            Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_insert_picture", "note_edit_insert_picture", "galley");

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri uri = PicturePickerLauncher.resolveResult(this, data);
            if (uri != null) {
                PicturePickerLauncher.reset();
                String imagePath = FileChooser.getPathFromUri(this, uri);
                editorLayout.insertPicture(imagePath);
                Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_insert_picture", "note_edit_insert_picture", "camera");
            }
        }
    }

    private boolean handlePermissionResult(int requestCode, int resultCode, Intent data) {
        // Returns true for any confirmed permission reply, granted or not. Only status 0 is passed
        // to the editor, and a missing status reads as -1 and is ignored.
        boolean confirmed = PermissionHelper.isPermissionConfirmed(data);
        if (confirmed) {
            String permission = data.getStringExtra("KEY_PERMISSION");
            int result = data.getIntExtra("KEY_PERMISSION_GRANT_STATUS", -1);
            if (result == 0) {
                editorLayout.onPermissionGranted(permission);
            }
            return true;
        }
        return false;
    }

    /**
     * 结束自身，并把编辑的结果或删除通知设置到其导航页面
     */
    private void returnResult(String content) {
        Intent intent = new Intent();
        // A lone newline counts as an empty note.
        if ("\n".equals(content)) {
            content = "";
        }
        intent.putExtra("content", content);
        // 已经预先保存content，删除中间文件
        editorLayout.getNote().delete();

        setResult(RESULT_OK, intent);
        EditNoteActivity.this.finish();
    }

    /* 监听删除笔记事件 */
    private class DeleteDescriptionAction extends EventObserver {

        @Override
        public EventType getEventType() {
            return EventType.EDIT_NOTE_DELETE_DESCRIPTION;
        }

        @Override
        public void onEvent(Object[] sender, Object[] args) {
            // Deleting the description returns an empty string as the result.
            EditNoteActivity.this.returnResult("");
        }
    }

    /* 监听返回按钮点击事件 */
    private class BackPressAction extends EventObserver {

        @Override
        public EventType getEventType() {
            return EventType.EDIT_NOTE_TOP_BACK_PRESS;
        }

        @Override
        public void onEvent(Object[] sender, Object[] args) {
            // Sent through onBackPressed so the top-bar button follows the same dismiss-first and
            // once-only rules.
            EditNoteActivity.this.onBackPressed();
        }
    }
}
