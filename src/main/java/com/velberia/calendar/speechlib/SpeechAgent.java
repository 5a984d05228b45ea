/*
 * A public singleton facade that hands each SpeechInterface call to the IflytecFunc instance
 * chosen in the constructor. Most calls first check isFuncUnInitialed, which logs a warning and
 * skips the call when there is no delegate. isNeededAutoFilled decides whether recognized text is
 * worth sending to NLP: it needs at least three characters and, only when PRE_CHECK is on, a date
 * or time keyword.
 */
package com.velberia.calendar.speechlib;

import android.content.Context;
import android.text.TextUtils;

import com.velberia.calendar.resultBean.NLPResult;
import com.velberia.calendar.speechlib.inf.SpeechAnalysisListener;
import com.velberia.calendar.speechlib.inf.SpeechInterface;
import com.velberia.calendar.speechlib.inf.SpeechRecognizeListener;
import com.velberia.calendar.speechlib.inf.VoiceChangeListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpeechAgent extends BaseFunc implements SpeechInterface {

	/**
	 * The holder class gives lazy, one-time creation without synchronization.
	 */
	public static SpeechAgent use() {
		return Holder._inst;
	}

	private static class Holder {
		static SpeechAgent _inst = new SpeechAgent();
	}

	/**
	 * The delegate that receives every call; it is set in the constructor.
	 */
	private SpeechInterface mFunc;


	private SpeechAgent() {
		createFunc();
	}

	private void createFunc() {
		mFunc = IflytecFunc.getInstance();
	}

	/**
	 * Sends text to NLP and only logs the outcome, which shows nothing while Utils debug logging
	 * is off.
	 */
	@Deprecated
	public void test(String str) {
		mFunc.analysisText(str, new Callback<NLPResult>() {

			@Override
			public void success(NLPResult result, Response response) {
				if (result == null) {
					logE("result 为null");
				} else {
					Utils.d(mTag, result.toString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				logE(error.toString());
			}
		});
	}

	@Override
	public void init(Context context, String appID) {

		// Init reaches the delegate only when a delegate exists and appID is non-empty; an empty
		// or null appID only logs a warning.
		if (!isFuncUnInitialed()) {
			if (Utils.isNull(appID)) {
				logW("初始化AppId为空");
			} else {
				mFunc.init(context, appID);
			}
		}
	}

	@Override
	public void analysisText(String str, Callback<NLPResult> callback) {

		// Unlike the other delegating methods, this one has no isFuncUnInitialed check.
		mFunc.analysisText(str, callback);
	}

	@Override
	public void analysisSpeech(SpeechAnalysisListener listener, long vad_bos) {

		if (!isFuncUnInitialed()) {
			mFunc.analysisSpeech(listener, vad_bos);
		}
	}

	@Override
	public void analysisSpeech(SpeechAnalysisListener listener, long vad_bos, VoiceChangeListener voiceListener) {

		if (!isFuncUnInitialed()) {
			mFunc.analysisSpeech(listener, vad_bos, voiceListener);
		}
	}

	@Override
	public boolean isTxtAnalyzing() {
		// Reports false when there is no delegate.
		return isFuncUnInitialed() ? false : mFunc.isTxtAnalyzing();
	}

	@Override
	public void stopAnalysisSpeech() {

		if (!isFuncUnInitialed()) {
			mFunc.stopAnalysisSpeech();
		}
	}

	@Override
	public void cancelAnalysisSpeech() {

		if (!isFuncUnInitialed()) {
			mFunc.cancelAnalysisSpeech();
		}
	}

	/**
	 * Returns true when mFunc is null and logs a warning on every such call.
	 */
	private boolean isFuncUnInitialed() {
		boolean res = mFunc == null;
		if (res) {
			logW("Speech功能未能成功初始化");
		}
		return res;
	}

    @Override
    public void recognizeSpeech(SpeechRecognizeListener listener, long vad_bos, VoiceChangeListener voiceListener) {
        if (!isFuncUnInitialed()) {
            mFunc.recognizeSpeech(listener, vad_bos, voiceListener);
        }
    }

    @Override
    public void stopRecognizeSpeech() {
        if (!isFuncUnInitialed()) {
            mFunc.stopRecognizeSpeech();
        }
    }

    /**
	 * 识别内容是否符合NLP功能要求<br>
	 * 1.内容不少于3个字 2.开启前置检查时，识别内容需包含关键词<br>
	 *
	 * @param speechStr 识别内容
	 */
	public boolean isNeededAutoFilled(String speechStr) {
		// For example, "三点" (length 2) returns false, while "明天三点" (length 4) goes on to the
		// keyword check.
		if (TextUtils.isEmpty(speechStr) || speechStr.length() < 3) {
			return false;
		}

		return containsKeyWord(speechStr);
	}
    /**
     * Off here, so containsKeyWord always returns true and length alone decides.
     */
    private static boolean PRE_CHECK=false;//是否前置判断关键词
    /**
     * Every keyword is one character except "星期", and each is matched as a substring anywhere in
     * the text.
     */
    private static final CharSequence KEY_WORD_DIAN = "点";
    private static final CharSequence KEY_WORD_FEN = "分";
    private static final CharSequence KEY_WORD_HOU = "后";
    private static final CharSequence KEY_WORD_WU = "午";
	private static final CharSequence KEY_WORD_ZAO = "早";
	private static final CharSequence KEY_WORD_WAN = "晚";
	private static final CharSequence KEY_WORD_HOUR = "时";
	private static final CharSequence KEY_WORD_ZHONG = "钟";
	private static final CharSequence KEY_WORD_HAO = "号";
	private static final CharSequence KEY_WORD_DAY = "日";
	private static final CharSequence KEY_WORD_TIAN = "天";
	private static final CharSequence KEY_WORD_WEEK = "星期";
	private static final CharSequence KEY_WORD_ZHOU = "周";
	private static final CharSequence KEY_WORD_MONTH = "月";
	private static final CharSequence KEY_WORD_YEAR = "年";
	/**
	 * 关键词:钟、后、分、午、早、晚、点、时、号、日、天、星期、周、月、年<br>
	 */
	private boolean containsKeyWord(String speechStr) {
        // With PRE_CHECK on, "下午开会" passes because it contains "午", while "开会讨论" fails.
        if(!PRE_CHECK){
            return true;
        }else{
            return speechStr.contains(KEY_WORD_DIAN) || speechStr.contains(KEY_WORD_FEN)
                    || speechStr.contains(KEY_WORD_HOU) || speechStr.contains(KEY_WORD_WU)
                    || speechStr.contains(KEY_WORD_ZAO) || speechStr.contains(KEY_WORD_WAN)
                    || speechStr.contains(KEY_WORD_HOUR) || speechStr.contains(KEY_WORD_ZHONG)
                    || speechStr.contains(KEY_WORD_HAO) || speechStr.contains(KEY_WORD_DAY)
                    || speechStr.contains(KEY_WORD_TIAN) || speechStr.contains(KEY_WORD_WEEK)
                    || speechStr.contains(KEY_WORD_ZHOU) || speechStr.contains(KEY_WORD_MONTH)
                    || speechStr.contains(KEY_WORD_YEAR);
        }

	}

	/**
	 * Returns the tag shared through BaseFunc.
	 */
	public String getTag() {
		return mTag;
	}
}
