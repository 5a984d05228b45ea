/*
 * Public entry point of the speech library: a lazily created single instance that forwards each
 * SpeechService call to the IflytekSpeechService instance chosen in its constructor. All
 * forwarding methods except analyze first call isServiceMissing. When no service is set, that
 * check logs a warning and the call is skipped, so callers get no exception and getRecordPath
 * returns null instead. init also rejects a null or empty app id with a warning instead of
 * registering it.
 */
package com.velberia.calendar.speechlib;

import android.content.Context;

import com.velberia.calendar.nlp.NLPResultV2;
import com.velberia.calendar.speechlib.api.RecognizerCallback;
import com.velberia.calendar.speechlib.api.SpeechService;
import com.velberia.calendar.speechlib.api.VolumeListener;

import retrofit.Callback;

public class SpeechFacade extends SpeechLogBase implements
        SpeechService {

    private static boolean initialized = false;

    private SpeechService speechService;

    private static class InstanceHolder {
        static SpeechFacade INSTANCE = new SpeechFacade();
    }

    private SpeechFacade() {
        // The backing service is fixed once, when the holder class first builds the instance.
        initService();
    }

    public static SpeechFacade getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void initService() {
        speechService = IflytekSpeechService.getInstance();
    }

    public void init(Context context, String appId) {
        if (!isServiceMissing()) {
            // isEmpty covers both null and "", so neither value reaches the SDK.
            if (!SpeechLog.isEmpty(appId)) {
                speechService.init(context, appId);
            } else {
                logWarn("初始化AppId为空");
            }
        }
    }

    /**
     * 语义分析
     */
    public void analyze(String input,
                        Callback<NLPResultV2> responseCallBack, String lang) {
        speechService.analyze(input, responseCallBack, lang);
    }

    /**
     * Returns true, after logging a warning, only when speechService is null; each guarded method
     * runs this check on every call.
     */
    private boolean isServiceMissing() {
        boolean result = false;
        if (speechService == null) {
            logWarn("Speech功能未能成功初始化");
            result = true;
        }
        return result;
    }

    public void startRecognize(RecognizerCallback callback, long headVad,
                               long tailVad, VolumeListener volumeListener, String recordName) {
        // The arguments pass through unchanged, so headVad and tailVad reach the recognizer as its
        // silence limits.
        if (!isServiceMissing())
            speechService.startRecognize(callback, headVad, tailVad,
                    volumeListener, recordName);
    }

    @Override
    public String getRecordPath(String recordName) {
        // Stays null when the service is missing, so callers must handle a null path.
        String path = null;
        if (!isServiceMissing()) {
            path = speechService.getRecordPath(recordName);
        }
        return path;
    }

    public void stopRecognize() {
        if (!isServiceMissing())
            speechService.stopRecognize();
    }

    /** 时间相关词 */
    private static final CharSequence timeToken01 = "钟";
    private static final CharSequence timeToken02 = "后";
    private static final CharSequence timeToken03 = "分";
    private static final CharSequence timeToken04 = "午";
    private static final CharSequence timeToken05 = "早";
    private static final CharSequence timeToken06 = "晚";
    private static final CharSequence timeToken07 = "点";
    private static final CharSequence timeToken08 = "时";
    private static final CharSequence timeToken09 = "号";
    private static final CharSequence timeToken10 = "日";
    private static final CharSequence timeToken11 = "天";
    private static final CharSequence timeToken12 = "星期";
    private static final CharSequence timeToken13 = "周";
    private static final CharSequence timeToken14 = "月";
    private static final CharSequence timeToken15 = "年";
}
