/*
 * Declares the application ID string as an interface constant.
 */
package com.velberia.calendar.speechlib;

public interface SpeechConfig {
	
	public static final String APP_ID = "YOUR_APP_ID";

}
