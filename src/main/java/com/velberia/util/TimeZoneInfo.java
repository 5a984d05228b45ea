package com.velberia.util;

/**
 * The time zone a picker hands back to its listener; e is the zone id, e.g. "Asia/Shanghai".
 */
public class TimeZoneInfo {

    public final String e;

    /**
     * The id is kept as given, without any check.
     */
    public TimeZoneInfo(String zoneId) {
        this.e = zoneId;
    }
}
