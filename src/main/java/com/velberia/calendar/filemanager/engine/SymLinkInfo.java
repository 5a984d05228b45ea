/*
 * Declares an empty class that XSystem.readlink takes as its info argument.
 */
package com.velberia.calendar.filemanager.engine;

public class SymLinkInfo {
}
