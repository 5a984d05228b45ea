/*
 * Static front to a single theme provider that the application installs. Every lookup goes through
 * provider(), which fails until setProvider has run. Colours and drawables are asked for by
 * resource id plus a level or scale enum. Text and popup levels are served as ColorLevel.one, and
 * the ThemeDrawableKey values fetch whole theme pictures. Listeners for theme changes register on
 * the provider itself, not here.
 */
package cn.norvavio.note.base;

import android.graphics.drawable.Drawable;

/**
 * Colours and drawables of the note screens, taken from the theme provider the application
 * installs (setProvider).
 */
public class ThemeColors {

    public enum ColorLevel {
        one, two, three, four, five, six, seven, eight, nine, ten, eleven, twelve
    }

    public enum TextLevel {
        one
    }

    public enum DrawableScale {
        one
    }

    public enum PopupColorLevel {
        one
    }

    public enum ThemeDrawableKey {
        background, bottompic, calendar, home, titlebar
    }

    public interface ThemeChangeListener {
        void onThemeChanged();
    }

    public interface ThemeProvider {
        void register(ThemeChangeListener listener);

        void unregister(ThemeChangeListener listener);

        boolean isDefaultTheme();

        boolean isNightMode();

        int getColor(int id, ColorLevel colorLevel);

        Drawable getDrawable(int id, ColorLevel colorLevel);

        int getColor(int id, DrawableScale drawableScale);

        Drawable getDrawable(int id, DrawableScale drawableScale);

        Drawable getThemeDrawable(ThemeDrawableKey key);
    }

    /**
     * Shared by every caller, so replacing it with setProvider changes all later lookups; setting
     * null brings back the failing state.
     */
    private static ThemeProvider provider;

    public static void setProvider(ThemeProvider themeProvider) {
        provider = themeProvider;
    }

    /**
     * Any lookup made before setProvider ends here with IllegalStateException.
     */
    private static ThemeProvider provider() {
        if (provider == null) {
            throw new IllegalStateException("no theme provider installed");
        }
        return provider;
    }

    public static int getColor(int id, ColorLevel level) {
        return provider().getColor(id, level);
    }

    /**
     * The text level is not passed on: every TextLevel reads the colour at ColorLevel.one.
     */
    public static int getColor(int id, TextLevel level) {
        return provider().getColor(id, ColorLevel.one);
    }

    public static int getColor(int id, DrawableScale scale) {
        return provider().getColor(id, scale);
    }

    /**
     * Like the text level, every popup level reads at ColorLevel.one.
     */
    public static int getColor(int id, PopupColorLevel level) {
        return provider().getColor(id, ColorLevel.one);
    }

    public static Drawable getDrawable(int id, ColorLevel level) {
        return provider().getDrawable(id, level);
    }

    public static Drawable getDrawable(int id, DrawableScale scale) {
        return provider().getDrawable(id, scale);
    }

    public static Drawable getDrawable(int id, PopupColorLevel level) {
        // The popup level is dropped here too, so the drawable comes from ColorLevel.one.
        return provider().getDrawable(id, ColorLevel.one);
    }

    /** A drawable kept by the caller for later draws, e.g. the paragraph icons. */
    public static Drawable loadDrawable(int id, ColorLevel level) {
        // Makes the same provider call as getDrawable(id, level).
        return provider().getDrawable(id, level);
    }

    public static Drawable loadDrawable(int id, DrawableScale scale) {
        return provider().getDrawable(id, scale);
    }

    public static Drawable getThemeDrawable(ThemeDrawableKey key) {
        return provider().getThemeDrawable(key);
    }

    /** The default theme has no pictures of its own. */
    public static boolean isPlainTheme() {
        return provider().isDefaultTheme();
    }
}
