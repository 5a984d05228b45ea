/*
 * Declares an empty class that XSystem.utime takes as its times argument.
 */
package com.velberia.calendar.filemanager.engine;

public class UTimeInfo {
}
