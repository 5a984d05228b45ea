/*
 * Contract for a speech engine. It is set up with a context and a type string. It can record
 * speech for recognition or analysis, with optional volume updates. It can analyse typed text
 * through a Retrofit callback, and a session can be stopped or cancelled.
 */
package com.velberia.calendar.speechlib.inf;

import android.content.Context;

import com.velberia.calendar.resultBean.NLPResult;

import retrofit.Callback;

public interface SpeechInterface {
    void init(Context context, String type);
    void recognizeSpeech(SpeechRecognizeListener listener, long waitTime, VoiceChangeListener voiceChangeListener);
    void analysisSpeech(SpeechAnalysisListener listener, long waitTime);
    void analysisSpeech(SpeechAnalysisListener listener, long waitTime, VoiceChangeListener voiceChangeListener);
    void stopAnalysisSpeech();
    void stopRecognizeSpeech();
    void cancelAnalysisSpeech();
    void analysisText(String text, Callback<NLPResult> callback);
    boolean isTxtAnalyzing();
}
