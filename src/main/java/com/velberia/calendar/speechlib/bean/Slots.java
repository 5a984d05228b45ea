package com.velberia.calendar.speechlib.bean;

/**
 * Gson bean for the "slots" of an understander result: the time and the content of the event.
 */
public class Slots {
	/**
	 * Gson leaves both fields null when the result lacks them.
	 */
	private Datetime datetime;
	private String content;

	public Datetime getDatetime() {
		return datetime;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "Slots{datetime=" + datetime + ", content='" + content + "'}";
	}
}
