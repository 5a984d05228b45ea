package com.velberia.calendar.note.testing;

import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.base.ThemeColors;

import com.velberia.calendar.theme.ThemeResources;

/** Temporary stand-in application while the real one does not build yet. */
public class NoteTestApplication extends AppContext {
    @Override
    public void onAppCreate() {
        ThemeColors.setProvider(new ThemeResources());
    }

    @Override
    public String getExtraString() {
        return null;
    }

    @Override
    public String getExtraValue() {
        return null;
    }

    @Override
    public String getExtraLabel() {
        return null;
    }

    @Override
    public String getExtraTag() {
        return null;
    }
}
