/*
 * Plays a looping ringtone from a started service that is driven by intents. The static helpers
 * send a PLAY or STOP action through startService, and onStartCommand routes it through
 * handleAction. A play request stops and releases the previous player, creates a new one and
 * passes it the bundled ringtone.ogg descriptor and the stored alarm ringtone URI. A stop request
 * only halts playback, so the player object lives on until it is replaced or onDestroy runs.
 */
package com.velberia.calendar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velberia.calendar.common.WpsCalendarPrefs;

/**
 * Service that plays or stops the reminder ringtone.
 */
public class AudioPlayerService extends Service {
    /**
     * handleAction acts only on these two action strings. Any other action, or the null intent
     * that a sticky restart delivers, is ignored.
     */
    private static final String ACTION_PLAY = "com.velberia.calendar.service.action.PLAY";
    private static final String ACTION_STOP = "com.velberia.calendar.service.action.STOP";

    /**
     * Holds the single current player. It stays null until the first play request.
     */
    MediaPlayer mediaPlayer;

    /**
     * Starts this service to perform action ACTION_PLAY.
     */
    public static void startPlayback(Context context) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction(ACTION_PLAY);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action ACTION_STOP.
     */
    public static void stopPlayback(Context context) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only the player from the last play request exists here; earlier players were released
        // when replaced.
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void playRingtone() {
        //先停止正在播放的音频，再重新播放
        stopPlaying();
        // stopPlaying above only stops the old player, so it is released here before the field is
        // overwritten.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        AssetManager assetManager = getAssets();
        try {
            // openFd throws if the asset is missing or stored compressed. Any exception here is
            // only logged, which leaves a new, unprepared player in the field.
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd("ringtone.ogg");
            String ringtoneUri = WpsCalendarPrefs.getInstance(this).getRingtoneAlarm();
            // Passing true for looping makes the ringtone repeat until a stop request arrives.
            playSource(mediaPlayer, assetFileDescriptor, true, this, ringtoneUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playSource(MediaPlayer player, AssetFileDescriptor afd, boolean looping,
                                  Context context, String uri) {
        // When the sound preference is off, the player is left untouched, so a freshly created
        // player stays idle.
        if (WpsCalendarPrefs.getInstance(context).isSoundControl()) {
            try {
                if (player.isPlaying())
                    player.stop();

                // reset returns the player to the idle state that setDataSource requires. A player
                // that already had a source would otherwise throw here.
                player.reset();

                // 系统默认提示音使用应用内置的铃声
                if (TextUtils.isEmpty(uri))
                    uri = "content://settings/system/notification_sound";

                // The comparison ignores case. For example, an empty stored uri becomes the
                // settings URI and plays the asset's byte range, while any other string is parsed
                // and opened through the context. The descriptor is read only in this branch.
                if ("content://settings/system/notification_sound".equalsIgnoreCase(uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } else {
                    player.setDataSource(context, Uri.parse(uri));
                }
                // prepare runs synchronously. If any step fails, the exception is logged and start
                // is never reached.
                player.prepare();
                player.setLooping(looping);
                player.start();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Only stops; the player is kept and released later when replaced or in onDestroy.
     */
    private void stopPlaying() {
        try {
            // The try block keeps an exception from isPlaying or stop, for example when the player
            // is in an error state, from escaping into onStartCommand.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void handleAction(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                playRingtone();
            } else if (ACTION_STOP.equals(action)) {
                stopPlaying();
            }
        }
    }
}
