/*
 * Holds the best sub-event candidate found so far during a scan; set stores one candidate and
 * marks it settled, and isNearer decides whether a new distance beats it.
 */
package com.android.calendar.agenda;

public class SubEvent {
	boolean isSettled;

    String title;
    long startInMillis = Long.MAX_VALUE;
    boolean isAllDay;
    long distanceToParentEvent = Long.MAX_VALUE;

	public void set(String title, long startInMillis, boolean isAllDay,
			long distanceToParentEvent) {
		this.title = title;
		this.startInMillis = startInMillis;
		this.isAllDay = isAllDay;
		this.distanceToParentEvent = distanceToParentEvent;
		isSettled = true;
	}
	
	/**
	 * Unsettled, anything wins; on other days a smaller distance wins; today, a stored negative
	 * (already started) loses to any larger distance, e.g. -3600000 to -600000 or 1800000, while a
	 * stored non-negative loses only to a smaller non-negative one.
	 */
	public boolean isNearer(long tempDistance, boolean inToday){
    	if(!isSettled){ return true; }
    	if(!inToday){
    		//not today
    		return tempDistance < distanceToParentEvent;
    	}else{
    		if(distanceToParentEvent < 0){
    			return tempDistance > distanceToParentEvent;
    		}else{
    			return tempDistance >= 0 && tempDistance < distanceToParentEvent;
    		}
    	}
    }
}
