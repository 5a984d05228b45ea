/*
 * Holds the text spacing as a level from 1 to 5, taken from stored settings or a default of 4.
 * Each level maps to a font_setting_font_spacing dimension, which the inherited getPixelSize
 * converts to pixels for a Context.
 */
package cn.norvavio.note.edit.fontsize;

import com.velberia.calendar.R;
import cn.norvavio.note.base.prefs.PrefsManager;
import cn.norvavio.note.base.prefs.SettingKey;

public class FontSpacing extends FontSetting {

    private FontSpacing() {
    }

    public static FontSpacing fromPreferences() {
        FontSpacing fontSpacing = new FontSpacing();
        // No range check here; a stored value outside 1 to 5 reaches the default branch of
        // resIdForLevel and gets spacing_1.
        fontSpacing.level = PrefsManager.getStore(PrefsManager.StoreType.SP).getInt(SettingKey.FONT_SPACING_SIZE, 4);
        return fontSpacing;
    }

    @Override
    protected int resIdForLevel(int level) {
        switch (level) {
            case 1:
                return R.dimen.font_setting_font_spacing_1;
            case 2:
                return R.dimen.font_setting_font_spacing_2;
            case 3:
                return R.dimen.font_setting_font_spacing_3;
            case 4:
                return R.dimen.font_setting_font_spacing_4;
            case 5:
                return R.dimen.font_setting_font_spacing_5;
            default:
                return R.dimen.font_setting_font_spacing_1;
        }
    }

    /**
     * Create a new default FontSpacing
     */
    public static FontSpacing createDefault() {
        FontSpacing spacing = new FontSpacing();
        // Kept equal to the 4 passed to getInt in fromPreferences, so both ways of creating a
        // spacing start at the same level.
        spacing.level = 4;
        return spacing;
    }
}
