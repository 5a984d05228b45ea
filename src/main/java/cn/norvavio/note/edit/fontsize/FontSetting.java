package cn.norvavio.note.edit.fontsize;

import android.content.Context;

/**
 * Shared helper for converting font setting levels to pixel sizes.
 */
public abstract class FontSetting {
    protected int level;

    /**
     * Resolves the current level through the subclass table, so the result depends on level having
     * been set by a factory before this call.
     */
    public int getPixelSize(Context ctx) {
        int res = resIdForLevel(level);
        return ctx.getResources().getDimensionPixelSize(res);
    }

    protected abstract int resIdForLevel(int level);
}
