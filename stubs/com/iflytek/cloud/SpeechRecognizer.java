// Stand-in for the iFlytek MSC speech SDK: the dictation recognizer. Instead of a microphone and
// the cloud it is fed by tests: what was heard (feedText) and the input volume with its audio
// (feedVolume).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recognizer per process, as in the SDK: createRecognizer hands back the same object, so a
 * stop reaches the running session. A session writes the audio it gets to "asr_audio_path" and
 * reports to its listener on the main thread: begin of speech at the start, a result for each
 * heard text (isLast false), and on stop the last result, or error 10118 when
 * nothing was heard.
 */
public class SpeechRecognizer {

    private static SpeechRecognizer recognizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    private RecognizerListener listener;
    private FileOutputStream record;
    private int sentences;

    private SpeechRecognizer() {
    }

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (recognizer == null) {
            recognizer = new SpeechRecognizer();
        }
        if (initListener != null) {
            initListener.onInit(0);
        }
        return recognizer;
    }

    public static synchronized SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public synchronized int startListening(RecognizerListener recognizerListener) {
        closeRecord();
        listener = recognizerListener;
        sentences = 0;
        String path = parameters.get("asr_audio_path");
        if (path != null) {
            try {
                File file = new File(path);
                file.getParentFile().mkdirs();
                record = new FileOutputStream(file);
            } catch (IOException e) {
                record = null;
            }
        }
        final RecognizerListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onBeginOfSpeech();
            }
        });
        return 0;
    }

    /** Stops recording; the result of what was heard follows. */
    public synchronized void stopListening() {
        finish();
    }

    // ----- fed by tests in place of the microphone and the cloud

    /** The microphone picks up audio at this volume (0-30); the audio goes to the record file. */
    public synchronized void feedVolume(final int volume, final byte[] audio) {
        if (listener == null) {
            return;
        }
        if (record != null && audio != null) {
            try {
                record.write(audio);
            } catch (IOException e) {
                closeRecord();
            }
        }
        final RecognizerListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onVolumeChanged(volume, audio);
            }
        });
    }

    /** The cloud recognised these words of the speech. */
    public synchronized void feedText(String text) {
        if (listener == null) {
            return;
        }
        sentences++;
        deliver(listener, iatJson(sentences, false, text), false);
    }

    private void finish() {
        if (listener == null) {
            return;
        }
        closeRecord();
        final RecognizerListener target = listener;
        listener = null;
        if (sentences == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onError(new SpeechError(SpeechError.NO_SPEECH, "您好像没有说话哦."));
                }
            });
        } else {
            deliver(target, iatJson(sentences + 1, true, ""), true);
        }
    }

    private void deliver(final RecognizerListener target, final String json, final boolean isLast) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onResult(new RecognizerResult(json), isLast);
            }
        });
    }

    private static String iatJson(int sn, boolean last, String text) {
        try {
            JSONObject word = new JSONObject().put("w", text);
            JSONObject segment = new JSONObject().put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", sn).put("ls", last).put("ws", new JSONArray().put(segment)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void closeRecord() {
        if (record != null) {
            try {
                record.close();
            } catch (IOException e) {
            }
            record = null;
        }
    }
}
