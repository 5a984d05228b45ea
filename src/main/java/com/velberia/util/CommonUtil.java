/*
 * Static helpers shared by the app's screens: date labels, intents that hand a link, a calendar
 * event, a file or a crop request to another app, screen sizes and keyboard control, an MD5 hex
 * digest, server picture-size parameters, and the app's picture folder. The intent helpers catch
 * ActivityNotFoundException, so a missing handler ends in a toast, a log line or a false return
 * rather than a crash. getImageDir creates the folder when needed, and createImageUri and
 * saveImageToDir both build on it. Five image-loader option sets are built lazily into static
 * fields and then shared.
 */
package com.velberia.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.utils.ActivityHelper;
import com.velberia.crypto.FileCopier;
import com.velberia.crypto.FileUriUtils;
import com.velberia.device.AppInfo;
import com.velberia.log.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class CommonUtil {

    /** Request code of the crop screen; the caller's onActivityResult handles it. */
    private static final int REQUEST_CROP_IMAGE = 8903;

    /** Index 1 is Sunday, as in Calendar.DAY_OF_WEEK. */
    private static final String[] WEEKDAY_NAMES = {"", "星期日", "星期一", "星期二", "星期三", "星期四",
            "星期五", "星期六"};

    /**
     * Each option set stays null until its getter first runs, and that getter returns the same
     * instance afterwards. The getters are synchronized on CommonUtil.class, so two threads asking
     * at once still build only one.
     */
    private static DisplayImageOptions plainOptions;
    private static DisplayImageOptions rgb565Options;
    private static DisplayImageOptions avatarOptions;
    private static DisplayImageOptions defaultAvatarOptions;
    private static DisplayImageOptions avatarDisplayOptions;

    private CommonUtil() {
    }

    /** 1 = "一月". */
    public static String getMonthName(int month) {
        return CalendarDateUtil.monthName(month);
    }

    /** Calendar.SUNDAY (1) = "星期日". */
    public static String getWeekdayName(int dayOfWeek) {
        // The array is indexed with no range check: Calendar.SATURDAY (7) gives the last name, and
        // a value below 0 or above 7 throws ArrayIndexOutOfBoundsException. The first slot only
        // lets Calendar's 1-based values index directly.
        return WEEKDAY_NAMES[dayOfWeek];
    }

    /**
     * Tells every observer of the app's data that the settings changed, so the screens reload
     * with them.
     */
    public static void sendConfigChangeBroadcast(Context context) {
        // A null observer leaves no observer out, and false asks for no network sync; observers
        // registered for the authority URI get onChange.
        context.getContentResolver().notifyChange(CalendarContract2.authorityUri, null, false);
    }

    /** Ends the pending progress dialog, on the main thread. */
    public static void postMainTask() {
        // Posting to the main handler lets callers on any thread use this. The dialog closes only
        // when the main thread reaches this message, after work already queued there.
        AppUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.dismissDialog();
            }
        });
    }

    /** The account server's login parameters of a third-party sign-in. */
    public static Map<String, Object> buildLoginParams(String type, String accessToken, String unionid) {
        // The keys are the server's field names, and null values are put in as given, which
        // HashMap allows.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("access_token", accessToken);
        params.put("unionid", unionid);
        return params;
    }

    /**
     * Opens a link of another app (weixin://, tel:, mailto: ...) outside; false for http(s)
     * links and links no app opens, which the caller loads itself.
     */
    public static boolean openUri(Activity activity, String url) {
        if (activity == null || url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            // When no installed app takes the scheme, startActivity throws; that case is logged
            // and returned as false, so the caller still handles the link.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtils.warn("CommonUtil", "no app opens " + url);
            return false;
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the system has no such dimension, and the height is then 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies dp by the density, and Math.round rounds half up. So 16dp at
        // density 2.0 is 32px, and 1dp at density 1.5 gives 1.5, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view only supplies the context and the window token; flags 0 put no condition on
            // hiding.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFromActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
    }

    /** Opens the keyboard for the view, or closes it when it is open. */
    public static void toggleKeyboard(Context context, final View view) {
        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || view == null) {
            return;
        }
        // The view only provides the message queue. The toggle runs after work already posted to
        // it and acts on the current input method, not on this view.
        view.post(new Runnable() {
            @Override
            public void run() {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            // A null text throws NullPointerException here. The digest is always 16 bytes, so the
            // result is always 32 hex characters.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The mask turns the signed byte into 0..255. Byte 0xF0 is -16, which toHexString
                // would print as fffffff0, but -16 & 0xFF is 240, printed f0.
                String hex = Integer.toHexString(b & 0xFF);
                // Values below 16 print as one digit (0x0A gives "a"), so a zero is added to keep
                // two characters per byte.
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 must exist on every Java platform, so these catches only turn checked
            // exceptions into unchecked ones.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "appId" meta-data of the manifest. */
    public static String getAppId(Context context) {
        return AppInfo.getInstance(context).getAppId();
    }

    /** Adds the provider's notification_type parameter to the URI. */
    public static Uri appendNotificationType(Uri uri, int type) {
        // appendQueryParameter encodes the value and adds it after any existing parameters. A
        // notification_type already on the URI is not replaced, so the result then carries both.
        return uri.buildUpon().appendQueryParameter("notification_type", String.valueOf(type)).build();
    }

    /** Opens an event of the system calendar in the system calendar app. */
    public static void openCalendarEvent(Activity activity, long eventId, long startMillis, long endMillis) {
        // The begin and end extras tell the calendar app which occurrence's times to show;
        // repeating events share one event id.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId));
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(activity, R.string.activity_not_found);
        }
    }

    /** Opens a local file in the app that handles its type. */
    public static void openFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtils.getFileUri(activity, file),
                FileUriUtils.resolveMimeType(file.getName(), "*/*"));
        // The read grant lets the receiving app open the URI when FileUriUtils returns a content
        // URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(activity, R.string.activity_not_found);
        }
    }

    /**
     * considerExifParams applies the EXIF orientation, so photos taken sideways show upright.
     */
    public static synchronized DisplayImageOptions getPlainOptions() {
        if (plainOptions == null) {
            plainOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }
        return plainOptions;
    }

    public static synchronized DisplayImageOptions getRgb565Options() {
        if (rgb565Options == null) {
            // RGB_565 keeps 2 bytes per pixel with no alpha instead of 4. A 1080×1920 picture then
            // takes about 4.1 MB rather than 8.3 MB.
            rgb565Options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return rgb565Options;
    }

    /** Avatar lists: the default avatar where there is no picture. */
    public static synchronized DisplayImageOptions getAvatarOptions() {
        if (avatarOptions == null) {
            // Unlike the two getters below, this one sets no loading image.
            avatarOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_avatar)
                    .showImageOnFail(R.drawable.default_avatar)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return avatarOptions;
    }

    /** Single avatars: the default avatar also while loading. */
    public static synchronized DisplayImageOptions getDefaultAvatarOptions() {
        if (defaultAvatarOptions == null) {
            defaultAvatarOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_avatar)
                    .showImageForEmptyUri(R.drawable.default_avatar)
                    .showImageOnFail(R.drawable.default_avatar)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return defaultAvatarOptions;
    }

    /** Avatars drawn round. */
    public static synchronized DisplayImageOptions getAvatarDisplayOptions() {
        if (avatarDisplayOptions == null) {
            // CircleBitmapDisplayer rounds the picture when it is set on the view, so the cached
            // bitmap keeps its square shape.
            avatarDisplayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_avatar)
                    .showImageForEmptyUri(R.drawable.default_avatar)
                    .showImageOnFail(R.drawable.default_avatar)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer())
                    .build();
        }
        return avatarDisplayOptions;
    }

    /** The size parameters that ask the server for a picture as large as the screen. */
    public static String getImageScaleParam(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080×1920 display gives "?w=1080&h=1920". The string starts with "?", so it fits only
        // a URL that has no query yet.
        return "?w=" + metrics.widthPixels + "&h=" + metrics.heightPixels;
    }

    /** Asks the server for a thumbnail of the view's size; sizes of 0 or less leave the URI as it is. */
    public static Uri appendThumbnailParam(Uri uri, int width, int height) {
        // A view not yet laid out reports 0, which would ask for a 0-pixel thumbnail.
        if (width <= 0 || height <= 0) {
            return uri;
        }
        // For .../a.jpg with 200 by 100 the result is .../a.jpg?w=200&h=100, with any existing
        // parameters kept ahead of these.
        return uri.buildUpon()
                .appendQueryParameter("w", String.valueOf(width))
                .appendQueryParameter("h", String.valueOf(height))
                .build();
    }

    /** The app's picture folder, ending with "/". */
    public static String getImageDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files/images folder is used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "images");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /** A file:// URI of a new picture in the picture folder. */
    public static Uri createImageUri(Context context) {
        return Uri.fromFile(new File(getImageDir(context), "image_" + System.currentTimeMillis() + ".jpg"));
    }

    /** Copies a picture into the picture folder; its new path, or null when it cannot. */
    public static String saveImageToDir(Context context, String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        File target = new File(getImageDir(context), "capture_" + System.currentTimeMillis() + ".jpg");
        return FileCopier.copyFile(new File(path), target.getAbsolutePath()) ? target.getAbsolutePath() : null;
    }

    /**
     * Opens the system crop screen on source, square, writing to output; the result comes back
     * with REQUEST_CROP_IMAGE to the fragment when one is given, else to the activity.
     */
    public static void cropImage(Uri source, Uri output, Activity activity, Fragment fragment) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        // With return-data false, the crop app writes the picture to output instead of putting the
        // bitmap in the result Intent.
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // These grants let the crop app read source and write output when they are content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // A given fragment receives the result in its own onActivityResult. activity is still
            // used for the toast below, so it must not be null.
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_CROP_IMAGE);
            } else {
                activity.startActivityForResult(intent, REQUEST_CROP_IMAGE);
            }
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(activity, R.string.activity_not_found);
        }
    }
}
