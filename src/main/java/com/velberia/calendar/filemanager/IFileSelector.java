/*
 * Callback contract for adding, removing, clearing and querying selected file paths.
 */
package com.velberia.calendar.filemanager;

public interface IFileSelector {
    public void onAdd(String path);

    public void onDelete(String path);

    public void onClear();

    public boolean contains(String path);

    public boolean isSingleMode();
}
