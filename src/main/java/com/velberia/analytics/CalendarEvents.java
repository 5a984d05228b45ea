/*
 * Defines the analytics event keys for calendar screens as string constants, grouped into nested
 * holder classes, one per module. Each numbered key in a holder is built at class initialization
 * by passing the holder's private prefix and a two-digit number to concatNonBlank, so keys of one
 * holder share a prefix and differ only in their suffix. Holder classes carry @ModuleDescription
 * and numbered keys @FieldDescription, both kept at runtime for reflection, while prefixes and
 * named aliases carry neither. The invite holder alone writes its key as a literal.
 */
package com.velberia.analytics;

import static com.velberia.crypto.StringUtils2.concatNonBlank;

public final class CalendarEvents {

  // 月视图
  @ModuleDescription
  public static final class CalendarMonthEvents {

    /**
     * Static fields initialize in textual order, and a simple-name reference to a later static
     * field in an initializer does not compile, so the prefix must stay above the keys that use
     * it.
     */
    private static final String monthViewPrefix =
        concatNonBlank(new String[]{"CALENDAR-", "CALENDAR_MONTH_VIEW", "-"});

    /**
     * If concatNonBlank joins its parts in order, this key reads CALENDAR-CALENDAR_MONTH_VIEW-00
     * and the last one ends in -10; the suffixes run from 00 to 10 with no gaps.
     */
    @FieldDescription
    public static final String monthViewEvent00 =
        concatNonBlank(new String[]{monthViewPrefix, "00"});
    @FieldDescription
    public static final String monthViewEvent01 =
        concatNonBlank(new String[]{monthViewPrefix, "01"});
    @FieldDescription
    public static final String monthViewEvent02 =
        concatNonBlank(new String[]{monthViewPrefix, "02"});
    @FieldDescription
    public static final String monthViewEvent03 =
        concatNonBlank(new String[]{monthViewPrefix, "03"});
    @FieldDescription
    public static final String monthViewEvent04 =
        concatNonBlank(new String[]{monthViewPrefix, "04"});
    @FieldDescription
    public static final String monthViewEvent05 =
        concatNonBlank(new String[]{monthViewPrefix, "05"});
    @FieldDescription
    public static final String monthViewEvent06 =
        concatNonBlank(new String[]{monthViewPrefix, "06"});
    @FieldDescription
    public static final String monthViewEvent07 =
        concatNonBlank(new String[]{monthViewPrefix, "07"});
    @FieldDescription
    public static final String monthViewEvent08 =
        concatNonBlank(new String[]{monthViewPrefix, "08"});
    @FieldDescription
    public static final String monthViewEvent09 =
        concatNonBlank(new String[]{monthViewPrefix, "09"});
    @FieldDescription
    public static final String monthViewEvent10 =
        concatNonBlank(new String[]{monthViewPrefix, "10"});
  }

  // 绘制设置
  @ModuleDescription
  public static final class CalendarDrawSettingEvents {

    /**
     * Same three-part shape as the month prefix; only the middle segment tells these keys apart
     * from other holders' keys with the same number.
     */
    private static final String drawSettingPrefix =
        concatNonBlank(new String[]{"CALENDAR-", "CALENDAR_DRAW_SETTING", "-"});

    /**
     * Nineteen keys, 00 through 18; the value assigned to drawSettingEvent06 is also exposed as
     * FEEDBACK below.
     */
    @FieldDescription
    public static final String drawSettingEvent00 =
        concatNonBlank(new String[]{drawSettingPrefix, "00"});
    @FieldDescription
    public static final String drawSettingEvent01 =
        concatNonBlank(new String[]{drawSettingPrefix, "01"});
    @FieldDescription
    public static final String drawSettingEvent02 =
        concatNonBlank(new String[]{drawSettingPrefix, "02"});
    @FieldDescription
    public static final String drawSettingEvent03 =
        concatNonBlank(new String[]{drawSettingPrefix, "03"});
    @FieldDescription
    public static final String drawSettingEvent04 =
        concatNonBlank(new String[]{drawSettingPrefix, "04"});
    @FieldDescription
    public static final String drawSettingEvent05 =
        concatNonBlank(new String[]{drawSettingPrefix, "05"});
    @FieldDescription
    public static final String drawSettingEvent06 =
        concatNonBlank(new String[]{drawSettingPrefix, "06"});
    @FieldDescription
    public static final String drawSettingEvent07 =
        concatNonBlank(new String[]{drawSettingPrefix, "07"});
    @FieldDescription
    public static final String drawSettingEvent08 =
        concatNonBlank(new String[]{drawSettingPrefix, "08"});
    @FieldDescription
    public static final String drawSettingEvent09 =
        concatNonBlank(new String[]{drawSettingPrefix, "09"});
    @FieldDescription
    public static final String drawSettingEvent10 =
        concatNonBlank(new String[]{drawSettingPrefix, "10"});
    @FieldDescription
    public static final String drawSettingEvent11 =
        concatNonBlank(new String[]{drawSettingPrefix, "11"});
    @FieldDescription
    public static final String drawSettingEvent12 =
        concatNonBlank(new String[]{drawSettingPrefix, "12"});
    @FieldDescription
    public static final String drawSettingEvent13 =
        concatNonBlank(new String[]{drawSettingPrefix, "13"});
    @FieldDescription
    public static final String drawSettingEvent14 =
        concatNonBlank(new String[]{drawSettingPrefix, "14"});
    @FieldDescription
    public static final String drawSettingEvent15 =
        concatNonBlank(new String[]{drawSettingPrefix, "15"});
    @FieldDescription
    public static final String drawSettingEvent16 =
        concatNonBlank(new String[]{drawSettingPrefix, "16"});
    @FieldDescription
    public static final String drawSettingEvent17 =
        concatNonBlank(new String[]{drawSettingPrefix, "17"});
    @FieldDescription
    public static final String drawSettingEvent18 =
        concatNonBlank(new String[]{drawSettingPrefix, "18"});

    /** The feedback entry (06). */
    public static final String FEEDBACK = drawSettingEvent06;
  }

  // 日历绘制事件
  @ModuleDescription
  public static final class CalendarDrawEvents {

    /**
     * Third prefix of the same shape, for the drawer keys 00 through 12.
     */
    private static final String drawPrefix =
        concatNonBlank(new String[]{"CALENDAR-", "CALENDAR_DRAW", "-"});

    /**
     * Only some keys get named aliases below; 02 through 07 are reachable solely by their numbered
     * names.
     */
    @FieldDescription
    public static final String drawEvent00 =
        concatNonBlank(new String[]{drawPrefix, "00"});
    @FieldDescription
    public static final String drawEvent01 =
        concatNonBlank(new String[]{drawPrefix, "01"});
    @FieldDescription
    public static final String drawEvent02 =
        concatNonBlank(new String[]{drawPrefix, "02"});
    @FieldDescription
    public static final String drawEvent03 =
        concatNonBlank(new String[]{drawPrefix, "03"});
    @FieldDescription
    public static final String drawEvent04 =
        concatNonBlank(new String[]{drawPrefix, "04"});
    @FieldDescription
    public static final String drawEvent05 =
        concatNonBlank(new String[]{drawPrefix, "05"});
    @FieldDescription
    public static final String drawEvent06 =
        concatNonBlank(new String[]{drawPrefix, "06"});
    @FieldDescription
    public static final String drawEvent07 =
        concatNonBlank(new String[]{drawPrefix, "07"});
    @FieldDescription
    public static final String drawEvent08 =
        concatNonBlank(new String[]{drawPrefix, "08"});
    @FieldDescription
    public static final String drawEvent09 =
        concatNonBlank(new String[]{drawPrefix, "09"});
    @FieldDescription
    public static final String drawEvent10 =
        concatNonBlank(new String[]{drawPrefix, "10"});
    @FieldDescription
    public static final String drawEvent11 =
        concatNonBlank(new String[]{drawPrefix, "11"});
    @FieldDescription
    public static final String drawEvent12 =
        concatNonBlank(new String[]{drawPrefix, "12"});

    /**
     * The drawer entries by name: 00 login, 01 settings, 08 edit and 09 create calendar, 10 sync,
     * and the two entries after them, 11 search and 12 messages.
     */
    public static final String LOGIN = drawEvent00;
    public static final String SETTINGS = drawEvent01;
    public static final String EDIT_CALENDAR = drawEvent08;
    public static final String ADD_CALENDAR = drawEvent09;
    public static final String SYNC = drawEvent10;
    public static final String SEARCH = drawEvent11;
    public static final String MESSAGES = drawEvent12;
  }


  // 邀请成员
  @ModuleDescription
  public static final class CalendarInviteEvents {

    /**
     * Public and mutable, yet read only once, when this holder class initializes; assigning it
     * afterwards leaves inviteMemberEvent unchanged.
     */
    public static String inviteSuffix = "";

    /**
     * Not a compile-time constant because inviteSuffix is not final, so the key is computed at
     * class initialization rather than inlined into callers; with the empty suffix it equals the
     * literal alone.
     */
    @FieldDescription
    public static final String
        inviteMemberEvent = "CALENDAR-CALENDAR_INVITE_MEMBER-02" + inviteSuffix;
  }
}
