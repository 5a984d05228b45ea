/*
 * Static helpers for a file browser. They extract an extension, resolve a MIME type from a file
 * name and an optional supplied type, map that type to a drawable in fileIcons, format byte counts
 * through string resources, and show toasts. getFileIconIndex chains resolveMimeType into
 * getIconIndexByMime, whose positions must stay aligned with the order of fileIcons. Toasts share
 * one static Handler on the main looper and one static currentToast, so each new toast replaces
 * the previous one.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class FileUtils2 {

    private static Handler mainHandler;
    /**
     * The last toast shown, cancelled before the next one is posted. It is assigned only inside
     * the posted Runnable, on the main thread.
     */
    private static Toast currentToast;
    
    /**
     * Order matters: getIconIndexByMime returns positions in this array. For example 3 is the
     * default icon, 10 the folder, 14 pictures and 32 the eml icon, so inserting or reordering
     * entries shifts every mapping.
     */
    public static final int[] fileIcons = { R.drawable.file_icon_amr,
        R.drawable.file_icon_apk, R.drawable.file_icon_audio, R.drawable.file_icon_default,
        R.drawable.file_icon_doc, R.drawable.file_icon_dps, R.drawable.file_icon_dpt,
        R.drawable.file_icon_et, R.drawable.file_icon_ett, R.drawable.file_icon_folder_fav,
        R.drawable.file_icon_folder, R.drawable.file_icon_mid, R.drawable.file_icon_mp3,
        R.drawable.file_icon_pdf, R.drawable.file_icon_picture, R.drawable.file_icon_pps,
        R.drawable.file_icon_ppt, R.drawable.file_icon_rar, R.drawable.file_icon_theme,
        R.drawable.file_icon_txt, R.drawable.file_icon_vcf, R.drawable.file_icon_video,
        R.drawable.file_icon_wav, R.drawable.file_icon_wma, R.drawable.file_icon_wps,
        R.drawable.file_icon_wpt, R.drawable.file_icon_xml, R.drawable.file_icon_html,
        R.drawable.file_icon_zip, R.drawable.file_icon_xls, R.drawable.file_icon_xlsx, 
        R.drawable.file_icon_docx,R.drawable.file_icon_eml
        };

    public static String emailServicePackage = "com.velberia.email.service.sysnmail";
    
    /**
     * Returns the lower-cased text after the last dot. It returns null when the name is empty, has
     * no dot, has its last dot as the first character, or ends with a dot. Examples: "Photo.JPG"
     * gives "jpg", "a.tar.gz" gives "gz", while ".nomedia" and "draft." give null.
     */
    public static String getFileExtension(String fileName) {
        String result = null;
        if (!TextUtils.isEmpty(fileName)) {
            int lastDotIdx = fileName.lastIndexOf('.');
            if (lastDotIdx > 0 && lastDotIdx < fileName.length() - 1) {
                result = fileName.substring(lastDotIdx + 1)
                        .toLowerCase(Locale.getDefault());
            }
        }
        return result;
    }

    /**
     * Resolves the type from the name alone, with no supplied type. Returns the drawable resource
     * id taken from fileIcons, not the array position.
     */
    public static int getFileIconIndex(String fileName) {
        String mimeType = resolveMimeType(fileName, null);
        return getIconIndex(mimeType, fileName);
    }

    public static int getIconIndex(String mimeType, String fileName) {
        int index = getIconIndexByMime(mimeType, fileName);
        return fileIcons[index];
    }

    /**
     * Compares against exact lower-case strings, and anything unmatched, including the empty
     * string, keeps the default position 3. The literals 00 to 07 are octal but equal their
     * decimal values. Several types share a slot: the listed image types use 14 and both zip types
     * use 28. PowerPoint also depends on a case-sensitive name suffix: "deck.pps" gives 15 and
     * "deck.ppt" or "deck.pot" gives 16, while "DECK.PPT" or "deck.pptx" stays at 3.
     */
    private static int getIconIndexByMime(String mimeType, String fileName) {
        int idx = 03;
        if ("audio/amr".equals(mimeType))
            idx = 00;
        else if ("application/vnd.android.package-archive".equals(mimeType))
            idx = 01;
        else if ("application/audio".equals(mimeType))
            idx = 02;
        else if (!"".equals(mimeType)) {
            if ("application/msword".equals(mimeType))
                idx = 04;
            else if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType))
                idx = 31;
            else if ("application/dps".equals(mimeType))
                idx = 05;
            else if ("application/dpt".equals(mimeType))
                idx = 06;
            else if ("application/et".equals(mimeType))
                idx = 07;
            else if ("application/ett".equals(mimeType))
                idx = 8;
            else if ("application/fav".equals(mimeType))
                idx = 9;
            else if ("application/folder".equals(mimeType))
                idx = 10;
            else if ("audio/midi".equals(mimeType))
                idx = 11;
            else if ("audio/mpeg".equals(mimeType))
                idx = 12;
            else if ("application/pdf".equals(mimeType))
                idx = 13;
            else if ("application/pic".equals(mimeType))
                idx = 14;
            else if ("image/jpeg".equals(mimeType))
                idx = 14;
            else if ("image/x-ms-bmp".equals(mimeType))
                idx = 14;
            else if ("image/gif".equals(mimeType))
                idx = 14;
            else if ("image/png".equals(mimeType))
                idx = 14;
            else if ("text/xml".equals(mimeType))
                idx = 26;
            else if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType))
                idx = 30;
            else if ("text/html".equals(mimeType))
                idx = 27;
            else if ("application/zip".equals(mimeType))
                idx = 28;
            else if ("application/x-zip-compressed".equals(mimeType))
                idx = 28;
            else if ("application/vnd.ms-excel".equals(mimeType))
                idx = 29;
            else if ("application/vnd.ms-powerpoint".equals(mimeType) && fileName.endsWith(".pps"))
                idx = 15;
            else if ("application/vnd.ms-powerpoint".equals(mimeType) && fileName.endsWith(".ppt"))
                idx = 16;
            else if ("application/vnd.ms-powerpoint".equals(mimeType) && fileName.endsWith(".pot"))
                idx = 16;
            else if ("application/rar".equals(mimeType))
                idx = 17;
            else if ("application/theme".equals(mimeType))
                idx = 18;
            else if ("text/plain".equals(mimeType))
                idx = 19;
            else if ("text/x-vcard".equals(mimeType))
                idx = 20;
            else if ("application/video".equals(mimeType))
                idx = 21;
            else if ("audio/x-wav".equals(mimeType))
                idx = 22;
            else if ("audio/x-ms-wma".equals(mimeType))
                idx = 23;
            else if ("application/wps".equals(mimeType))
                idx = 24;
            else if ("application/wpt".equals(mimeType))
                idx = 25;
            else if ("application/eml".equals(mimeType))
                idx = 32;
            else if ("message/rfc822".equals(mimeType))
                idx = 32;
        }
        return idx;
    }

    /**
     * An "eml" extension always wins with message/rfc822. Otherwise, a supplied type that is
     * empty, text/plain or application/octet-stream is replaced using the extension through
     * MimeTypeMap. An extension MimeTypeMap does not know becomes "application/<ext>", except that
     * a supplied text/plain is kept. Any other supplied type passes through. The result is never
     * empty and is lower-cased. An empty outcome falls back to text/plain if text/plain was
     * supplied, otherwise to application/octet-stream. Example: ("README", null) has no extension,
     * so it ends as application/octet-stream.
     */
    public static String resolveMimeType(String fileName, String dMimetype) {
        String fileExt = getFileExtension(fileName);
        boolean isPlainText = "text/plain".equalsIgnoreCase(dMimetype);
        String mimeType = dMimetype;
        if ("eml".equals(fileExt)) {
            mimeType = "message/rfc822";
        } else {
            boolean noIdea = isPlainText || "application/octet-stream".equalsIgnoreCase(dMimetype);
            if (noIdea || TextUtils.isEmpty(mimeType)) {
                if (!TextUtils.isEmpty(fileExt)) {
                    String extMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                    if (TextUtils.isEmpty(extMimeType)) {
                        if (!isPlainText) {
                            mimeType = "application/" + fileExt;
                        }
                    } else {
                        mimeType = extMimeType;
                    }
                } else {
                    mimeType = null;
                }
            }
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = isPlainText ? "text/plain" : "application/octet-stream";
        }
        return mimeType.toLowerCase(Locale.getDefault());
    }
    
    
    /**
     * Thresholds are 1024-based. Below 1024 the raw count goes to R.string.bytes; below 1024*1024
     * kilobytes are rounded half-up to a whole number; larger sizes show megabytes with two
     * decimals. Examples: 1536 bytes is 1.5 KB and prints "2"; 5,000,000 bytes is about 4.768 MB
     * and prints "4.77".
     */
    public static String formatFileSize(Context context, long size) {
        String result;

        // This two-decimal format is used only by the megabyte branch; the kilobyte branch builds
        // its own whole-number format.
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        if (size < 1024) {
            result = context.getString(R.string.bytes, size);
        } else if (size < 1024 * 1024) {
            double sizeKb = (double) size / 1024;
            decimalFormat = new DecimalFormat("#");
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            String sKbSize = decimalFormat.format(sizeKb);
            result = context.getString(R.string.kilobytes, sKbSize);
        } else {
            double SizeMb = (double) size / (1024 * 1024);
            result = context.getString(R.string.megabytes,
                    decimalFormat.format(SizeMb));
        }

        return result;
    }

    public static void showToastResource(Context context, int resId) {
        showToast(context, context.getResources().getString(resId));
    }

    public static void showToastResourceWithDuration(Context context, int resId, int duration) {
        showToastWithDuration(context, context.getResources().getString(resId), duration);
    }

    /**
     * Duration 1 is Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String content) {
        showToastWithDuration(context, content, 1);
    }

    /**
     * Cancels the previous toast at once on the calling thread, then posts creation and display to
     * the main looper, so this can be called from any thread. currentToast changes only when the
     * posted Runnable runs.
     */
    public static void showToastWithDuration(final Context context, final String message, final int duration) {
        if (currentToast != null) {
            currentToast.cancel();
        }
        getMainHandler().post(new Runnable() {
            
            @Override
            public void run() {
                currentToast = Toast.makeText(context, message, duration);
                currentToast.show();
            }
        });
        
    }

    /**
     * Creates the Handler on the first call and returns that same instance afterwards.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }
}
