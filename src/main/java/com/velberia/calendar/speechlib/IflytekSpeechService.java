/*
 * Wraps the iFlytek cloud speech SDK as one shared instance that turns microphone input into text.
 * init stores the Context and registers the app id. Run it before startRecognize or analyze,
 * because both use that Context and it is null until then. startRecognize configures a recognizer
 * and hands it recognizerListener. That listener stitches partial results together and forwards
 * them, along with speech start, end, volume and error events, to the callbacks held in this
 * instance's fields. analyze passes text to NlpClient, and understanderListener maps understanding
 * results through Gson into AnalysisResult for analysisCallback.
 */
package com.velberia.calendar.speechlib;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.google.gson.Gson;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.UnderstanderResult;
import com.velberia.calendar.nlp.NlpClient;
import com.velberia.calendar.nlp.NLPResultV2;
import com.velberia.calendar.nlp.NlpJsonUtils;
import com.velberia.calendar.speechlib.api.RecognizerCallback;
import com.velberia.calendar.speechlib.api.SpeechAnalysisListener;
import com.velberia.calendar.speechlib.api.SpeechService;
import com.velberia.calendar.speechlib.api.VolumeListener;
import com.velberia.calendar.speechlib.bean.AnalysisResult;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;

class IflytekSpeechService extends SpeechLogBase implements
        SpeechService {

    private Context context;

    /**
     * Set by each startRecognize call and read by the long-lived recognizerListener, so every
     * event goes to the callback of the most recent session.
     */
    private RecognizerCallback recognizerCallback;

    /**
     * Shared by both listeners and replaced on each startRecognize; while it is null, volume
     * events are simply dropped.
     */
    private VolumeListener volumeListener;

    private SpeechAnalysisListener analysisCallback;

    private IflytekSpeechService() {
    }

    public static synchronized IflytekSpeechService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        static IflytekSpeechService INSTANCE = new IflytekSpeechService();
    }

    public void init(Context context, String appId) {
        this.context = context;
        // Registers the app id in the SDK's "appid=<id>" parameter form.
        SpeechUtility.createUtility(context, "appid=" + appId);
    }

    private RecognizerListener recognizerListener = new RecognizerListener() {

        // Maps each sentence number (the result's sn field) to its text in arrival order so the
        // full transcript can be rebuilt on every partial result. It lives as long as the
        // listener, across sessions.
        private HashMap<String, String> resultMap = new LinkedHashMap<String, String>();

        public void onResult(RecognizerResult results, boolean isLast) {
            if (results == null) {
                logError("RecognizerListener#onResult#results为空");
                return;
            }

            logDebug(results.getResultString());
            String result = NlpJsonUtils.joinWords(results.getResultString());

            String snStr = null;
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                // An sn of "1" starts a new utterance, so the fragments kept from the previous one
                // are dropped.
                snStr = resultJson.optString("sn");
                if ("1".equals(snStr))
                    resultMap.clear();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A repeated sn overwrites its text but keeps its original position in the
            // LinkedHashMap. If parsing failed, snStr is null and the text goes under the null
            // key, replacing any earlier unparsed fragment.
            resultMap.put(snStr, result);

            StringBuilder resultBuilder = new StringBuilder();
            // Joins all fragments in insertion order. For example, "A" with sn 1 followed by "B"
            // with sn 2 sends the callback "A" and then "AB", so each call carries the whole text
            // so far.
            for (String key : resultMap.keySet()) {
                resultBuilder.append(resultMap.get(key));
            }
            if (recognizerCallback != null)
                recognizerCallback.onResult(resultBuilder.toString(), isLast);
        }

        public void onError(SpeechError error) {
            // A null message reaches the callback as the string "null" because of the "" +
            // concatenation.
            String msg = getErrorMessage(error);
            if (recognizerCallback != null)
                recognizerCallback.onError("" + msg);
        }

        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
        }

        public void onVolumeChanged(int volume, byte[] bytes) {
            logDebug("mRecoListener#onVolumeChanged");
            if (null != volumeListener) {
                volumeListener.onVolumeChanged(volume, bytes);
            }
        }

        public void onBeginOfSpeech() {
            logDebug("mRecoListener#onBeginOfSpeech");
            if (null != recognizerCallback) {
                recognizerCallback.onBeginOfSpeech();
            }
        }

        public void onEndOfSpeech() {
            logDebug("mRecoListener#onEndOfSpeech");
            if (null != recognizerCallback) {
                recognizerCallback.onEndOfSpeech();
            }
        }
    };

    private SpeechUnderstanderListener understanderListener = new SpeechUnderstanderListener() {

        public void onResult(UnderstanderResult understanderResult) {
            if (understanderResult == null) {
                logError("SpeechUnderstanderListener onResult result 为 null");
                return;
            }
            logDebug("analysisSpeech onResult : " + "\t result \n ");
            logDebug("\t\t" + understanderResult.getResultString());

            // The result JSON is parsed by field name into AnalysisResult only when a listener is
            // registered.
            if (analysisCallback != null) {
                AnalysisResult anaResult = new Gson().fromJson(
                        understanderResult.getResultString(),
                        AnalysisResult.class);
                analysisCallback.onResult(anaResult);
            }
        }

        public void onError(SpeechError arg0) {
            String msg = getErrorMessage(arg0);
            if (analysisCallback != null)
                analysisCallback.onError("" + msg);
        }

        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
        }

        public void onVolumeChanged(int volume, byte[] bytes) {
            logDebug("mSpeechAnalysisListener#onVolumeChanged");
            if (null != volumeListener) {
                volumeListener.onVolumeChanged(volume, bytes);
            }
        }

        public void onBeginOfSpeech() {
            logDebug("mSpeechAnalysisListener#onBeginOfSpeech");
            if (null != analysisCallback) {
                analysisCallback.onBegin();
            }
        }

        public void onEndOfSpeech() {
            logDebug("mSpeechAnalysisListener#onEndOfSpeech");
            if (null != analysisCallback) {
                analysisCallback.onEnd();
            }
        }
    };

    /**
     * Returns the SDK's plain description of the error, or null when the error is null or the
     * description call throws; neither case is propagated.
     */
    private String getErrorMessage(SpeechError error) {
        String msg = null;

        if (error == null) {
            logWarn("onError : error消息为null");
        } else {
            try {
                msg = error.getPlainDescription(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    public void analyze(String input, Callback<NLPResultV2> responseCallBack,
                        String lang) {
        // Delegates to the NlpClient for the stored context; the outcome arrives on
        // responseCallBack, not on this class's listeners.
        NlpClient.getInstance(context).requestTimeAnalysis(input, responseCallBack,
                lang);
    }

    /**
     * 开始识别语音
     */
    public void startRecognize(RecognizerCallback callback, long headVad,
                               long tailVad, VolumeListener volumeListener, String recordName) {

        IflytekSpeechService.this.volumeListener = volumeListener;

        SpeechRecognizer mSpeech = SpeechRecognizer.createRecognizer(context,
                null);

        mSpeech.setParameter("domain", "iat");
        mSpeech.setParameter("language", "zh_cn");

        // 设置静音超时，超过该长度停止录音
        mSpeech.setParameter("vad_bos", String.valueOf(headVad));
        // headVad and tailVad are passed through as strings, so 4000 becomes "4000"; the overall
        // timeout is fixed at 6000.
        mSpeech.setParameter("vad_eos", String.valueOf(tailVad));
        mSpeech.setParameter("timeout", String.valueOf(6000L));

        mSpeech.setParameter("net_check",
                String.valueOf(true));

        // Audio is saved only when recordName is non-empty and external storage is MEDIA_MOUNTED;
        // otherwise recognition runs without a file and raises no error.
        if (recordName != null && !"".equals(recordName)) {
            if (isSdCardMounted())
                mSpeech.setParameter("asr_audio_path", getRecordPath(recordName));
        }

        // Assigned just before listening starts so that this session's events reach this callback.
        recognizerCallback = callback;
        mSpeech.startListening(recognizerListener);
    }

    public String getRecordPath(String recordName) {

        // Builds the external storage root, a fixed folder and recordName, joined by
        // File.separator; nothing is created on disk here.
        return Environment.getExternalStorageDirectory() + File.separator + "WPSCalendarRecord" + File.separator
                + recordName;
    }

    private boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void stopRecognize() {
        SpeechRecognizer mSpeech = SpeechRecognizer.createRecognizer(context,
                null);

        mSpeech.stopListening();
    }
}
