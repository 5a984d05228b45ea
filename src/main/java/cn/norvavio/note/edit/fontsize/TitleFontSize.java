/*
 * Holds the title size as a level from 1 to 5. Levels map onto the shared font_setting_font_size
 * scale two steps up, so level n uses size n+2, one step above HeadingFontSize and two above
 * BodyFontSize at the same level.
 */
package cn.norvavio.note.edit.fontsize;

import com.velberia.calendar.R;
import cn.norvavio.note.base.prefs.PrefsManager;
import cn.norvavio.note.base.prefs.SettingKey;

public class TitleFontSize extends FontSetting {

    private TitleFontSize() {
    }

    public static TitleFontSize fromPreferences() {
        TitleFontSize fontSize = new TitleFontSize();
        fontSize.level = PrefsManager.getStore(PrefsManager.StoreType.SP).getInt(SettingKey.FONT_TITLE_TEXT_SIZE, 2);
        return fontSize;
    }

    @Override
    protected int resIdForLevel(int level) {
        // Example: the default level 2 gives font_size_4, and level 5 reaches font_size_7, the
        // highest resource used here.
        switch (level) {
            case 1:
                return R.dimen.font_setting_font_size_3;
            case 2:
                return R.dimen.font_setting_font_size_4;
            case 3:
                return R.dimen.font_setting_font_size_5;
            case 4:
                return R.dimen.font_setting_font_size_6;
            case 5:
                return R.dimen.font_setting_font_size_7;
            default:
                // Out-of-range levels fall back to the resource of level 1.
                return R.dimen.font_setting_font_size_3;
        }
    }

    /**
     * Create a new default TitleFontSize
     */
    public static TitleFontSize createDefault() {
        TitleFontSize fontSize = new TitleFontSize();
        fontSize.level = 2;
        return fontSize;
    }
}
