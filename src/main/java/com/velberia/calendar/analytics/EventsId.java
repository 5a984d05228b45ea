/*
 * Defines the string identifiers that record user actions in a calendar app, grouped by screen or
 * dialog into nested classes that hold only constants. Each identifier joins the shared prefix
 * TYPE_VIEW_BASE, a per-group BASE segment ending in a hyphen, and a two-digit suffix, so
 * Login.LOGIN_WITH_WECHAT resolves to "EVENT-LOGIN-00". Each group carries a ModuleDescription
 * label and each id a FieldDescription label, both in Chinese, naming the screen or action beside
 * the code string. There are no methods and no mutable state; callers read the constants directly.
 * Each is a static final String set from a constant expression, so the Java compiler inlines it
 * into referencing classes, and a changed value reaches only classes recompiled against it.
 */
package com.velberia.calendar.analytics;

/**
 * Serves purely as a namespace: it declares no instance members, and every group is a static
 * nested class, so ids are reached as EventsId.Login.LOGIN_CANCEL with no object created.
 */
public final class EventsId {

	/**
	 * First segment of every id in this file, because each group's BASE starts from it; editing it
	 * renames all ids at once, for example VIEW_DAY.EVENT_OPEN is "EVENT-VIEW_DAY-00" only while
	 * this value is "EVENT-".
	 */
	public static final String TYPE_VIEW_BASE = "EVENT-";
	
	/**
	 * Login page group ("登录页"). The suffixes do not follow declaration order: LOGIN_CANCEL is "02"
	 * while LOGIN_WITH_WPS, declared after it, is "01". The string, not the field's position,
	 * identifies the action, so reordering fields changes nothing, but editing a suffix changes
	 * what gets recorded.
	 */
	@ModuleDescription("登录页")
	public static final class Login {

		/**
		 * Resolves to "EVENT-LOGIN-". Every constant below appends a two-character suffix, which
		 * keeps ids in a group the same length and makes plain string sorting match numeric suffix
		 * order.
		 */
		public static final String BASE = TYPE_VIEW_BASE + "LOGIN-";
		@FieldDescription("微信登录按钮点击")
		public static final String LOGIN_WITH_WECHAT = BASE + "00";
		@FieldDescription("关闭按钮点击")
		public static final String LOGIN_CANCEL = BASE + "02";
		@FieldDescription("wps账号登录点击")
		public static final String LOGIN_WITH_WPS = BASE + "01";
		/**
		 * Unlike the click ids around it, the label describes the login result coming back, so
		 * "EVENT-LOGIN-03" marks an outcome rather than a tap.
		 */
		@FieldDescription("微信登录成果结果返回")
		public static final String LOGIN_WITH_WECHAT_OK = BASE + "03";
		@FieldDescription("关联账号点击")
		public static final String LOGIN_AND_BIND_WPS_ACCOUNT = BASE + "04";
		@FieldDescription("直接登录点击")
		public static final String LOGIN_DIRECTLY = BASE + "05";
		@FieldDescription("关联此账号点击")
		public static final String BIND_WPS_ACCOUNT = BASE + "07";
	}
	
	/**
	 * 主页面
	 */
	@ModuleDescription("主页面")
	public static final class VIEW_MAIN {
		/**
		 * Main screen group, BASE "EVENT-VIEW_MAIN-". Suffixes run "00" to "19" in declaration
		 * order, so a new main-screen action needs a suffix not yet used here, such as "20", to
		 * stay distinct.
		 */
		public static final String BASE = TYPE_VIEW_BASE + "VIEW_MAIN-";
		@FieldDescription("浏览日视图")
		public static final String VIEW_DAY_VIEW = BASE + "00";
		@FieldDescription("浏览月视图")
		public static final String VIEW_MONTH_VIEW = BASE + "01";
		@FieldDescription("标记为已完成")
		public static final String MARK_DONE = BASE + "02";
		@FieldDescription("取消标记已完成")
		public static final String MARK_UNDONE = BASE + "03";
		@FieldDescription("事件列表向左滑动")
		public static final String EVENT_LIST_SWIPE_LEFT = BASE + "04";
		@FieldDescription("事件列表向右滑动")
		public static final String EVENT_LIST_SWIPE_RIGHT = BASE + "05";
		@FieldDescription("半屏月视图向左滑动")
		public static final String MONTH_VIEW_SWIPE_LEFT = BASE + "06";
		@FieldDescription("半屏月视图向右滑动")
		public static final String MONTH_VIEW_SWIPE_RIGHT = BASE + "07";
		@FieldDescription("点击个人中心")
		public static final String CLICK_USER_CENTER = BASE + "08";
		/**
		 * Several main-screen names also appear in VIEW_MONTH with different suffixes: this
		 * CLICK_TO_TODAY is "EVENT-VIEW_MAIN-09" and VIEW_MONTH.CLICK_TO_TODAY is
		 * "EVENT-VIEW_MONTH-10". Code that treats the same action on both screens alike must
		 * compare the constants, not their suffixes.
		 */
		@FieldDescription("返回今天")
		public static final String CLICK_TO_TODAY = BASE + "09";
		@FieldDescription("切换视图")
		public static final String CLICK_SWITCH_MODE = BASE + "10";
		@FieldDescription("消息中心")
		public static final String CLICK_MESSAGE_CENTER = BASE + "11";
		@FieldDescription("事件详情")
		public static final String CLICK_EVENT_INFO_ACTIVITY = BASE + "12";
		@FieldDescription("新建事件")
		public static final String CLICK_CREATE_NEW_EVENT = BASE + "13";
		@FieldDescription("往上滑动")
		public static final String SLIDE_UP = BASE + "14";
		@FieldDescription("往下滑动")
		public static final String SLIDE_DOWN = BASE + "15";
		@FieldDescription("向右滑动")
		public static final String SLIDE_RIGHT = BASE + "16";
		@FieldDescription("抽屉按钮")
		public static final String OPEN_DRAWER = BASE + "17";
		@FieldDescription("今天没有安排")
		public static final String NO_PLAN_TODAY = BASE + "18";
		/**
		 * Long press on the main screen's create button ("主页新建按钮长按"). It is the last main-screen
		 * id, "EVENT-VIEW_MAIN-19".
		 */
		@FieldDescription("主页新建按钮长按")
		public static final String FAB_LONG_PRESS = BASE + "19";
	}

	/**
	 * 日视图
	 */
	@ModuleDescription("天视图")
	public static final class VIEW_DAY {
		/**
		 * Day view group. Suffixes "00" to "07" pair with VIEW_MONTH name for name, so
		 * equal-suffix events on the two views differ only in BASE: EVENT_OPEN is
		 * "EVENT-VIEW_DAY-00" here and "EVENT-VIEW_MONTH-00" there.
		 */
		public static final String BASE = TYPE_VIEW_BASE + "VIEW_DAY-";
		@FieldDescription("打开")
		public static final String EVENT_OPEN = BASE + "00";
		@FieldDescription("月切换按钮点击量")
		public static final String EVENT_CHANGE_TO_MONTH_VIEW = BASE + "01";
		@FieldDescription("点击新建事件按钮")
		public static final String EVENT_CLICK_CREATE_EVENT_BTN = BASE + "02";
		@FieldDescription("新建事件")
		public static final String EVENT_CREATE_EVENT = BASE + "03";
		@FieldDescription("打开事件详情")
		public static final String EVENT_OPEN_EVENT_DETAIL = BASE + "04";
		@FieldDescription("点击主题按钮")
		public static final String EVENT_CLICK_EVENT_SET_BTN = BASE + "05";
		@FieldDescription("点击筛选按钮")
		public static final String EVENT_CLICK_FILTER_BTN = BASE + "06";
		@FieldDescription("选择筛选主题")
		public static final String EVENT_FILTER_EVENT_SET = BASE + "07";
		@FieldDescription("长按新建")
		public static final String CREATE_WITH_LONG_PRESS = BASE + "08";
		@FieldDescription("长按拖动日程条")
		public static final String DRAG_EVENT = BASE + "09";
		/**
		 * SLIDE_TO_OLD is declared first but takes "11", and SLIDE_TO_NEW takes "10". Swiping to a
		 * newer day therefore records "EVENT-VIEW_DAY-10" and swiping to an older day records
		 * "EVENT-VIEW_DAY-11", as the labels 新一天 and 旧一天 show.
		 */
		@FieldDescription("滑动切换旧一天")
		public static final String SLIDE_TO_OLD = BASE + "11";
		@FieldDescription("滑动切换新一天")
		public static final String SLIDE_TO_NEW = BASE + "10";
	}

	/**
	 * 月视图
	 */
	@ModuleDescription("月视图")
	public static final class VIEW_MONTH {
		/**
		 * Month view group, BASE "EVENT-VIEW_MONTH-". Its first eight ids mirror VIEW_DAY.
		 * Suffixes "08" to "12" cover the mode switch, create, today, message center and user
		 * center buttons, which the main screen records under other numbers.
		 */
		public static final String BASE = TYPE_VIEW_BASE + "VIEW_MONTH-";
		@FieldDescription("打开")
		public static final String EVENT_OPEN = BASE + "00";
		@FieldDescription("天切换按钮点击量")
		public static final String EVENT_CHANGE_TO_DAY_VIEW = BASE + "01";
		@FieldDescription("点击新建事件按钮")
		public static final String EVENT_CLICK_CREATE_EVENT_BTN = BASE + "02";
		@FieldDescription("新建事件")
		public static final String EVENT_CREATE_EVENT = BASE + "03";
		@FieldDescription("打开事件详情")
		public static final String EVENT_OPEN_EVENT_DETAIL = BASE + "04";
		@FieldDescription("点击主题按钮")
		public static final String EVENT_CLICK_EVENT_SET_BTN = BASE + "05";
		@FieldDescription("点击筛选按钮")
		public static final String EVENT_CLICK_FILTER_BTN = BASE + "06";
		@FieldDescription("选择筛选主题")
		public static final String EVENT_FILTER_EVENT_SET = BASE + "07";
		@FieldDescription("点击切换视图按钮")
		public static final String CLICK_SWITCH_MODE = BASE + "08";
		@FieldDescription("点击新建按钮")
		public static final String CLICK_CREATE_NEW_EVENT = BASE + "09";
		@FieldDescription("点击返回今天按钮")
		public static final String CLICK_TO_TODAY = BASE + "10";
		@FieldDescription("点击消息中心按钮")
		public static final String CLICK_MESSAGE_CENTER = BASE + "11";
		@FieldDescription("点击个人中心按钮")
		public static final String CLICK_USER_CENTER = BASE + "12";
	}

	/**
	 * 事件
	 */
	@ModuleDescription("事件")
	public static final class EVENT_EVENT {
		/**
		 * Holds one id, "EVENT-EVENT_EVENT-00", for a delete button ("删除按钮").
		 */
		public static final String BASE = TYPE_VIEW_BASE + "EVENT_EVENT-";
		@FieldDescription("删除按钮")
		public static final String EVENT_DELETE_EVENT = BASE + "00";
	}

	/**
	 * 新建主日程页面
	 */
	@ModuleDescription("新建主日程页面")
	public static final class EVENT_NEW_EVENT {
		/**
		 * New-event page group. Its BASE segment is "NEW_EVENT-", not the class name, so
		 * CLICK_SAVE_BTN is "EVENT-NEW_EVENT-01". Every field here has a twin in VIEW_EDIT_EVENT
		 * with the same name and suffix, so one control on the create and edit pages differs only
		 * in BASE.
		 */
		public static final String BASE = TYPE_VIEW_BASE + "NEW_EVENT-";
		@FieldDescription("点击取消键")
		public static final String CLICK_CANCEL_BTN = BASE + "00";
		@FieldDescription("点击保存键")
		public static final String CLICK_SAVE_BTN = BASE + "01";
		@FieldDescription("点击颜色")
		public static final String CLICK_COLOR_BTN = BASE + "02";
		@FieldDescription("日程内容")
		public static final String CLICK_EVENT_TITLE = BASE + "03";
		@FieldDescription("点击开始时间")
		public static final String CLICK_START_TIME = BASE + "04";
		@FieldDescription("点击结束时间")
		public static final String CLICK_END_TIME = BASE + "05";
		@FieldDescription("点击时区")
		public static final String CLICK_TIME_ZONE = BASE + "06";
		/**
		 * Suffixes "07" to "09" belong to the separate time-zone page opened by CLICK_TIME_ZONE
		 * ("06"): cancel, confirm, and tapping a zone entry.
		 */
		@FieldDescription("时区设置页面取消按钮点击")
		public static final String TIMEZONE_PAGE_CLICK_CANCEL = BASE + "07";
		@FieldDescription("时区设置页面确定按钮点击")
		public static final String TIMEZONE_PAGE_CLICK_SAVE = BASE + "08";
		@FieldDescription("时区设置页面时区item点击")
		public static final String TIMEZONE_PAGE_CLICK_TIMEZONE_TYPE = BASE + "09";
		@FieldDescription("提醒按钮点击")
		public static final String CLICK_REMINDER_ITEM = BASE + "10";
		@FieldDescription("提醒页面点击提醒item选项")
		public static final String REMINDER_PAGE_CLICK_REMINDER_TYPE = BASE + "11";
		/**
		 * The label means "reminder type after saving", so this id, like SELECTED_EVENT_COLOR
		 * ("39") and DATE_PICK_PAGE_SELECTED_TIMEZONE ("28"), names a chosen setting rather than a
		 * button press.
		 */
		@FieldDescription("保存后的提醒类型")
		public static final String SET_REMIND_TYPE = BASE + "12";
		@FieldDescription("提醒页面确定按钮点击")
		public static final String REMINDER_PAGE_CLICK_OK = BASE + "13";
		@FieldDescription("重复按钮点击")
		public static final String CLICK_RECURRENCE_ITEM = BASE + "14";
		@FieldDescription("重复设置页面返回按钮点击量")
		public static final String RECURRENCE_PAGE_CLICK_CANCEL = BASE + "15";
		@FieldDescription("重复设置页面确定按钮点击量")
		public static final String RECURRENCE_PAGE_CLICK_OK = BASE + "16";
		@FieldDescription("重复设置页面每天item点击量")
		public static final String RECURRENCE_PAGE_CLICK_RECURRENCE_TYPE = BASE + "17";
		@FieldDescription("重复设置页面截止时间item点击量")
		public static final String RECURRENCE_PAGE_CLICK_UNTIL = BASE + "18";
		@FieldDescription("地点按钮点击")
		public static final String CLICK_LOCATION_ITEM = BASE + "19";
		@FieldDescription("地点设置页面保存按钮点击")
		public static final String LOCATION_PAGE_CLICK_SAVE = BASE + "20";
		@FieldDescription("点击删除日程按钮")
		public static final String CLICK_DELETE_EVENT = BASE + "21";
		@FieldDescription("点击创建子日程按钮")
		public static final String CLICK_CREATE_SUB_EVENT = BASE + "22";
		@FieldDescription("点击成员按钮")
		public static final String CLICK_MEMBER_BTN = BASE + "23";
		@FieldDescription("点击返回键")
		public static final String CLICK_BACK_BTN = BASE + "24";
		@FieldDescription("点击选择日历")
		public static final String CLICK_SELECT_CALENDAR_BTN = BASE + "25";
		/**
		 * Suffixes "26" to "30" belong to the date-picker popup ("时间弹窗"): the all-day switch,
		 * time-zone entry, selected zone, OK and cancel.
		 */
		@FieldDescription("时间弹窗-开启全天按钮")
		public static final String DATE_PICK_PAGE_OPEN_ALL_DAY_BTN = BASE + "26";
		@FieldDescription("时间弹窗-点击时区item")
		public static final String DATE_PICK_PAGE_CLICK_TIMEZONE_BTN = BASE + "27";
		@FieldDescription("时间弹窗-选中的时区")
		public static final String DATE_PICK_PAGE_SELECTED_TIMEZONE = BASE + "28";
		@FieldDescription("时间弹窗-点击确定按钮")
		public static final String DATE_PICK_PAGE_CLICK_OK_BTN = BASE + "29";
		@FieldDescription("时间弹窗-点击取消按钮")
		public static final String DATE_PICK_PAGE_CLICK_CANCEL_BTN = BASE + "30";
		@FieldDescription("地点设置页面保存按钮点击")
		public static final String LOCATION_PAGE_CLICK_BACK_BTN = BASE + "31";
		/**
		 * Suffixes "32" to "38" give one id per recurrence choice, in the order never, daily,
		 * weekly, monthly, yearly, lunar, custom, as the labels show. For example, choosing weekly
		 * records "EVENT-NEW_EVENT-34".
		 */
		@FieldDescription("重复设置页面-设置从不")
		public static final String RECURRENCE_PAGE_SET_NONE = BASE + "32";
		@FieldDescription("重复设置页面-设置每天")
		public static final String RECURRENCE_PAGE_SET_DAYLY = BASE + "33";
		@FieldDescription("重复设置页面-设置每周")
		public static final String RECURRENCE_PAGE_SET_WEEKLY = BASE + "34";
		@FieldDescription("重复设置页面-设置每月")
		public static final String RECURRENCE_PAGE_SET_MONTHLY = BASE + "35";
		@FieldDescription("重复设置页面-设置每年")
		public static final String RECURRENCE_PAGE_SET_YEARLY = BASE + "36";
		@FieldDescription("重复设置页面-设置农历")
		public static final String RECURRENCE_PAGE_SET_LUNAR = BASE + "37";
		@FieldDescription("重复设置页面-设置自定义")
		public static final String RECURRENCE_PAGE_SET_CUSTOM = BASE + "38";
		@FieldDescription("选择的颜色值")
		public static final String SELECTED_EVENT_COLOR = BASE + "39";
		/**
		 * Resolves to "EVENT-NEW_EVENT-41"; its twin in VIEW_EDIT_EVENT is
		 * "EVENT-VIEW_EDIT_EVENT-41".
		 */
		@FieldDescription("备注按钮点击")
		public static final String CLICK_NOTE_BUTTON = BASE + "41";
	}

	/**
	 * 主日程编辑页
	 */
	@ModuleDescription("主日程编辑页")
	public static final class VIEW_EDIT_EVENT {
		/**
		 * Edit page for a main event. BASE is split across two lines but is still one constant
		 * expression, "EVENT-VIEW_EDIT_EVENT-". Because the field list copies EVENT_NEW_EVENT name
		 * for name and suffix for suffix, a shared form can choose the group by whether it is
		 * creating or editing and keep the same field name.
		 */
		public static final String BASE = TYPE_VIEW_BASE
				+ "VIEW_EDIT_EVENT-";
		@FieldDescription("点击取消键")
		public static final String CLICK_CANCEL_BTN = BASE + "00";
		@FieldDescription("点击保存键")
		public static final String CLICK_SAVE_BTN = BASE + "01";
		@FieldDescription("点击颜色")
		public static final String CLICK_COLOR_BTN = BASE + "02";
		@FieldDescription("日程内容")
		public static final String CLICK_EVENT_TITLE = BASE + "03";
		@FieldDescription("点击开始时间")
		public static final String CLICK_START_TIME = BASE + "04";
		@FieldDescription("点击结束时间")
		public static final String CLICK_END_TIME = BASE + "05";
		@FieldDescription("点击时区")
		public static final String CLICK_TIME_ZONE = BASE + "06";
		@FieldDescription("时区设置页面取消按钮点击")
		public static final String TIMEZONE_PAGE_CLICK_CANCEL = BASE + "07";
		@FieldDescription("时区设置页面确定按钮点击")
		public static final String TIMEZONE_PAGE_CLICK_SAVE = BASE + "08";
		@FieldDescription("时区设置页面时区item点击")
		public static final String TIMEZONE_PAGE_CLICK_TIMEZONE_TYPE = BASE + "09";
		@FieldDescription("提醒按钮点击")
		public static final String CLICK_REMINDER_ITEM = BASE + "10";
		@FieldDescription("提醒页面点击提醒item选项")
		public static final String REMINDER_PAGE_CLICK_REMINDER_TYPE = BASE + "11";
		@FieldDescription("保存后的提醒类型")
		public static final String SET_REMIND_TYPE = BASE + "12";
		@FieldDescription("提醒页面确定按钮点击")
		public static final String REMINDER_PAGE_CLICK_OK = BASE + "13";
		@FieldDescription("重复按钮点击")
		public static final String CLICK_RECURRENCE_ITEM = BASE + "14";
		@FieldDescription("重复设置页面返回按钮点击量")
		public static final String RECURRENCE_PAGE_CLICK_CANCEL = BASE + "15";
		@FieldDescription("重复设置页面确定按钮点击量")
		public static final String RECURRENCE_PAGE_CLICK_OK = BASE + "16";
		@FieldDescription("重复设置页面每天item点击量")
		public static final String RECURRENCE_PAGE_CLICK_RECURRENCE_TYPE = BASE + "17";
		/**
		 * The label counts settings of the end-date entry rather than clicks, but the id is still
		 * "EVENT-VIEW_EDIT_EVENT-18", with the same suffix as the new-event page.
		 */
		@FieldDescription("重复设置页面截止时间item设置量")
		public static final String RECURRENCE_PAGE_CLICK_UNTIL = BASE + "18";
		@FieldDescription("地点按钮点击")
		public static final String CLICK_LOCATION_ITEM = BASE + "19";
		@FieldDescription("地点设置页面保存按钮点击")
		public static final String LOCATION_PAGE_CLICK_SAVE = BASE + "20";
		@FieldDescription("点击删除日程按钮")
		public static final String CLICK_DELETE_EVENT = BASE + "21";
		@FieldDescription("点击创建子日程按钮")
		public static final String CLICK_CREATE_SUB_EVENT = BASE + "22";
		@FieldDescription("点击成员按钮")
		public static final String CLICK_MEMBER_BTN = BASE + "23";
		@FieldDescription("点击返回键")
		public static final String CLICK_BACK_BTN = BASE + "24";
		@FieldDescription("点击选择日历")
		public static final String CLICK_SELECT_CALENDAR_BTN = BASE + "25";
		@FieldDescription("时间弹窗-开启全天按钮")
		public static final String DATE_PICK_PAGE_OPEN_ALL_DAY_BTN = BASE + "26";
		@FieldDescription("时间弹窗-点击时区item")
		public static final String DATE_PICK_PAGE_CLICK_TIMEZONE_BTN = BASE + "27";
		@FieldDescription("时间弹窗-选中的时区")
		public static final String DATE_PICK_PAGE_SELECTED_TIMEZONE = BASE + "28";
		@FieldDescription("时间弹窗-点击确定按钮")
		public static final String DATE_PICK_PAGE_CLICK_OK_BTN = BASE + "29";
		@FieldDescription("时间弹窗-点击取消按钮")
		public static final String DATE_PICK_PAGE_CLICK_CANCEL_BTN = BASE + "30";
		@FieldDescription("地点设置页面保存按钮点击")
		public static final String LOCATION_PAGE_CLICK_BACK_BTN = BASE + "31";
		@FieldDescription("重复设置页面-设置从不")
		public static final String RECURRENCE_PAGE_SET_NONE = BASE + "32";
		@FieldDescription("重复设置页面-设置每天")
		public static final String RECURRENCE_PAGE_SET_DAYLY = BASE + "33";
		@FieldDescription("重复设置页面-设置每周")
		public static final String RECURRENCE_PAGE_SET_WEEKLY = BASE + "34";
		@FieldDescription("重复设置页面-设置每月")
		public static final String RECURRENCE_PAGE_SET_MONTHLY = BASE + "35";
		@FieldDescription("重复设置页面-设置每年")
		public static final String RECURRENCE_PAGE_SET_YEARLY = BASE + "36";
		@FieldDescription("重复设置页面-设置农历")
		public static final String RECURRENCE_PAGE_SET_LUNAR = BASE + "37";
		@FieldDescription("重复设置页面-设置自定义")
		public static final String RECURRENCE_PAGE_SET_CUSTOM = BASE + "38";
		@FieldDescription("选择的颜色值")
		public static final String SELECTED_EVENT_COLOR = BASE + "39";
		@FieldDescription("备注按钮点击")
		public static final String CLICK_NOTE_BUTTON = BASE + "41";
	}

	/**
	 * Create and edit page for sub-events ("子日程新建编辑页"), BASE "EVENT-VIEW_EDIT_SUB_EVENT-". It
	 * tracks a smaller set of controls than the main event pages: title, times, color, save,
	 * cancel, back and delete, with delete at "06".
	 */
	@ModuleDescription("子日程新建编辑页")
	public static final class VIEW_EDIT_SUB_EVENT {
		public static final String BASE = TYPE_VIEW_BASE+ "VIEW_EDIT_SUB_EVENT-";
		@FieldDescription("点击取消键")
		public static final String CLICK_CANCEL_BTN = BASE + "00";
		@FieldDescription("点击保存键")
		public static final String CLICK_SAVE_BTN = BASE + "01";
		@FieldDescription("点击颜色")
		public static final String CLICK_COLOR_BTN = BASE + "02";
		@FieldDescription("日程内容")
		public static final String CLICK_EVENT_TITLE = BASE + "03";
		@FieldDescription("点击开始时间")
		public static final String CLICK_START_TIME = BASE + "04";
		@FieldDescription("点击结束时间")
		public static final String CLICK_END_TIME = BASE + "05";
		@FieldDescription("点击返回键")
		public static final String CLICK_BACK_BTN = BASE + "00";
		@FieldDescription("点击删除子日程按钮")
		public static final String CLICK_DELETE_SUB_EVENT = BASE + "06";
	}

	/**
	 * 主题列表
	 */
	@ModuleDescription("主题列表")
	public static final class VIEW_EVENT_SET_LIST {
		/**
		 * List of event sets, labelled 主题 ("theme"), the term these labels use for an event set.
		 * EVENT_OPEN, "EVENT-VIEW_EVENT_SET_LIST-00", counts openings ("打开次数").
		 */
		public static final String BASE = TYPE_VIEW_BASE
				+ "VIEW_EVENT_SET_LIST-";
		@FieldDescription("打开次数")
		public static final String EVENT_OPEN = BASE + "00";
		@FieldDescription("新建主题按钮点击量")
		public static final String EVENT_CREATE_EVENT_SET = BASE + "01";
	}

	/**
	 * 主题分组详情页面
	 */
	@ModuleDescription("主题分组详情页面")
	public static final class VIEW_EVENT_SET_DETAIL {
		/**
		 * Event set detail page. Suffix "01" is the share button and "02" an option picked from
		 * the share choices, so a share that goes through records both ids in that order.
		 */
		public static final String BASE = TYPE_VIEW_BASE
				+ "VIEW_EVENT_SET_DETAIL-";
		@FieldDescription("打开次数")
		public static final String EVENT_OPEN = BASE + "00";
		@FieldDescription("点击分享按钮")
		public static final String CLICK_SHARE_BTN = BASE + "01";
		@FieldDescription("点击分享选项")
		public static final String CLICK_SHARE_ITEM = BASE + "02";
		@FieldDescription("成员管理点击量")
		public static final String EVENT_BUTTON_SHARE_MEMBER_MANAGE_CLICK = BASE + "03";
		@FieldDescription("添加事件按钮点击")
		public static final String CLICK_NEW_EVENT_BTN = BASE + "04";
	}

	/**
	 * 主题成员管理页面
	 */
	@ModuleDescription("主题-成员页面")
	public static final class VIEW_EVENT_SET_MEMBER_MANAGE{
		/**
		 * Member page of an event set. Unlike the other groups, its EVENT_OPEN uses "01", giving
		 * "EVENT-VIEW_EVENT_SET_MEMBER_MANAGE-01". Code that expects every open id to end in "-00"
		 * will not match this one.
		 */
		public static final String BASE = TYPE_VIEW_BASE+ "VIEW_EVENT_SET_MEMBER_MANAGE-";
		@FieldDescription("打开次数")
		public static final String EVENT_OPEN = BASE + "01";
		@FieldDescription("编辑主题名称")
		public static final String CLICK_EDIT_EVENT_SET_TITLE = BASE + "02";
		/**
		 * Records a change to the switch that lets other members add events, whichever way it is
		 * turned; the id does not say which way.
		 */
		@FieldDescription("改变允许其他成员添加事件选前")
		public static final String CLICK_ALLOW_ADD_BTN= BASE + "03";
		@FieldDescription("删除主题")
		public static final String CLICK_DELETE= BASE + "04";
		/**
		 * The label means unsubscribe ("取消订阅"), so this id,
		 * "EVENT-VIEW_EVENT_SET_MEMBER_MANAGE-05", records leaving a subscribed event set from the
		 * member page.
		 */
		@FieldDescription("取消订阅")
		public static final String CANCEL_ATTENTION= BASE + "05";
	}

	/**
	 * 主题发现列表
	 */
	@ModuleDescription("主题发现列表")
	public static final class VIEW_DISCOVERY_LIST{
		/**
		 * Discovery list of event sets. Subscribe ("01") and unsubscribe ("02") are separate ids,
		 * so the two directions can be counted apart.
		 */
		public static final String BASE = TYPE_VIEW_BASE+ "VIEW_DISCOVERY_LIST-";
		@FieldDescription("打开次数")
		public static final String EVENT_OPEN = BASE + "00";
		@FieldDescription("发现条目点击订阅")
		public static final String DISCOVERY_ADD_SUBSCRIBE = BASE + "01";
		@FieldDescription("发现条目点击取消订阅")
		public static final String DISCOVERY_CANCEL_SUBSCRIBE = BASE + "02";

	}

	/**
	 * 个人中心
	 */
	@ModuleDescription("个人中心")
	public static final class VIEW_USER_CENTER {
		/**
		 * User center group, suffixes "00" to "13" in declaration order. The last two switch the
		 * display mode from here, agenda ("日程") and month ("月").
		 */
		public static final String BASE = TYPE_VIEW_BASE
				+ "VIEW_USER_CENTER-";
		@FieldDescription("打开次数")
		public static final String EVENT_OPEN = BASE + "00";
		@FieldDescription("点击扫一扫")
		public static final String CLICK_SCAN_QR = BASE + "01";
		@FieldDescription("头像")
		public static final String CLICK_USER_AVATAR = BASE + "02";
		@FieldDescription("账户")
		public static final String CLICK_USER_NAME = BASE + "03";
		@FieldDescription("退出登录")
		public static final String CLICK_LOG_OUT = BASE + "04";
		@FieldDescription("同步")
		public static final String CLICK_SYNC = BASE + "05";
		@FieldDescription("每周起始日")
		public static final String CLICK_WEEK_START_DATE = BASE + "06";
		@FieldDescription("意见反馈")
		public static final String CLICK_SUGGEST_FEEDBACK = BASE + "07";
		@FieldDescription("检查更新")
		public static final String CLICK_CHECK_VERSION = BASE + "08";
		/**
		 * "09" and "10" are the two answers to the upgrade prompt that can follow
		 * CLICK_CHECK_VERSION ("08"): go to upgrade, or cancel.
		 */
		@FieldDescription("去升级")
		public static final String CLICK_UPGRADE_YES = BASE + "09";
		@FieldDescription("取消升级")
		public static final String CLICK_UPGRADE_CANCEL = BASE + "10";
		@FieldDescription("点击登录")
		public static final String CLICK_LOG_IN = BASE + "11";
		@FieldDescription("点击日程")
		public static final String CLICK_MODE_AGENDA = BASE + "12";
		@FieldDescription("点击月")
		public static final String CLICK_MODE_MONTH = BASE + "13";

	}

	/**
	 * 添加备注弹框
	 */
	@ModuleDescription("添加备注弹框")
	public static final class NOTE_EDITOR {

		/**
		 * Note dialog group, BASE "EVENT-NOTE-", ids "EVENT-NOTE-00" to "EVENT-NOTE-03".
		 * Confirming an image note ("01") and tapping the upload control ("02") are separate ids,
		 * so starting an upload and finishing one can be counted apart.
		 */
		public static final String BASE = TYPE_VIEW_BASE + "NOTE-";
		@FieldDescription("添加备注－清单－确定按钮点击")
		public static final String ADD_NOTE_OK = BASE + "00";
		@FieldDescription("添加备注－图片－确定按钮点击")
		public static final String ADD_NOTE_IMAGE = BASE + "01";
		@FieldDescription("添加备注－上传图片点击")
		public static final String ADD_NOTE_IMAGE_UPLOAD = BASE + "02";
		@FieldDescription("添加备注－清单－确定按钮点击")
		public static final String ADD_NOTE_CANCEL = BASE + "03";
	}
	/**
	 * 消息中心页面
	 */
	@ModuleDescription("消息中心页面")
	public static final class MESSAGE_CENTER {

		/**
		 * One id, "EVENT-MESSAGE_CENTER-00", for tapping a message entry.
		 */
		public static final String BASE = TYPE_VIEW_BASE + "MESSAGE_CENTER-";
		@FieldDescription("点击消息item")
		public static final String CLICK_MESSAGE_ITEM = BASE + "00";
	}
	/**
	 * 主日程详情页
	 */
	@ModuleDescription("主日程详情页")
	public static final class VIEW_EVENT_INFO {
		/**
		 * Detail page of a main event. As on the login page, the suffixes skip around:
		 * CLICK_EDIT_BTN is "02" and CLICK_MORE_BTN, declared after it, is "01".
		 */
		public static final String BASE = TYPE_VIEW_BASE + "VIEW_EVENT_INFO-";
		@FieldDescription("点击返回键")
		public static final String CLICK_BACK_BTN = BASE + "00";
		@FieldDescription("点击编辑按钮")
		public static final String CLICK_EDIT_BTN = BASE + "02";
		@FieldDescription("点击更多按钮")
		public static final String CLICK_MORE_BTN = BASE + "01";
		@FieldDescription("点击删除按钮")
		public static final String CLICK_DELETE_BTN = BASE + "03";
		@FieldDescription("点击取消按钮")
		public static final String CLICK_CANCEL_BTN = BASE + "04";
		@FieldDescription("点击查看成员列表")
		public static final String CLICK_MEMBER_LIST = BASE + "05";
		@FieldDescription("点击邀请成员按钮")
		public static final String CLICK_INVITE_MEMBER = BASE + "06";
		/**
		 * Suffixes "07" to "14" belong to the invite-member page reached through
		 * CLICK_INVITE_MEMBER ("06"). "07" and "08" record the allow and forbid choices for adding
		 * or changing events, and "10" to "13" record one share channel each.
		 */
		@FieldDescription("邀请成员页面允许添加修改事件")
		public static final String INVITE_MEMBER_PAGE_ALLOW_MODIFY = BASE + "07";
		@FieldDescription("邀请成员页面禁止添加修改事件")
		public static final String INVITE_MEMBER_PAGE_FORBID_MODIFY = BASE + "08";
		@FieldDescription("邀请成员页面点击分享类型")
		public static final String INVITE_MEMBER_PAGE_SHARE_TYPE = BASE + "09";
		@FieldDescription("邀请成员页面点击微信分享")
		public static final String INVITE_MEMBER_PAGE_SHARE_WX = BASE + "10";
		@FieldDescription("邀请成员页面点击QQ分享")
		public static final String INVITE_MEMBER_PAGE_SHARE_QQ = BASE + "11";
		@FieldDescription("邀请成员页面点击二维码分享")
		public static final String INVITE_MEMBER_PAGE_SHARE_QR = BASE + "12";
		@FieldDescription("邀请成员页面点击更多分享")
		public static final String INVITE_MEMBER_PAGE_SHARE_MORE = BASE + "13";
		@FieldDescription("邀请成员页面最近联系人列表点击邀请按钮")
		public static final String INVITE_MEMBER_PAGE_CLICK_INVITE_BTN = BASE + "14";
		@FieldDescription("添加子日程")
		public static final String CLICK_CREATE_SUB_EVENT = BASE + "15";
		@FieldDescription("点击查看子日程item")
		public static final String CLICK_SUB_EVENT_ITEM = BASE + "16";
		@FieldDescription("点击点击item查看地图")
		public static final String CLICK_LOOK_LOCATION_MAP = BASE + "17";
		@FieldDescription("点击menu菜单上的标记按钮")
		public static final String CLICK_MENU_MARK_BTN = BASE + "18";
		@FieldDescription("点击menu菜单上的取消按钮")
		public static final String CLICK_MENU_UNMARK_BTN = BASE + "19";
		@FieldDescription("点击menu菜单上的底部的取消标记按钮")
		public static final String CLICK_BOTTOM_UNMARK_BTN = BASE + "20";
		/**
		 * Suffixes "21" to "26" cover notes shown on the detail page: add, mark done, open an
		 * image, swipe, delete and edit. They use the same BASE as the other detail-page ids.
		 */
		@FieldDescription("添加备注")
		public static final String CLICK_ADD_NOTE_BTN = BASE+ "21";
		@FieldDescription("查看日程－标记完成备注")
		public static final String NOTE_DONE = BASE+ "22";
		@FieldDescription("查看日程－点击图片备注")
		public static final String  NOTE_IMAGE_ITEM_CLICK = BASE+ "23";
		@FieldDescription("查看日程－左滑动备注操作")
		public static final String  NOTE_ITEM_SWIPED = BASE+ "24";
		@FieldDescription("查看日程－左滑动备注操作")
		public static final String  NOTE_ITEM_DELETE = BASE+ "25";
		@FieldDescription("查看日程－修改备注操作")
		public static final String  NOTE_ITEM_UPDATE = BASE+ "26";

	}


	/**
	 * 主题编辑页面
	 */
	@ModuleDescription("主题编辑页面")
    public static final class VIEW_EDIT_EVENT_SET {
		/**
		 * Event set edit page. Saving a new set ("00") and saving changes to an existing one
		 * ("01") get separate ids, so the caller must know which of the two cases it is in.
		 */
		public static final String BASE = TYPE_VIEW_BASE
				+ "VIEW_EDIT_EVENT_SET-";
		@FieldDescription("新建主题保存")
		public static final String EVENT_CREATE_NEW_EVENT_SET = BASE + "00";
		@FieldDescription("修改主题保存")
		public static final String EVENT_SAVE_EVENT_SET_EDIT = BASE + "01";
    }



	/**
	 * 日程页（主题）
	 */
	@ModuleDescription("日程页（主题）")
	public static final class SCHEDULE_EVENT_SET_PAGE {
		/**
		 * Schedule page for event sets. "00" opens the add menu, "01" and "02" are items picked
		 * from that menu, and "03" is the acknowledge button ("我知道了").
		 */
		public static final String BASE = TYPE_VIEW_BASE
				+ "SCHEDULE_EVENT_SET_PAGE-";
		@FieldDescription("添加菜单点击")
		public static final String CLICK_MENU_BTN = BASE + "00";
		@FieldDescription("添加菜单-新建主题按钮点击")
		public static final String CLICK_NEW_EVENT_SET_MENU_ITEM = BASE + "01";
		@FieldDescription("添加菜单-扫一扫点击")
		public static final String CLICK_SCAN_MENU_ITEM = BASE + "02";
		@FieldDescription("我知道了按钮点击")
		public static final String CLICK_I_KNOW = BASE + "03";
	}


	/**
	 * List of all events. EVENT_LOAD_MORE ("02") counts pulls that load more past events, and "01"
	 * counts taps on the event set selector at the top.
	 */
	@ModuleDescription("全部事件列表")
	public static final class VIEW_ALL_EVENT_LIST {
		public static final String BASE = TYPE_VIEW_BASE
				+ "VIEW_ALL_EVENT_LIST-";
		@FieldDescription("打开全部事件列表")
		public static final String EVENT_OPEN = BASE + "00";
		@FieldDescription("头部选择器点击量")
		public static final String EVENT_TOP_EVENT_SET_SELECTOR_CLICK = BASE + "01";
		@FieldDescription("下拉加载更多过去事件操作数量")
		public static final String EVENT_LOAD_MORE = BASE + "02";
	}

	/**
	 * 语音界面
	 */
	@ModuleDescription("语音界面")
	public static final class VIEW_SPEECH {
		/**
		 * Voice input screen, BASE "EVENT-VIEW_SPEECH-". "00" to "03" are button taps. "04" and
		 * "05" record whether a time could be extracted from the speech, so they mark outcomes
		 * rather than taps.
		 */
		public static final String BASE = TYPE_VIEW_BASE
				+ "VIEW_SPEECH-";
		@FieldDescription("确定按钮")
		public static final String CLICK_ENSURE = BASE + "00";
		@FieldDescription("取消按钮")
		public static final String CLICK_CANCEL = BASE + "01";
		@FieldDescription("编辑按钮")
		public static final String CLICK_EDIT = BASE + "02";
		@FieldDescription("重录话筒")
		public static final String CLICK_RETAPE = BASE + "03";
		@FieldDescription("提取时间成功")
		public static final String SUCCESS_TO_EXTRACT_TIME = BASE + "04";
		@FieldDescription("提取时间失败")
		public static final String FAIL_TO_EXTRACT_TIME = BASE + "05";

	}
	/**
	 * 桌面挂件
	 */
	@ModuleDescription("桌面挂件")
	public static final class VIEW_WIDGET {
		/**
		 * Home-screen widget group, BASE "EVENT-VIEW_WIDGET-". "00" is the add button, and "01",
		 * whose label reads 点击日成条, is a tap on an event bar shown in the widget.
		 */
		public static final String BASE = TYPE_VIEW_BASE
				+ "VIEW_WIDGET-";
		@FieldDescription("添加按钮")
		public static final String CLICK_ADD = BASE + "00";
		@FieldDescription("点击日成条")
		public static final String CLICK_AGENT = BASE + "01";

	}
}
