/*
 * Maps each access role to the text the server uses for it, and back.
 */
package com.velberia.calendar.resultBean.enums;

/**
 * The user's role on a calendar as the server writes it.
 */
public enum AccessRoleEnum {
    OWNER("owner"),
    WRITER("writer"),
    READER("reader"),
    FREE_BUSY_READER("freeBusyReader");

    private final String name;

    AccessRoleEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches ignoring case, so "OWNER" or "Owner" gives OWNER; unknown text or null gives null.
     */
    public static AccessRoleEnum getEnum(String name) {
        for (AccessRoleEnum role : values()) {
            if (role.name.equalsIgnoreCase(name)) {
                return role;
            }
        }
        return null;
    }
}
