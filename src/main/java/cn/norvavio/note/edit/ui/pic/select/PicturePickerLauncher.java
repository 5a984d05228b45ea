package cn.norvavio.note.edit.ui.pic.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velberia.crypto.FileUriUtils;

import java.io.File;

/**
 * Starts the camera (request 2) with a file of the app as its output, and finds the picture it
 * took.
 */
public class PicturePickerLauncher {
    /** The file the camera writes, as a file: uri; kept across the activity being recreated. */
    public static String cameraOutputUri = "";

    public static void launchCamera(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Falls back to internal storage when the app's external pictures folder is not available.
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        // A millisecond stamp gives each shot its own file.
        File output = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        // Kept as a file: uri of the path, while the camera itself gets the uri from FileUriUtils.
        cameraOutputUri = Uri.fromFile(output).toString();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriUtils.getFileUri(activity, output));
        // Lets the camera app write to the output uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 2);
    }

    /** The picture's uri: the one the camera returned, else the output it was given. */
    public static Uri resolveResult(Context context, Intent data) {
        // A camera given EXTRA_OUTPUT may return no data; then the stored output stands in. An
        // empty stored value gives null.
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        return TextUtils.isEmpty(cameraOutputUri) ? null : Uri.parse(cameraOutputUri);
    }

    public static void reset() {
        cameraOutputUri = "";
    }
}
