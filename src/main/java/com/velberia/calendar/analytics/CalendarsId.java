/*
 * Defines the event id strings passed to analytics calls, grouped into one nested class per
 * screen. Each id is made of a screen base ending in a dash and a two-digit suffix. The
 * ModuleDescription and FieldDescription annotations attach a human-readable label to each screen
 * class and to most id fields. They are kept at runtime, so the labels can be read by reflection.
 * All values are computed in static initializers when each nested class is first loaded.
 */
package com.velberia.calendar.analytics;

import com.android.utils.StringUtil;

public final class CalendarsId {
    /**
     * This prefix is shared only by the StringUtil-built bases; the later classes spell the same
     * prefix as a literal, so changing it here does not change them.
     */
    public static final String TYPE_VIEW_BASE = "CALENDAR-";

    @ModuleDescription("月视图页")
    public static final class CALENDAR_MONTH_VIEW {
        /**
         * The base passes the prefix, the screen name and a dash to StringUtil.concat, and each id
         * then adds its two-digit suffix the same way.
         */
        private static final String BASE = StringUtil.concat(TYPE_VIEW_BASE, "CALENDAR_MONTH_VIEW",
            "-");
        @FieldDescription("长按新建")
        public static final String LONG_CLICK_CREATE = StringUtil.concat(BASE, "00");
        @FieldDescription("长按拖动日程")
        public static final String LONG_CLICK_MOVE = StringUtil.concat(BASE, "01");
        @FieldDescription("滑动切换新日天")
        public static final String SLIDE_MONTH_NEW = StringUtil.concat(BASE, "02");
        @FieldDescription("滑动切换旧日天")
        public static final String SLIDE_MONTH_OLD = StringUtil.concat(BASE, "03");
        @FieldDescription("点击单元格打开日视图")
        public static final String CLICK_MONTH_VIEW_OPEN = StringUtil.concat(BASE, "04");
        @FieldDescription("日视图返回月视图")
        public static final String CLICK_DAY_RETURN_MONTH = StringUtil.concat(BASE, "05");
    }

    @ModuleDescription("抽屉设置页面")
    public static final class CALENDAR_DRAW_SETTING {
        /**
         * The suffixes 00 through 10 are each used once in this class, which keeps these ids
         * distinct.
         */
        private static final String BASE = StringUtil.concat(TYPE_VIEW_BASE, "CALENDAR_DRAW_SETTING",
                "-");
        @FieldDescription("每周起始日周一设置")
        public static final String CLICK_MONDAY_SETTING = StringUtil.concat(BASE, "00");
        @FieldDescription("每周起始日周日设置")
        public static final String CLICK_SUNDAY_SETTING = StringUtil.concat(BASE, "01");
        @FieldDescription("显示农历点击")
        public static final String CLICK_SHOW_LUNAR_BTN = StringUtil.concat(BASE, "02");
        @FieldDescription("关闭显示农历点击")
        public static final String CLICK_CLOSE_LUNAR_BTN = StringUtil.concat(BASE, "03");
        @FieldDescription("显示周数开启点击")
        public static final String CLICK_OPEN_WEEK_BTN = StringUtil.concat(BASE, "04");
        @FieldDescription("默认提醒点击")
        public static final String CLICK_DEFAULT_REMIND_BTN = StringUtil.concat(BASE, "05");
        public static String DEFAULT_REMIND_CONTENT = "";
        @FieldDescription("意见反馈点击量")
        public static final String CLICK_SUGGESTION_FEEDBACK_BTN = StringUtil.concat(BASE, "06");
        @FieldDescription("版本更新点击量")
        public static final String CLICK_VERSION_UPDATE_BTN = StringUtil.concat(BASE, "07");
        @FieldDescription("关于wps点击量")
        public static final String CLICK_ABOUT_WPS_BTN = StringUtil.concat(BASE, "08");
        @FieldDescription("扫一扫返回")
        public static final String CLICK_SCAN_BACK_BTN = StringUtil.concat(BASE, "09");
        /**
         * Built from BASE, the suffix 10 and whatever DEFAULT_REMIND_CONTENT holds when this class
         * is initialized.
         */
        @FieldDescription("默认提醒点击确定按钮点击量附选项值")
        public static final String CLICK_DEFAULT_REMIND_CONTENT = StringUtil.concat(BASE, "10",
                DEFAULT_REMIND_CONTENT);
    }

    @ModuleDescription("抽屉页面")
    public static final class CALENDAR_DRAW {
        /**
         * The drawer ids also use the suffixes 00 through 10, each once.
         */
        private static final String BASE = StringUtil.concat(TYPE_VIEW_BASE, "CALENDAR_DRAW", "-");
        @FieldDescription("点击登录按钮")
        public static final String CLICK_LOGIN_BTN = StringUtil.concat(BASE, "00");
        @FieldDescription("设置按钮")
        public static final String CLICK_SETTING_BTN = StringUtil.concat(BASE, "01");
        @FieldDescription("扫一扫按钮")
        public static final String CLICK_SCAN_BTN = StringUtil.concat(BASE, "02");
        @FieldDescription("日程按钮")
        public static final String CLICK_AGENDA_BTN = StringUtil.concat(BASE, "03");
        @FieldDescription("日按钮")
        public static final String CLICK_DAY_BTN = StringUtil.concat(BASE, "04");
        @FieldDescription("月按钮")
        public static final String CLICK_MONTH_BTN = StringUtil.concat(BASE, "05");
        @FieldDescription("日历勾选框选中")
        public static final String CLICK_CALENDAR_CHECK_BOX_PITCH = StringUtil.concat(BASE, "06");
        @FieldDescription("日历勾选框取消")
        public static final String CLICK_CALENDAR_CHECK_BOX_CANCEL = StringUtil.concat(BASE, "07");
        @FieldDescription("查看日历按钮点击")
        public static final String CLICK_CALENDAR_EDIT_BTN = StringUtil.concat(BASE, "08");
        @FieldDescription("添加日历按钮点击")
        public static final String CLICK_CALENDAR_CREATE_BTN = StringUtil.concat(BASE, "09");
        @FieldDescription("抽屉页同步按钮点击")
        public static final String CLICK_SYN_BTN = StringUtil.concat(BASE, "10");
    }

    @ModuleDescription("日历邀请成员页面")
    public static final class CALENDAR_INVITE_MEMBER {
        /**
         * From here on, bases are built with the + operator, so CLICK_OK_BTN is
         * CALENDAR-CALENDAR_INVITE_MEMBER-01.
         */
        public static final String BASE = "CALENDAR-" + "CALENDAR_INVITE_MEMBER" + "-";
        @FieldDescription("点击微信邀请按钮")
        public static final String CLICK_WEIXIN_BTN = BASE + "00";
        @FieldDescription("点击确定按钮")
        public static final String CLICK_OK_BTN = BASE + "01";
        public static String SELECTED_MEMBER_COUNT = "";
        @FieldDescription("选中的人数")
        public static final String SELECTED_MEMBER = BASE + "02" + SELECTED_MEMBER_COUNT;
    }

    @ModuleDescription("日历查看页面")
    public static final class PREVIEW_CALENDAR {
        /**
         * Suffixes here do not follow declaration order: delete uses 03, while the allow and
         * forbid switches take 04 and 05, so the suffix, not the position, identifies each id.
         */
        public static final String BASE = "CALENDAR-" + "PREVIEW_CALENDAR" +
                "-";
        @FieldDescription("点击日历名称item")
        public static final String CLICK_CALEDNAR_NAME_BTN = BASE + "00";
        @FieldDescription("点击日历说明item")
        public static final String CLICK_CALENDAR_DESCRIPTION_BTN = BASE + "01";
        @FieldDescription("点击日历颜色item")
        public static final String CLICK_CALENDAR_COLOR_BTN = BASE + "02";
        @FieldDescription("点击允许其他人添加日程按钮")
        public static final String CLICK_ALLOW_MODIFY_BTN = BASE + "04";
        @FieldDescription("点击禁止其他人添加日程按钮")
        public static final String CLICK_FORBID_MODIFY_BTN = BASE + "05";
        @FieldDescription("点击删除按钮")
        public static final String CLICK_DELETE_BTN = BASE + "03";
        @FieldDescription("点击添加成员按钮")
        public static final String CLICK_ADD_MEMBER_BTN = BASE + "06";
    }

    @ModuleDescription("添加日历页面")
    public static final class CREATE_CALENDAR {
        /**
         * Holds a single id, CALENDAR-CREATE_CALENDAR-00, for the save button.
         */
        public static final String BASE = "CALENDAR-" + "CREATE_CALENDAR" +
                "-";
        @FieldDescription("保存按钮点击量")
        public static final String CLICK_SAVE_BTN = BASE + "00";
    }
}
