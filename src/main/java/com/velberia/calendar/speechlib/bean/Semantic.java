package com.velberia.calendar.speechlib.bean;

/**
 * Gson bean for the "semantic" object of an understander result.
 */
public class Semantic {
	/**
	 * Gson leaves it null when the result has no "slots".
	 */
	private Slots slots;

	public Slots getSlots() {
		return slots;
	}

	@Override
	public String toString() {
		return "Semantic{slots=" + slots + "}";
	}
}
