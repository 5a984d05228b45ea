package com.velberia.calendar.widget.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.AttributeSet;

import com.velberia.calendar.R;
import com.velberia.util.AppUtils;

/**
 * The zoomable picture view, which can also save a picture to the gallery.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the picture into the gallery and tells the user where it went. */
    public static void savePicture(Context context, Bitmap bitmap) {
        // A null bitmap skips the insert and reports a failure, as does a failed insert, which
        // returns null; the title gets the current millis so each save has its own.
        String uri = bitmap == null ? null : MediaStore.Images.Media.insertImage(context.getContentResolver(),
                bitmap, "picture_" + System.currentTimeMillis(), null);
        if (uri == null) {
            AppUtils.showToast(context, R.string.note_pic_save_failed);
        } else {
            // The toast shows the URI the gallery gave the picture.
            AppUtils.showToast(context, context.getString(R.string.note_pic_saved, uri));
        }
    }
}
