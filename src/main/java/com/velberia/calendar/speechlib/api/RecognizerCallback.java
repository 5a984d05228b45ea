/*
 * Receives recognition events; onResult carries all text recognized so far.
 */
package com.velberia.calendar.speechlib.api;

public interface RecognizerCallback {

    void onResult(String text, boolean isLast);

    void onError(String errorMsg);

    void onBeginOfSpeech();

    void onEndOfSpeech();

}
