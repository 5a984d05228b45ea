package com.velberia.calendar.utils;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.CalendarLocation;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetAsyncHandler;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.SyncService;
import com.android.calendar.utils.CalendarUtilities;
import com.velberia.log.LogUtils;

import java.io.IOException;
import java.util.Map;

/**
 * The older screens' helpers; what they share with com.velberia.util.CommonUtil is taken from
 * there.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    public static float dip2px(Context context, float dp) {
        // The result is a float and is not rounded. E.g. 10 dp at density 2.0 gives 20.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static DisplayImageOptions getAvatarDisplayOptions() {
        return com.velberia.util.CommonUtil.getAvatarDisplayOptions();
    }

    public static void hideKeyboard(View view) {
        com.velberia.util.CommonUtil.hideKeyboard(view);
    }

    public static void hideKeyboard(android.app.Activity activity) {
        com.velberia.util.CommonUtil.hideKeyboardFromActivity(activity);
    }

    /** True when the app may read and write the system calendar. */
    public static boolean checkCalendarPermission(Context context) {
        return com.android.calendar.CalendarUtils.hasSysCalendarPermission(context);
    }

    /** True when location services are on (network or GPS provider enabled). */
    public static boolean isLocationEnabled(Context context) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as off.
        return lm != null && (lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
    }

    /** The text of an event in the lists; an event without text shows as untitled. */
    public static String formatEventContent(Context context, String content, long time) {
        // Null and empty content both show as untitled.
        return android.text.TextUtils.isEmpty(content)
                ? context.getString(com.velberia.calendar.R.string.no_title_label) : content;
    }

    /** Fills the view's background with color, in the GradientDrawable shape given (1 = oval). */
    public static void changeImageViewBackground(android.widget.ImageView view, int color, int shape) {
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
        // shape is a GradientDrawable constant: 0 rectangle, 1 oval, 2 line, 3 ring.
        background.setShape(shape);
        background.setColor(color);
        view.setBackground(background);
    }

    public static void showKeyboard(Context context, View view) {
        // Does nothing without a view.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus comes first, since the input method shows only for the view that has focus.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** True when logged in; else opens the login screen and returns false. */
    public static boolean loginCheck(Context context) {
        return WpsCalendarPrefs.ensureLoggedIn(context);
    }

    /** Plays the sound on the alarm stream from the start, looping when asked. */
    public static void playMusic(MediaPlayer player, AssetFileDescriptor afd, boolean loop, Context context) {
        // Does nothing when either the player or the sound is missing.
        if (player == null || afd == null) {
            return;
        }
        try {
            // reset lets a player that already played, or failed, take a new source. The offset
            // and length pick the sound out of its asset file.
            player.reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The stream must be set before prepare to take effect.
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(loop);
            player.prepare();
            player.start();
        } catch (IOException e) {
            LogUtils.warnWithThrowable("CommonUtil", e, "cannot play the sound");
        } catch (IllegalStateException e) {
            LogUtils.warnWithThrowable("CommonUtil", e, "cannot play the sound");
        }
    }

    /** Vibrates in the pattern; repeat is the index to repeat from, -1 for once. */
    public static void startVibrate(Context context, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Without a vibrator service or hardware, nothing happens.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, repeat);
        }
    }

    /** True when a user is logged in. */
    public static boolean hasLogin(Context context) {
        return WpsCalendarPrefs.isLoggedIn(context);
    }

    /** Adds the signed common fields to the request parameters and returns the map to send. */
    public static Map<String, Object> buildHttpCommonParameters(Context context, Map<String, Object> params) {
        return CalendarApiClient.signParams(context, params);
    }

    /** Marks a write as coming from the sync adapter of the account. */
    public static Uri asSyncAdapter(Uri uri, Account account) {
        return CalendarUtilities.buildSyncAdapterUri(uri, account.name, account.type);
    }

    /** True when the server answered with code 0. */
    public static boolean isResponseValid(Result result) {
        // A null result counts as invalid.
        return result != null && result.getCode() == 0;
    }

    /** Fetches the users with the comma-separated ids from the server. */
    public static void syncUsersInfo(Context context, String userIds) {
        SyncService.startUserSync(context, userIds);
    }

    /** Starts a calendar sync with the extras of the bundle. */
    public static void syncCalendar(Context context, Bundle extras) {
        SyncService.startCalendarSync(context, extras);
    }

    /** Asks the sync service for the weather at the location (its message 100). */
    public static void syncWeather(Context context, CalendarLocation location) {
        Intent intent = new Intent(context, SyncService.class);
        // setPackage keeps the intent within this app's own service.
        intent.setPackage(context.getPackageName());
        intent.putExtra(SyncService.EXTRA_MESSAGE_TYPE, 100);
        intent.putExtra("weather", location);
        context.startService(intent);
    }

    /** Opens the attachment screen of the saved event. */
    public static void startAddAttachmentActivity(Context context, long eventId, long start, long end,
            int color, String rrule, String rdate) {
        com.android.calendar.AddAttachmentActivity.launch(context, eventId, start, end, color, rrule, rdate);
    }

    /** Opens the member screen of the saved event. */
    public static void startInviteMemberActivity(Context context, String calendarSyncId, long eventLocalId,
            String eventSyncId, String title, boolean isOrganizer, int color, int guestCanModify, int from) {
        Intent intent = new Intent(context, com.android.calendar.InviteMemberActivity.class);
        intent.putExtra("event_color", color);
        intent.putExtra("event_local_id", eventLocalId);
        intent.putExtra("guest_can_modify_event", guestCanModify);
        intent.putExtra("is_organizer", isOrganizer);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    /** Saves the event set: a new one is inserted, a saved one updated. */
    public static void createOrUpdateEventSet(Context context, EventSet eventSet) {
        // isSaved alone chooses between update and insert.
        if (eventSet.isSaved()) {
            EventSetAsyncHandler.getInstance(context).startUpdate(eventSet);
        } else {
            EventSetAsyncHandler.getInstance(context).startInsert(eventSet);
        }
    }

    public static void deleteEventSet(Context context, EventSet eventSet) {
        EventSetAsyncHandler.getInstance(context).startDelete(eventSet.getEventSetId(), eventSet.getId());
    }

    /** Asks for a sync of the account, as the event screens do after a change. */
    public static void commonSync(Context context) {
        AccountUtils.requestSync(context, false);
    }

    /** Opens the events of the event set. */
    public static void showEventSetEventListActivity(Context context, EventSet eventSet) {
        Intent intent = new Intent(context, com.velberia.calendar.EventSetEventListActivity.class);
        intent.putExtra("event_set", eventSet);
        context.startActivity(intent);
    }

    public static void showEventSetEventListActivity(Context context, long eventSetLocalId) {
        showEventSetEventListActivity(context, EventSet.restoreContentWithId(context, eventSetLocalId));
    }

    /** Opens the members of the event set. */
    public static void showEventSetMemberActivity(Context context, EventSet eventSet) {
        Intent intent = new Intent(context, com.velberia.calendar.EventSetMemberActivity.class);
        intent.putExtra("event_set", eventSet);
        context.startActivity(intent);
    }

    /** Opens the event of the list in the event screen of the event sets. */
    public static void showEventDetailActivity(Context context, com.velberia.calendar.event.EventView event) {
        Intent intent = new Intent(context, com.velberia.calendar.EventDetailActivity.class);
        intent.putExtra("EventView", event);
        context.startActivity(intent);
    }

    /** Opens the stored event with the local id; a missing event opens nothing. */
    public static void showEventDetailActivity(Context context, long eventId) {
        com.velberia.calendar.model.Event event = com.velberia.calendar.model.Event.restoreContentWithId(context, eventId);
        if (event == null) {
            return;
        }
        // Only the fields set below are copied into the view; the rest keep EventView's defaults.
        com.velberia.calendar.event.EventView view = new com.velberia.calendar.event.EventView();
        view.setId(eventId);
        view.setType(1);
        view.setStatus(event.getStatus());
        view.setContent(event.getContent());
        view.setStartTime(event.getStartTime());
        view.setEndTime(event.getEndTime());
        view.setEventSetLocalId(event.getEventSetLocalId());
        showEventDetailActivity(context, view);
    }

    /** Opens the list of all event sets. */
    public static void showAllEventSetsActivity(android.app.Activity activity) {
        activity.startActivity(new Intent(activity, com.velberia.calendar.AllEventSetsActivity.class));
    }

    /** A short buzz, once. */
    public static void playAlertVibrate(Context context) {
        // Pattern: wait 0 ms, buzz 100 ms; -1 plays it once.
        startVibrate(context, new long[] {0, 100}, -1);
    }

    /** True on phones made by Xiaomi, whose system asks the user to allow starting by itself. */
    public static boolean isMadeByXiaomi() {
        // Build.MANUFACTURER is compared without regard to case.
        return "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    /** Opens the system's auto-start manager of Xiaomi phones. */
    public static void startAutoStartActivity(android.app.Activity activity) {
        Intent intent = new Intent();
        // A fixed component of a system app. Where it is missing, startActivity throws
        // ActivityNotFoundException, which is caught and logged below.
        intent.setComponent(new android.content.ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            LogUtils.warn("CommonUtil", "no auto start manager");
        }
    }

    /** Shows the picture at url full screen, starting from what the view already shows. */
    public static void openPicture(android.app.Activity activity, android.widget.ImageView view, String url) {
        Intent intent = new Intent(activity, com.velberia.calendar.widget.photoview.PhotoViewer.class);
        intent.putExtra("uri_string", url);
        intent.putExtra("picture_type", 0);
        // Only a bitmap travels as a thumbnail; any other drawable opens the viewer with none.
        if (view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            intent.putExtra("thumbnail", ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());
        }
        activity.startActivity(intent);
    }

    /** Uploads the first of the "selectedFiles" as the signed-in user's avatar and stores its new address. */
    public static void processPicture(android.app.Activity activity, Intent data) {
        // Nothing is uploaded when no file was chosen, and only the first file is used.
        java.util.List<String> files = data.getStringArrayListExtra("selectedFiles");
        if (files == null || files.isEmpty()) {
            return;
        }
        // The callback keeps the application context, not the activity, so the activity may finish
        // before the answer arrives.
        final Context context = activity.getApplicationContext();
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Only the bounds are decoded, which gives width and height without loading the pixels. A
        // file that cannot be decoded gives -1 for both.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(files.get(0), options);
        Map<String, Object> params = CalendarApiClient.signParams(context, new java.util.HashMap<String, Object>());
        params.put("height", options.outHeight);
        params.put("width", options.outWidth);
        params.put("x", 0);
        params.put("y", 0);
        CalendarApiClient.getInstance(context).uploadAvatar(params, files.get(0),
                new retrofit.Callback<Result<com.velberia.calendar.model.User>>() {
                    @Override
                    public void success(Result<com.velberia.calendar.model.User> result, retrofit.client.Response response) {
                        // The user is looked up again when the answer arrives, and only the avatar
                        // field changes. Nothing is saved when the user or the data is missing.
                        com.velberia.calendar.model.User user = com.velberia.calendar.model.User.restoreContentWithServerId(
                                context, com.velberia.calendar.common.CalendarPreference.get(context).getUserId());
                        if (user != null && result != null && result.getData() != null) {
                            user.setUserAvatar(result.getData().getUserAvatar());
                            user.saveOrUpdate(context);
                        }
                    }

                    @Override
                    public void failure(retrofit.RetrofitError error) {
                        // Failure only logs; the stored avatar stays as it was.
                        LogUtils.warn("CommonUtil", "avatar upload failed: " + error.getMessage());
                    }
                });
    }
}
