/*
 * Callback contract for speech analysis: start and end of speech, then an AnalysisResult or an
 * error message.
 */
package com.velberia.calendar.speechlib.inf;

import com.velberia.calendar.speechlib.bean.AnalysisResult;

public interface SpeechAnalysisListener {
    public void onBeginOfSpeech();
    public void onEndOfSpeech();
    public void onResult(AnalysisResult result);
    public void onError(String error);
}
