package com.velberia.calendar.filemanager.engine;

/**
 * An open directory handle of XSystem.opendir. The file systems here list a directory whole
 * (FileLoader and friends), so none of them hands one out.
 */
public class DIR {
}
