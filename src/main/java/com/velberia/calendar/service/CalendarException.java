/*
 * Checked exception that carries an integer error code; the no-argument constructor leaves the
 * code at 0, and neither constructor sets a message.
 */
package com.velberia.calendar.service;

public class CalendarException extends Exception {

    private int errorCode;

	public CalendarException() {
	    super();
	}

	public CalendarException(int errorCode) {
	    super();
	    this.errorCode = errorCode;
	}
	
	@Override
    public String toString() {
	    return super.toString();
    }

	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

}
