package com.velberia.calendar.note.testing;
public class NoteTestApplication extends cn.norvavio.note.base.AppContext {
    public void onAppCreate() { cn.norvavio.note.base.ThemeColors.setProvider(new com.velberia.calendar.theme.ThemeResources()); }
    public String getExtraString() { return null; }
    public String getExtraValue() { return null; }
    public String getExtraLabel() { return null; }
    public String getExtraTag() { return null; }
}
