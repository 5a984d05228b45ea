/*
 * Connects SpeechInterface to the com.iflytek.cloud speech SDK. init registers the app ID and
 * stores the Context that each later SDK call and NLPServiceProxy call receives, so init must run
 * first. Starting recognition or understanding stores the caller's listeners in fields. It then
 * starts an SDK session bound to one of two shared listener objects, which forward the SDK
 * callbacks to those stored listeners. Recognition chunks are merged in order before they are
 * passed on, understanding results are parsed from JSON with Gson, and text analysis is handed to
 * NLPServiceProxy.
 */
package com.velberia.calendar.speechlib;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.UnderstanderResult;
import com.velberia.calendar.resultBean.NLPResult;
import com.velberia.calendar.service.NLPServiceProxy;
import com.velberia.calendar.speechlib.bean.AnalysisResult;
import com.velberia.calendar.speechlib.inf.SpeechAnalysisListener;
import com.velberia.calendar.speechlib.inf.SpeechInterface;
import com.velberia.calendar.speechlib.inf.SpeechRecognizeListener;
import com.velberia.calendar.speechlib.inf.VoiceChangeListener;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;

class IflytecFunc extends BaseFunc implements SpeechInterface {

	public static synchronized IflytecFunc getInstance() {
		return Holder._inst;
	}

	/**
	 * Class initialization creates the single instance once, on the first getInstance call.
	 */
	private static class Holder {
		static IflytecFunc _inst = new IflytecFunc();
	}

	/**
	 * Null until init runs.
	 */
	private Context mContext;
	private SpeechAnalysisListener mSpeechAnalysisListener;
	private SpeechRecognizeListener mSpeechRecognizeListener;
	private VoiceChangeListener mVoiceChangeListener;
	/**
	 * One listener object serves every recognition session, so mIatResults keeps chunks across
	 * sessions until a chunk with sn "1" arrives.
	 */
	private RecognizerListener mRecoListener = new RecognizerListener() {

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			logD("mRecoListener#onVolumeChanged");
			if(mVoiceChangeListener != null){
				mVoiceChangeListener.onVolumeChanged(volume, data);
			}
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// A null result is dropped without telling the caller's listener.
			if(results == null){
				logE("RecognizerListener#onResult#results为空");
				return;
			}
			logD(results.getResultString());
			String text = com.velberia.calendar.nlp.NlpJsonUtils.joinWords(results.getResultString());
			String sn = null;
			// 读取json结果中的sn字段
			try {
				JSONObject resultJson = new JSONObject(results.getResultString());
				sn = resultJson.optString("sn");
				if("1".equals(sn)){
					mIatResults.clear();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Putting an sn that already exists replaces its text but keeps its original position,
			// because LinkedHashMap keeps insertion order on re-insert.
			mIatResults.put(sn, text);

			// The listener gets the whole joined text each time, not just the new chunk; for
			// example, chunks sn 1 "明天" and sn 2 "下午三点" give "明天下午三点".
			StringBuilder resultBuffer = new StringBuilder();
			for (String key : mIatResults.keySet()) {
				resultBuffer.append(mIatResults.get(key));
			}
			if(mSpeechRecognizeListener != null){
				mSpeechRecognizeListener.onResult(resultBuffer.toString(), isLast);
			}
		}

		@Override
		public void onError(SpeechError error) {
			String description = getErrorMsg(error);
			if(mSpeechRecognizeListener != null){
				// If description is null, concatenating it with "" gives the string "null".
				mSpeechRecognizeListener.onError("" + description);
			}
		}

		@Override
		public void onEndOfSpeech() {
			logD("mRecoListener#onEndOfSpeech");
			if(mSpeechRecognizeListener != null){
				mSpeechRecognizeListener.onEndOfSpeech();
			}
		}

		@Override
		public void onBeginOfSpeech() {
			logD("mRecoListener#onBeginOfSpeech");
			if(mSpeechRecognizeListener != null){
				mSpeechRecognizeListener.onBeginOfSpeech();
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}
		private HashMap<String,String> mIatResults = new LinkedHashMap<String, String>();
	};

	private IflytecFunc() {}

	@Override
	public void init(Context context, String appID) {
		mContext = context;
		SpeechUtility.createUtility(context, "appid=" + appID);
	}

	/**
	 * Returns null when the error is null or getPlainDescription throws, so callers must accept a
	 * null description.
	 */
	private String getErrorMsg(SpeechError error) {
		String description = null;
		if(error == null){
			logW("onError : error消息为null");
		} else {
			try{
				description = error.getPlainDescription(true);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return description;
	}

	@Override
	public void analysisText(String str,
			Callback<NLPResult> callback) {
		// The Retrofit callback is invoked by NLPServiceProxy, not by this class.
		NLPServiceProxy.getInstance(mContext).analysis(str, callback);
	}

	@Override
	public void recognizeSpeech(SpeechRecognizeListener listener, long vad_bos, VoiceChangeListener voiceListener) {
		mVoiceChangeListener = voiceListener;
		// Each call creates a recognizer with the stored Context and sets the dictation domain,
		// Mandarin Chinese, and the vad_bos timeout as a string.
		SpeechRecognizer mIat = SpeechRecognizer.createRecognizer(mContext,null);
		mIat.setParameter("domain", "iat");
		mIat.setParameter("language", "zh_cn");
		mIat.setParameter("vad_bos",String.valueOf(vad_bos));
		mIat.setParameter("vad_eos",String.valueOf(vad_bos));
		// The listener is stored before startListening, so even the earliest callbacks reach the
		// new caller.
		mSpeechRecognizeListener = listener;
		mIat.startListening(mRecoListener);
	}

	@Override
	public void stopRecognizeSpeech() {
		SpeechRecognizer mIat = SpeechRecognizer.createRecognizer(mContext,null);
		mIat.stopListening();
	}

	@Override
	public void analysisSpeech(SpeechAnalysisListener listener, long vad_bos) {
		SpeechUnderstander mSU = SpeechUnderstander.createUnderstander(mContext, null);
		mSU.setParameter("language","zh_cn");
		mSU.setParameter("vad_bos",String.valueOf(vad_bos));
		mSU.setParameter("vad_eos",String.valueOf(vad_bos));
		mSpeechAnalysisListener = listener;
		mSU.startUnderstanding(mUnderstanderListener);
	}

	@Override
	public void analysisSpeech(SpeechAnalysisListener listener, long vad_bos, VoiceChangeListener voiceListener) {
		// The voice listener is stored first, then the two-argument form starts the session.
		mVoiceChangeListener = voiceListener;
		analysisSpeech(listener, vad_bos);
	}

	/**
	 * Shared by every understanding session; it forwards SDK callbacks to mSpeechAnalysisListener
	 * and mVoiceChangeListener.
	 */
	private SpeechUnderstanderListener mUnderstanderListener = new SpeechUnderstanderListener() {

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

		@Override
		public void onError(SpeechError error) {
			// Errors use the same path as recognition, so a missing description arrives as the
			// text "null".
			String description = getErrorMsg(error);
			if (mSpeechAnalysisListener != null) {
				mSpeechAnalysisListener.onError("" + description);
			}
		}

		@Override
		public void onResult(UnderstanderResult understanderResult) {
			if (understanderResult == null) {
				logE("SpeechUnderstanderListener onResult result 为 null");
				return;
			}
			logD("analysisSpeech onResult : \t result \n ");
			logD("\t\t" + understanderResult.getResultString());
			if (mSpeechAnalysisListener != null) {
				// Parsing happens only when a listener exists; malformed JSON makes Gson throw
				// instead of calling onError.
				AnalysisResult result = new Gson().fromJson(understanderResult.getResultString(), AnalysisResult.class);
				mSpeechAnalysisListener.onResult(result);
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			logD("mSpeechAnalysisListener#onVolumeChanged");
			if(mVoiceChangeListener != null){
				mVoiceChangeListener.onVolumeChanged(volume, data);
			}
		}

		@Override
		public void onBeginOfSpeech() {
			logD("mSpeechAnalysisListener#onBeginOfSpeech");
			if(mSpeechAnalysisListener != null){
				mSpeechAnalysisListener.onBeginOfSpeech();
			}
		}

		@Override
		public void onEndOfSpeech() {
			logD("mSpeechAnalysisListener#onEndOfSpeech");
			if(mSpeechAnalysisListener != null){
				mSpeechAnalysisListener.onEndOfSpeech();
			}
		}
	};

	@Override
	public void stopAnalysisSpeech() {
		SpeechUnderstander mSU = SpeechUnderstander.createUnderstander(mContext, null);
		mSU.stopUnderstanding();
	}

	@Override
	public void cancelAnalysisSpeech() {
		SpeechUnderstander mSU = SpeechUnderstander.createUnderstander(mContext, null);
		mSU.cancel();
	}

	@Override
	public boolean isTxtAnalyzing() {
		TextUnderstander mTU = TextUnderstander.createTextUnderstander(mContext, null);
		return mTU.isUnderstanding();
	}

}
