// Stand-in for the iFlytek MSC speech SDK: the speech-understanding engine (only the old voice
// screens use it). No speech reaches it, so a session ends with error 10118 (nothing was said).
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechUnderstander {

    private static SpeechUnderstander understander;

    private final Map<String, String> parameters = new HashMap<String, String>();
    private SpeechUnderstanderListener listener;

    private SpeechUnderstander() {
    }

    public static synchronized SpeechUnderstander createUnderstander(Context context, InitListener initListener) {
        if (understander == null) {
            understander = new SpeechUnderstander();
        }
        if (initListener != null) {
            initListener.onInit(0);
        }
        return understander;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public synchronized int startUnderstanding(SpeechUnderstanderListener understanderListener) {
        listener = understanderListener;
        // The listener hears begin of speech on the calling thread before this call returns, and
        // stopUnderstanding likewise calls end of speech and then the error directly.
        listener.onBeginOfSpeech();
        return 0;
    }

    public synchronized boolean isUnderstanding() {
        return listener != null;
    }

    public synchronized void stopUnderstanding() {
        if (listener != null) {
            SpeechUnderstanderListener target = listener;
            listener = null;
            target.onEndOfSpeech();
            target.onError(new SpeechError(SpeechError.NO_SPEECH, "您好像没有说话哦."));
        }
    }

    public synchronized void cancel() {
        listener = null;
    }
}
