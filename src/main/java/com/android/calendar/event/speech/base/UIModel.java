package com.android.calendar.event.speech.base;

/**
 * model for View represent
 * 
 */
public interface UIModel {

}
