package com.velberia.calendar.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.log.LogUtils;

import java.io.IOException;

/**
 * The older screens' helpers; what they share with com.velberia.util.CommonUtil is taken from
 * there.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    public static float dip2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static DisplayImageOptions getAvatarDisplayOptions() {
        return com.velberia.util.CommonUtil.getAvatarDisplayOptions();
    }

    public static void hideKeyboard(View view) {
        com.velberia.util.CommonUtil.hideKeyboard(view);
    }

    public static void showKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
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
        if (player == null || afd == null) {
            return;
        }
        try {
            player.reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, repeat);
        }
    }
}
