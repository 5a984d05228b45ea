/*
 * Callback that reports the input volume level together with a byte buffer.
 */
package com.velberia.calendar.speechlib.inf;

public interface VoiceChangeListener {
    void onVolumeChanged(int volume, byte[] _buffer);
}
