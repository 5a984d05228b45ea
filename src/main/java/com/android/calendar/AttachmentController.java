package com.android.calendar;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.EditText;

import com.android.calendar.attachment.Attachment2;
import com.android.calendar.event.EventEditController;
import com.velberia.calendar.R;
import com.velberia.crypto.FileUriUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The attachments of the event being edited: checklist notes typed in a dialog, and pictures
 * (12), files (13) or a photo (14) picked on other screens and added as files to upload. There is
 * one while an editor is open.
 */
public class AttachmentController {
    /**
     * Holds the most recently constructed controller; a new editor replaces the previous one here.
     */
    private static AttachmentController instance;

    private final Fragment host;
    private final EventEditController editor;
    private File photoFile;

    public AttachmentController(Fragment host, EventEditController editor) {
        this.host = host;
        this.editor = editor;
        instance = this;
    }

    /** The open editor's controller, or null when no editor is open. */
    public static AttachmentController getInstance() {
        return instance;
    }

    public void release() {
        // Clears the slot only if it still holds this controller, so releasing an older one keeps
        // a newer editor's controller.
        if (instance == this) {
            instance = null;
        }
    }

    /** Asks for the text of a new checklist note and adds it to the event. */
    public void addAttachment(final Attachment2 note, int color) {
        note.setType(0);
        editNote(note, new Runnable() {
            @Override
            public void run() {
                editor.addAttachment(note);
            }
        });
    }

    /** Lets the user change the text of a checklist note of the event. */
    public void updateAttachment(final Attachment2 note, int color) {
        editNote(note, new Runnable() {
            @Override
            public void run() {
                editor.updateAttachment(note);
            }
        });
    }

    private void editNote(final Attachment2 note, final Runnable done) {
        final EditText input = new EditText(host.getActivity());
        input.setText(note.getTitle());
        new AlertDialog.Builder(host.getActivity())
                .setTitle(R.string.attachment_note)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        // Blank or whitespace-only text leaves the note unchanged and skips the
                        // callback, so nothing is added or updated.
                        if (!TextUtils.isEmpty(text)) {
                            note.setTitle(text);
                            done.run();
                        }
                    }
                })
                .show();
    }

    /** 12 picks pictures, 13 files, 14 takes a photo; the result comes back under the same code. */
    public void startAction(int action) {
        Intent intent;
        if (action == 14) {
            File dir = new File(host.getActivity().getExternalFilesDir(null), "attachments");
            dir.mkdirs();
            // The camera writes to this file instead of returning data, so the field is how
            // onActivityResult finds the picture. The millisecond timestamp keeps earlier photos
            // from being overwritten.
            photoFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        } else {
            // the app's file manager: 5 lists the gallery's folders, then their pictures; 1 the files
            intent = new Intent();
            intent.setClassName(host.getActivity(), "com.velberia.calendar.filemanager.FileManager");
            intent.putExtra("loaderId", action == 12 ? 5 : 1);
        }
        host.startActivityForResult(intent, action);
    }

    /** Adds the picked files (or the photo taken) to the event as files to upload. */
    public void onActivityResult(int requestCode, Intent data) {
        ArrayList<String> paths = new ArrayList<String>();
        // For a photo the result intent is ignored; the file is added only if the camera actually
        // wrote it.
        if (requestCode == 14) {
            if (photoFile != null && photoFile.exists()) {
                paths.add(photoFile.getAbsolutePath());
            }
        } else if (data != null) {
            ArrayList<String> selected = data.getStringArrayListExtra("selectedFiles");
            if (selected != null) {
                paths.addAll(selected);
            }
        }
        // Each path becomes its own attachment. File.length() gives 0 for a path that does not
        // exist.
        for (String path : paths) {
            File file = new File(path);
            Attachment2 attachment = new Attachment2();
            attachment.setType(1);
            attachment.setStatus(2);
            attachment.setTitle(file.getName());
            attachment.setFilePath(path);
            attachment.setMimeType(FileUriUtils.resolveMimeType(file.getName(), null));
            attachment.setTotalSize(file.length());
            editor.addAttachment(attachment);
        }
    }
}
