/*
 * Names the custom-event stats table and its columns; implementing Table also brings in the ID
 * column name.
 */
package com.velberia.KSO.stat.tables;

public class CustomEventTable implements Table
{

  public final static String TABLE_NAME = "CustomEvents";

  public final static String CUSTOM_EVENT_OVERALL_VERSION = "CustomEventOverallVersion";
  public final static String EVENT_NAME = "EventName";
  public final static String EVENT_VALUE = "EventValue";
  
}
