/*
 * Receives speech-understanding events: a parsed AnalysisResult, an error message, and the start
 * and end of listening.
 */
package com.velberia.calendar.speechlib.api;

import com.velberia.calendar.speechlib.bean.AnalysisResult;

public interface SpeechAnalysisListener{
	
	/*
     * 成功结果
     * */
    void onResult(AnalysisResult result);
    
    /*
     * 错误消息
     * */
    void onError(String errorMsg);
	
	/**
	 * 在监听开始时回调
	 */
	void onBegin();

	/**
	 * 在监听结束时回调
	 */
	void onEnd();
}
