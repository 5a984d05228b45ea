/*
 * Contract for tracking selected paths: whether selection is active, membership tests, and adding,
 * removing or clearing entries.
 */
package com.velberia.filemanager;

public interface FileSelector {
    public boolean isSelecting();

    public boolean isSelected(String path);

    public void addSelection(String path);

    public void removeSelection(String path);
    
    public void clearSelection();
}
