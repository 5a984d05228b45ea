/*
 * Holds the heading size as a level from 1 to 5, created only from the stored setting or the
 * default factory. Levels map onto the shared font_setting_font_size scale shifted up one step, so
 * level n uses size n+1.
 */
package cn.norvavio.note.edit.fontsize;

import com.velberia.calendar.R;
import cn.norvavio.note.base.prefs.PrefsManager;
import cn.norvavio.note.base.prefs.SettingKey;

public class HeadingFontSize extends FontSetting {

    private HeadingFontSize() {
    }

    /**
     * Create from preferences
     */
    public static HeadingFontSize fromPreferences() {
        HeadingFontSize fontSize = new HeadingFontSize();
        fontSize.level = PrefsManager.getStore(PrefsManager.StoreType.SP).getInt(SettingKey.FONT_HEADING_TEXT_SIZE, 2);
        return fontSize;
    }

    @Override
    protected int resIdForLevel(int level) {
        // Example: the default level 2 resolves to font_size_3, one step above what BodyFontSize
        // picks for the same level.
        switch (level) {
            case 1:
                return R.dimen.font_setting_font_size_2;
            case 2:
                return R.dimen.font_setting_font_size_3;
            case 3:
                return R.dimen.font_setting_font_size_4;
            case 4:
                return R.dimen.font_setting_font_size_5;
            case 5:
                return R.dimen.font_setting_font_size_6;
            default:
                // Unknown levels use font_size_2, the same resource as level 1.
                return R.dimen.font_setting_font_size_2;
        }
    }

    /**
     * Create a new default HeadingFontSize
     */
    public static HeadingFontSize createDefault() {
        HeadingFontSize fontSize = new HeadingFontSize();
        fontSize.level = 2;
        return fontSize;
    }
}
