/*
 * Contract for a speech backend: call init with an app id first, then start and stop recognition,
 * request text analysis, and resolve recording paths.
 */
package com.velberia.calendar.speechlib.api;

import android.content.Context;

import com.velberia.calendar.nlp.NLPResultV2;

import retrofit.Callback;

public interface SpeechService {

    void init(Context context, String appId);

    void startRecognize(RecognizerCallback callback, long headVad, long tailVad, VolumeListener volumeListener, String recordName);

    void analyze(String input, Callback<NLPResultV2> responseCallBack, String lang);

    void stopRecognize();

    String getRecordPath(String recordName);
}
