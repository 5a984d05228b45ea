/*
 * Copies a picture file into the shared Pictures directory under the given name, replacing any
 * file already there. When the copy fails, it shows a failure toast and returns false. On success,
 * it asks the media scanner to index the new file and shows a toast with the saved path.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import com.velberia.calendar.R;

import java.io.File;
import java.io.IOException;

import cn.norvavio.note.core.util.FileUtils2;

/**
 * Saves a picture into the public Pictures folder, where the gallery finds it.
 */
public class PhotoFileUtil {

    public static boolean savePhoto(Context context, File source, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File target = new File(dir, name);
        try {
            FileUtils2.copy(source, target);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.note_pic_save_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        // With null MIME types and a null callback, the scanner infers the type from the file
        // extension and nothing waits for the scan to finish.
        MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
        Toast.makeText(context, context.getString(R.string.note_pic_saved, target.getAbsolutePath()),
                Toast.LENGTH_SHORT).show();
        return true;
    }
}
