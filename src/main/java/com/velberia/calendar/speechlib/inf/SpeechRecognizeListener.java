/*
 * Callback for speech recognition: start, end, text results with an isLast flag, or an error
 * message.
 */
package com.velberia.calendar.speechlib.inf;

public interface SpeechRecognizeListener {
    public void onBeginOfSpeech();
    public void onEndOfSpeech();
    public void onResult(String result, boolean isLast);
    public void onError(String error);
}
