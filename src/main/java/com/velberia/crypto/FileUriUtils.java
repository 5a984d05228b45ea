package com.velberia.crypto;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public final class FileUriUtils {

    private FileUriUtils() {
    }

    /**
     * A URI other apps may open: file:// before Android 7, else a content:// URI of the app's
     * FileProvider (authority "<package>.fileprovider").
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        // The file must lie under a path listed in the provider's configuration, or getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The MIME type of the file name's extension, or defaultType when it has none or it is
     * unknown.
     */
    public static String resolveMimeType(String fileName, String defaultType) {
        if (fileName == null) {
            return defaultType;
        }
        int dot = fileName.lastIndexOf('.');
        // A name ending in '.' has an empty extension and also gets defaultType.
        if (dot < 0 || dot == fileName.length() - 1) {
            return defaultType;
        }
        // Lower-cased because MimeTypeMap matches lower-case extensions, e.g. "PDF" becomes "pdf".
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : defaultType;
    }
}
