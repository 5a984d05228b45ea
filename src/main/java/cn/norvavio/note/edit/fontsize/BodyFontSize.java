/*
 * Holds the body-text size as a level from 1 to 5, taken from stored settings or a fixed default.
 * Each level maps to a font_setting_font_size dimension, which the inherited getPixelSize turns
 * into pixels for a Context.
 */
package cn.norvavio.note.edit.fontsize;

import com.velberia.calendar.R;
import cn.norvavio.note.base.prefs.PrefsManager;
import cn.norvavio.note.base.prefs.SettingKey;

public class BodyFontSize extends FontSetting {

    /**
     * Private so every instance comes from one of the two factories, and both of them set level.
     */
    private BodyFontSize() {
    }

    public static BodyFontSize fromPreferences() {
        BodyFontSize fontSize = new BodyFontSize();
        // The stored level is not range-checked here; an out-of-range value is handled by the
        // default branch of resIdForLevel.
        fontSize.level = PrefsManager.getStore(PrefsManager.StoreType.SP).getInt(SettingKey.FONT_BODY_TEXT_SIZE, 2);
        return fontSize;
    }

    @Override
    protected int resIdForLevel(int level) {
        switch (level) {
            case 1:
                return R.dimen.font_setting_font_size_1;
            case 2:
                return R.dimen.font_setting_font_size_2;
            case 3:
                return R.dimen.font_setting_font_size_3;
            case 4:
                return R.dimen.font_setting_font_size_4;
            case 5:
                return R.dimen.font_setting_font_size_5;
            default:
                // Any level outside 1 to 5, such as 0, resolves to the smallest size instead of
                // failing.
                return R.dimen.font_setting_font_size_1;
        }
    }

    /**
     * Create a new default BodyFontSize
     */
    public static BodyFontSize createDefault() {
        BodyFontSize fontSize = new BodyFontSize();
        fontSize.level = 2;
        return fontSize;
    }
}
