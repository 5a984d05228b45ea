/*
 * Gives subclasses logging helpers that write under one shared tag through Utils, including the
 * current thread ID.
 */
package com.velberia.calendar.speechlib;

abstract class BaseFunc {
	static String mTag = "SpeechLib";

    void logD(String msg){
		Utils.d(mTag, msg);
	}

	void logE(String msg){
		Utils.e(mTag, msg);
	}

	void logW(String msg){
		Utils.w(mTag, msg);
	}

	protected void logThread(){
		logD("ThreadID :" + Thread.currentThread().getId());
	}
}
