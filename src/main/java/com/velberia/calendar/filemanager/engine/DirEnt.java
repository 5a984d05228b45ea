package com.velberia.calendar.filemanager.engine;

/**
 * One entry read from a DIR by XSystem.readdir; never produced, as no file system opens a DIR.
 */
public class DirEnt {
}
