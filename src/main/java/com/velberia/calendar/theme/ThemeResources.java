/*
 * A fixed theme provider. It always reports the default, non-night theme, keeps no listeners, and
 * resolves every color and drawable straight from the application resources through AppContext.
 * The ColorLevel and DrawableScale arguments are accepted but ignored. getThemeDrawable maps each
 * known key to a fixed drawable.
 */
package com.velberia.calendar.theme;

import android.graphics.drawable.Drawable;

import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.base.ThemeColors;
import cn.norvavio.note.base.ThemeColors.ColorLevel;
import cn.norvavio.note.base.ThemeColors.DrawableScale;
import cn.norvavio.note.base.ThemeColors.ThemeChangeListener;
import cn.norvavio.note.base.ThemeColors.ThemeDrawableKey;

import com.velberia.calendar.R;

public class ThemeResources implements ThemeColors.ThemeProvider {

    /**
     * Listener registration is a no-op, so this provider never calls back a ThemeChangeListener.
     */
    @Override
    public void register(ThemeChangeListener listener) {

    }

    @Override
    public void unregister(ThemeChangeListener listener) {

    }

    @Override
    public boolean isDefaultTheme() {
        return true;
    }

    @Override
    public boolean isNightMode() {
        return false;
    }

    @Override
    public int getColor(int id, ColorLevel colorLevel) {
        // colorLevel is ignored, so every level yields the plain resource color.
        return
                AppContext.getInstance().getResources().getColor(id);
    }

    @Override
    public Drawable getDrawable(int id, ColorLevel colorLevel) {
        // mutate() gives the caller a drawable whose state changes, such as tint or alpha, do not
        // spread to other drawables loaded from the same resource.
        return AppContext.getInstance().getResources().getDrawable(id).mutate();
    }

    @Override
    public int getColor(int id, DrawableScale drawableScale) {
        // drawableScale is ignored here as well.
        return AppContext.getInstance().getResources().getColor(id);
    }

    @Override
    public Drawable getDrawable(int id, DrawableScale drawableScale) {
        return AppContext.getInstance().getResources().getDrawable(id).mutate();
    }

    @Override
    public Drawable getThemeDrawable(ThemeDrawableKey key) {
        Drawable d = null;
        // The background key gets public_background_drawable, while bottompic, calendar, home and
        // titlebar all get the transparent drawable. Unlike getDrawable, these results are not
        // mutated.
        switch (key) {
            case background:
                return AppContext
                        .getInstance()
                        .getResources()
                        .getDrawable(
                                R.drawable.public_background_drawable);
            case bottompic:
                return AppContext
                        .getInstance()
                        .getResources()
                        .getDrawable(R.drawable.public_transparent);
            case calendar:
                return AppContext
                        .getInstance()
                        .getResources()
                        .getDrawable(R.drawable.public_transparent);
            case home:
                return AppContext
                        .getInstance()
                        .getResources()
                        .getDrawable(R.drawable.public_transparent);
            case titlebar:
                return AppContext
                        .getInstance()
                        .getResources()
                        .getDrawable(R.drawable.public_transparent);
            // Any other key falls through and the method returns null.
            default:
                break;
        }
        return d;
    }
}
