/*
 * Holds the file manager's static helpers for MIME types, file-type icons, size labels and toasts.
 * A file name is turned into a lower-case MIME type by inferMimeType, which works from the
 * extension found by getFilenameExtension. getLocalFormat maps that type to a FILE_ICON index, and
 * getAttachmentFormatIcon looks that index up in ATTACHMENT_FORMART_ICON_RES to get a drawable.
 * convertToHumanReadableSize picks a byte, kilobyte or megabyte string resource. The showToast
 * overloads share one static toast and create every toast on the main thread through a lazily
 * built handler.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.velberia.calendar.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class FileManagerUtils {
    /**
     * KILO is 1024 and MEGA is 1024 * 1024 = 1048576; convertToHumanReadableSize uses them both as
     * unit thresholds and as divisors.
     */
    private static final int KILO = 1024;
    private static final int MEGA = KILO * KILO;

    /** MIME type for unknown file. */
    public static final String MIME_DEFAULT = "";

    /** MIME type for filesystem folder. */
    public static final String MIME_FOLDER = "application/folder";

    public static final String MIME_FOLDER_FAV = "application/fav";

    /** MIME type for music files */
    public static final String MIME_MP3 = "audio/mpeg";
    public static final String MIME_WAV = "audio/x-wav";
    public static final String MIME_WMA = "audio/x-ms-wma";

    /** MIME type for images */
    public static final String MIME_GIF = "image/gif";
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_PNG = "image/png";
    public static final String MIME_TIFF = "image/tiff";
    public static final String MIME_EML = "application/eml";
    public static final String MIME_BMP = "image/x-ms-bmp";

    /** MIME type for PDF files. */
    public static final String MIME_PDF = "application/pdf";
    public static final String MIME_RFC822 = "message/rfc822";
    public static final String MIME_RFC822_HEADERS = "text/rfc822-headers";
    public static final String MIME_MESSAGE_DELIVERY = "message/delivery";

    /** MIME type for text files. */
    public static final String MIME_TXT = "text/plain";

    /** MIME type for video files. */
    public static final String MIME_VIDEO = "application/video";

    /** MIME type for other doc format. */
    public static final String MIME_DOC = "application/msword";
    public static final String MIME_PPT = "application/vnd.ms-powerpoint";
    public static final String MIME_XLS = "application/vnd.ms-excel";
    public static final String MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    
    public static final String MIME_MID = "audio/midi";
    /**
     * MIME_PPS has the same value as MIME_PPT, so getLocalFormat can only tell the two apart by
     * the file name's suffix.
     */
    public static final String MIME_PPS = "application/vnd.ms-powerpoint";
    public static final String MIME_PICTURE = "application/pic";
    public static final String MIME_HTML = "text/html";
    public static final String MIME_VCF = "text/x-vcard";
    public static final String MIME_WPS = "application/wps";
    public static final String MIME_XML = "text/xml";
    public static final String MIME_THEME = "application/theme";
    public static final String MIME_DPT = "application/dpt";
    public static final String MIME_DPS = "application/dps";
    public static final String MIME_WPT = "application/wpt";
    public static final String MIME_ET = "application/et";
    public static final String MIME_ETT = "application/ett";

    /** MIME type for packed file on windows */
    public static final String MIME_ZIP = "application/zip";
    public static final String MIME_ZIP2 = "application/x-zip-compressed";

    public static final String MIME_RAR = "application/rar";
    public static final String MIME_APK = "application/vnd.android.package-archive";

    /** MIME type prefix for audio files */
    public static final String MIME_AUDIO_PREFIX = "audio";

    /** MIME type for audio files */
    public static final String MIME_AUDIO = "application/audio";

    /** MIME type for amr files */
    public static final String MIME_AMR = "audio/amr";

    /** MIME type prefix for image files */
    public static final String MIME_IMAGE_PREFIX = "image";

    /** MIME type prefix for video files */
    public static final String MIME_VIDEO_PREFIX = "video";

    /**
     * Each FILE_ICON value is a position in ATTACHMENT_FORMART_ICON_RES, so the numbering must
     * follow the array's order exactly.
     */
    public static final int FILE_ICON_AMR = 0;

    public static final int FILE_ICON_APK = 1;

    public static final int FILE_ICON_AUDIO = 2;

    public static final int FILE_ICON_DEFAULT = 3;

    public static final int FILE_ICON_DOC = 4;

    public static final int FILE_ICON_DPS = 5;

    public static final int FILE_ICON_DPT = 6;

    public static final int FILE_ICON_ET = 7;

    public static final int FILE_ICON_ETT = 8;

    public static final int FILE_ICON_FOLDER_FAV = 9;

    public static final int FILE_ICON_FOLDER = 10;

    public static final int FILE_ICON_MID = 11;

    public static final int FILE_ICON_MP3 = 12;

    public static final int FILE_ICON_PDF = 13;

    public static final int FILE_ICON_PICTURE = 14;

    public static final int FILE_ICON_PPS = 15;

    public static final int FILE_ICON_PPT = 16;

    public static final int FILE_ICON_RAR = 17;

    public static final int FILE_ICON_THEME = 18;

    public static final int FILE_ICON_TXT = 19;

    public static final int FILE_ICON_VCF = 20;

    public static final int FILE_ICON_VIDEO = 21;

    public static final int FILE_ICON_WAV = 22;

    public static final int FILE_ICON_WMA = 23;

    public static final int FILE_ICON_WPS = 24;

    public static final int FILE_ICON_WPT = 25;

    public static final int FILE_ICON_XML = 26;

    public static final int FILE_ICON_HTML = 27;

    public static final int FILE_ICON_ZIP = 28;

    public static final int FILE_ICON_XLS = 29;
    
    public static final int FILE_ICON_XLSX = 30;
    
    public static final int FILE_ICON_DOCX = 31;
    
    public static final int FILE_ICON_EML = 32;
    /**
     * getLocalFormat never returns this value; message/rfc822 maps to FILE_ICON_EML instead.
     */
    public static final int FILE_ICON_RFC822 = 33;

    /**
     * Holds one drawable per index from 0 (amr) to 32 (eml), in the same order as the FILE_ICON
     * constants; adding an entry in the middle shifts every later icon.
     */
    public static final int[] ATTACHMENT_FORMART_ICON_RES = {
        R.drawable.file_icon_amr,
                R.drawable.file_icon_apk, R.drawable.file_icon_audio,
                R.drawable.file_icon_default, R.drawable.file_icon_doc,
                R.drawable.file_icon_dps, R.drawable.file_icon_dpt,
                R.drawable.file_icon_et, R.drawable.file_icon_ett,
                R.drawable.file_icon_folder_fav, R.drawable.file_icon_folder,
                R.drawable.file_icon_mid, R.drawable.file_icon_mp3,
                R.drawable.file_icon_pdf, R.drawable.file_icon_picture,
                R.drawable.file_icon_pps, R.drawable.file_icon_ppt,
                R.drawable.file_icon_rar, R.drawable.file_icon_theme,
                R.drawable.file_icon_txt, R.drawable.file_icon_vcf,
                R.drawable.file_icon_video, R.drawable.file_icon_wav,
                R.drawable.file_icon_wma, R.drawable.file_icon_wps,
                R.drawable.file_icon_wpt, R.drawable.file_icon_xml,
                R.drawable.file_icon_html, R.drawable.file_icon_zip,
                R.drawable.file_icon_xls, R.drawable.file_icon_xlsx,
                R.drawable.file_icon_docx, R.drawable.file_icon_eml
    };

    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String ENCODING_GBK = "GBK";

    /**
     * Keeps the last toast made by showToast so the next call can cancel it; it is assigned only
     * inside the runnable posted to the main thread.
     */
    private static Toast mToast;
    private static Handler sMainThreadHandler = null;
    public static String SERVICE_SYNCMAIL = "com.velberia.email.service.sysnmail";

    /**
     * Returns the lower-cased text after the last dot, or null when there is none;
     * "Archive.TAR.GZ" gives "gz", while "", null, ".profile" and "notes." all give null.
     */
    public static String getFilenameExtension(String filename) {
        String extension = null;
        if (!TextUtils.isEmpty(filename)) {
            int dotPos = filename.lastIndexOf('.');
            // A dot at index 0 makes a hidden-file name with no extension, and a dot in the last
            // position leaves an empty extension, so both cases are rejected.
            if (0 < dotPos && dotPos < filename.length() - 1) {
                extension = filename.substring(dotPos + 1).toLowerCase(Locale.getDefault());
            }
        }
        return extension;
    }

    /**
     * Passes null as the claimed type, so inferMimeType takes the type from the extension alone,
     * for example "a.pdf" becomes application/pdf when MimeTypeMap knows pdf.
     */
    public static int getAttachmentFormatIcon(String name) {
        String mime_type = inferMimeType(name, null);
        return getAttachmentFormatIcon(mime_type, name);
    }

    public static int getAttachmentFormatIcon(String mime_type, String name) {
        // The index comes from getLocalFormat, which only returns FILE_ICON values present in the
        // array.
        return ATTACHMENT_FORMART_ICON_RES[getLocalFormat(mime_type, name)];
    }

    /**
     * Compares the type against the MIME constants by exact, case-sensitive equality and returns
     * the first match. inferMimeType's output is lower-case, like these constants. A null type
     * matches nothing and falls through to FILE_ICON_DEFAULT.
     */
    private static int getLocalFormat(String mime_type, String name) {
        int ret = FILE_ICON_DEFAULT;
        if (MIME_AMR.equals(mime_type)) {
            ret = FILE_ICON_AMR;
        } else if (MIME_APK.equals(mime_type)) {
            ret = FILE_ICON_APK;
        } else if (MIME_AUDIO.equals(mime_type)) {
            ret = FILE_ICON_AUDIO;
        } else if (MIME_DEFAULT.equals(mime_type)) {
            ret = FILE_ICON_DEFAULT;
        } else if (MIME_DOC.equals(mime_type)) {
            ret = FILE_ICON_DOC;
        } else if(MIME_DOCX.equals(mime_type)){
            ret = FILE_ICON_DOCX;
        } else if (MIME_DPS.equals(mime_type)) {
            ret = FILE_ICON_DPS;
        } else if (MIME_DPT.equals(mime_type)) {
            ret = FILE_ICON_DPT;
        } else if (MIME_ET.equals(mime_type)) {
            ret = FILE_ICON_ET;
        } else if (MIME_ETT.equals(mime_type)) {
            ret = FILE_ICON_ETT;
        } else if (MIME_FOLDER_FAV.equals(mime_type)) {
            ret = FILE_ICON_FOLDER_FAV;
        } else if (MIME_FOLDER.equals(mime_type)) {
            ret = FILE_ICON_FOLDER;
        } else if (MIME_MID.equals(mime_type)) {
            ret = FILE_ICON_MID;
        } else if (MIME_MP3.equals(mime_type)) {
            ret = FILE_ICON_MP3;
        } else if (MIME_PDF.equals(mime_type)) {
            ret = FILE_ICON_PDF;
        } else if (MIME_PICTURE.equals(mime_type)) {
            ret = FILE_ICON_PICTURE;
        } else if (MIME_JPEG.equals(mime_type)) {
            ret = FILE_ICON_PICTURE;
        } else if (MIME_BMP.equals(mime_type)) {
            ret = FILE_ICON_PICTURE;
        } else if (MIME_GIF.equals(mime_type)) {
            ret = FILE_ICON_PICTURE;
        } else if (MIME_PNG.equals(mime_type)) {
            ret = FILE_ICON_PICTURE;
        } else if (MIME_XML.equals(mime_type)) {
            ret = FILE_ICON_XML;
        } else if (MIME_XLSX.equals(mime_type)){
            ret = FILE_ICON_XLSX;
        }else if (MIME_HTML.equals(mime_type)) {
            ret = FILE_ICON_HTML;
        } else if (MIME_ZIP.equals(mime_type)) {
            ret = FILE_ICON_ZIP;
        } else if (MIME_ZIP2.equals(mime_type)) {
            ret = FILE_ICON_ZIP;
        } else if (MIME_XLS.equals(mime_type)) {
            ret = FILE_ICON_XLS;
        } else if (MIME_PPS.equals(mime_type) && name.endsWith(".pps")) {
            ret = FILE_ICON_PPS;
        } else if (MIME_PPT.equals(mime_type) && name.endsWith(".ppt")) {
            ret = FILE_ICON_PPT;
        } else if (MIME_PPT.equals(mime_type) && name.endsWith(".pot")) {
            ret = FILE_ICON_PPT;
        } else if (MIME_RAR.equals(mime_type)) {
            ret = FILE_ICON_RAR;
        } else if (MIME_THEME.equals(mime_type)) {
            ret = FILE_ICON_THEME;
        } else if (MIME_TXT.equals(mime_type)) {
            ret = FILE_ICON_TXT;
        } else if (MIME_VCF.equals(mime_type)) {
            ret = FILE_ICON_VCF;
        } else if (MIME_VIDEO.equals(mime_type)) {
            ret = FILE_ICON_VIDEO;
        } else if (MIME_WAV.equals(mime_type)) {
            ret = FILE_ICON_WAV;
        } else if (MIME_WMA.equals(mime_type)) {
            ret = FILE_ICON_WMA;
        } else if (MIME_WPS.equals(mime_type)) {
            ret = FILE_ICON_WPS;
        } else if (MIME_WPT.equals(mime_type)) {
            ret = FILE_ICON_WPT;
        } else if(MIME_EML.equals(mime_type)) {
            ret = FILE_ICON_EML;
        } else if(MIME_RFC822.equals(mime_type)) {
            ret = FILE_ICON_EML;
        } 

        // Types with no branch, such as image/tiff or audio/amr's siblings, keep the
        // FILE_ICON_DEFAULT set at the top.
        return ret;
    }

    /**
     * Infers mime type from file name and mime type. Files with the "eml"
     * extension are always treated as message/rfc822.
     * Text/plain and application/octet-stream is special to us, we look for
     * better type if we have extension.
     *
     * @param fileName the name of the file
     * @param mimeType the claimed mime type
     * @return inferred mime type from file name and mime type
     */
    public static String inferMimeType(String fileName, String mimeType) {
        String resultType = null;
        // The extension is already lower-cased, so "MAIL.EML" also takes the rfc822 branch below.
        String fileExtension = getFilenameExtension(fileName);
        boolean typeFromNameIsTextPlain = MIME_TXT.equalsIgnoreCase(mimeType);

        if("eml".equals(fileExtension)){
            resultType = MIME_RFC822;
        }else {
            // Only a generic claim (text/plain, octet-stream, empty or null) is refined from the
            // extension; any other claimed type is kept as given.
            if (typeFromNameIsTextPlain
                    || "application/octet-stream".equalsIgnoreCase(mimeType)
                    || TextUtils.isEmpty(mimeType)) {
                if (!TextUtils.isEmpty(fileExtension)) {
                    String typeFromExtension = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(fileExtension);
                    if (!TextUtils.isEmpty(typeFromExtension)) {
                        resultType = typeFromExtension;
                    } else if (typeFromNameIsTextPlain) {
                        resultType = mimeType;
                    } else {
                        // Example: "data.xyz" with no claimed type and no MimeTypeMap entry for
                        // xyz becomes "application/xyz".
                        resultType = "application/" + fileExtension;
                    }
                } else {
                    resultType = mimeType;
                }
            } else {
                resultType = mimeType;
            }
        }

        // Ensures a non-empty result: with no name and no claimed type the result is
        // application/octet-stream.
        if (TextUtils.isEmpty(resultType)) {
            if (typeFromNameIsTextPlain) {
                resultType = MIME_TXT;
            } else {
                resultType = "application/octet-stream";
            }
        }
        // Lower-casing lets the result match the lower-case constants in getLocalFormat.
        return resultType.toLowerCase(Locale.getDefault());
    }

    public static String convertToHumanReadableSize(Context context, long input) {
        String retValue;

        // Two decimals with half-up rounding is the megabyte format; the kilobyte branch swaps in
        // a whole-number format.
        DecimalFormat df = new DecimalFormat("#.00");
        df.setRoundingMode(RoundingMode.HALF_UP);

        // If the size is less than 1KB then show the size in B.
        if (input < KILO) {
            // Negative sizes are also less than KILO and land here.
            retValue = context.getString(R.string.bytes, input);
        } else {
            // If the size is less than 1MB then show the size in KB. If the
            // size is greater than 1MB, then show the size in MB.
            if (input < MEGA) {
                // Example: 1536 bytes is 1.5 KB, and "#" with HALF_UP rounds it to "2".
                df = new DecimalFormat("#");
                df.setRoundingMode(RoundingMode.HALF_UP);
                retValue = context.getString(R.string.kilobytes, df.format(input / (double) KILO));
            } else {
                // Example: 1572864 bytes is exactly 1.5 MB, formatted as "1.50".
                retValue = context.getString(R.string.megabytes, df.format(input / (double) MEGA));
            }
        }
        return retValue;
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getResources().getString(resId));
    }

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getResources().getString(resId), duration);
    }

    public static void showToast(final Context context, final String text) {
        // With no duration given, the text overloads use Toast.LENGTH_LONG.
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(final Context context, final String text, final int duration) {
        // Cancels the previous toast on the calling thread, so a new message replaces the old one
        // at once instead of waiting behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        // Posting makes showToast callable from any thread, because the toast is built and shown
        // on the main looper.
        FileManagerUtils.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                mToast = Toast.makeText(context, text, duration);
                mToast.show();
            }
        });
    }

    public static Handler getMainThreadHandler() {
        // Created on first use and then reused; it is bound to the main looper whatever thread
        // makes the call.
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return sMainThreadHandler;
    }
}
