/*
 * Pairs a file path with its drawable through two public fields that callers set and read
 * directly.
 */
package com.velberia.calendar.filemanager.thumbnail;

import android.graphics.drawable.Drawable;

public final class ThumbnailHolder {

    public String mPath;
    
    public Drawable mDrawable;

}
