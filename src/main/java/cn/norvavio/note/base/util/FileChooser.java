/*
 * Builds the intents that let the user pick a picture, resolves the picked uri to a file path, and
 * reads or scales picture files. A picked result goes from getPathFromIntent or getPathFromUri
 * into getPath, which returns file: paths directly and asks the content resolver for the image
 * data column otherwise. getImageSize reads only the bounds, while scaleImage decodes the whole
 * picture, resizes it and writes it out as JPEG or PNG.
 */
package cn.norvavio.note.base.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Picks, locates and scales picture files.
 */
public class FileChooser {

    /**
     * Asks for a pick from the shared external images collection of the media store.
     */
    public static Intent createPickIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * A broader pick: any app that can hand back content of an image type may answer.
     */
    public static Intent createAlternatePickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * A null result intent gives null; otherwise its data uri goes through getPath.
     */
    public static String getPathFromIntent(Context context, Intent data) {
        return data == null ? null : getPath(context, data.getData());
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /** The file behind a file: or media content: uri, or null. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: uri already carries the path, so no query is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Asks for the single image data column and takes it from the first row; any exception
            // is printed and ends in null, and the finally block closes the cursor on every path.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Width and height of the picture as a rect at 0,0; empty when it cannot be read. */
    public static Rect getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated for the picture.
        options.inJustDecodeBounds = true;
        PermissionUtil.decodeFile(path, options);
        // Negative sizes, as a failed bounds decode reports, are clamped to 0 so the rect is empty
        // rather than inverted.
        return new Rect(0, 0, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * Writes the picture scaled into the bounds to out. keepFormat writes PNG for a .png source and
     * JPEG otherwise; cropCenter fills the bounds with the picture's centre instead of fitting the
     * whole picture; jpeg forces JPEG. Returns the written file, or null.
     */
    public static File scaleImage(String src, String out, Rect bounds, boolean filter, boolean keepFormat,
                                  boolean cropCenter, boolean jpeg) {
        Bitmap source = PermissionUtil.decodeFile(src, new BitmapFactory.Options());
        // A picture that cannot be decoded, or bounds with no area, give null before anything is
        // written.
        if (source == null || bounds.width() <= 0 || bounds.height() <= 0) {
            return null;
        }
        Bitmap result;
        if (cropCenter) {
            // The crop takes the largest centred region that has the bounds' aspect ratio. For a
            // 1000x800 source and 200x100 bounds, the ratio is 2, cropWidth is min(1000, 1600) =
            // 1000 and cropHeight is min(800, 500) = 500. That region starts at (0, 150) and is
            // then scaled to exactly 200x100.
            float ratio = (float) bounds.width() / bounds.height();
            int cropWidth = Math.min(source.getWidth(), Math.max(1, Math.round(source.getHeight() * ratio)));
            int cropHeight = Math.min(source.getHeight(), Math.max(1, Math.round(cropWidth / ratio)));
            Bitmap centre = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2,
                    (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
            result = Bitmap.createScaledBitmap(centre, bounds.width(), bounds.height(), filter);
        } else {
            // The fit picks the smaller axis ratio and caps it at 1, so a picture is shrunk but
            // never enlarged. For a 400x300 source in 200x200 bounds, the scale is 0.5 and the
            // result is 200x150. The max(1, ...) calls keep a very thin picture from reaching zero
            // pixels.
            float scale = Math.min((float) bounds.width() / source.getWidth(),
                    (float) bounds.height() / source.getHeight());
            scale = Math.min(scale, 1f);
            result = Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * scale)),
                    Math.max(1, (int) (source.getHeight() * scale)), filter);
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // jpeg wins over keepFormat, and the extension check ignores case, so a .PNG source also
        // stays PNG.
        if (!jpeg && keepFormat && src.toLowerCase().endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        }
        File file = new File(out);
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                // Quality 90 applies to JPEG; PNG is lossless and does not use it.
                result.compress(format, 90, os);
            } finally {
                os.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
