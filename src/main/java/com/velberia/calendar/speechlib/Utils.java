/*
 * Static logging helpers over android.util.Log. Each level method drops the message when debug
 * logging is off or the message is null or empty, and a null or empty tag is replaced with
 * "undefined".
 */
package com.velberia.calendar.speechlib;

import android.util.Log;

class Utils {
	/**
	 * False here, so every w, e, d and i call returns without logging.
	 */
	private static boolean isDebug = false;
	public static boolean isNull(String string) {
		return string == null || "".equals(string);
	}
	
	private static boolean isInvalid(String msg){
		return !isDebug || isNull(msg);
	}
	
	public static void w(String tag, String msg){
        if(isInvalid(msg)){
            return;
        }
		Log.w(getTag(tag), msg);
	}
	public static void e(String tag, String msg){
        if(isInvalid(msg)){
            return;
        }
		Log.e(getTag(tag), msg);
	}
	
	public static void d(String tag, String msg){
        if(isInvalid(msg)){
            return;
        }
		Log.d(getTag(tag), msg);
	}
	
	public static void i(String tag, String msg){
        if(isInvalid(msg)){
            return;
        }
		Log.i(getTag(tag), msg);
	}

	public static String getTag(String tag){
		return isNull(tag) ? "undefined" : tag;
	}
}
