/*
 * Holds the app's custom permission name as a string constant.
 */
package com.velberia.calendar;

public final class Manifest {
	
    public static final class permission {
    	public static final String MIPUSH_RECEIVE = "com.velberia.calendar.permission.MIPUSH_RECEIVE";
    }
}
