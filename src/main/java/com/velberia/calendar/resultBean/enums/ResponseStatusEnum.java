/*
 * Maps each attendee answer to the text the server uses for it, and back.
 */
package com.velberia.calendar.resultBean.enums;

/**
 * An attendee's answer as the server writes it.
 */
public enum ResponseStatusEnum {
    ACCEPTED("accepted"),
    DECLINED("declined"),
    TENTATIVE("tentative"),
    NEEDS_ACTION("needsAction");

    private final String name;

    ResponseStatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares ignoring case in declaration order, so "NEEDSACTION" gives NEEDS_ACTION; no match,
     * null included, gives null.
     */
    public static ResponseStatusEnum getEnum(String name) {
        for (ResponseStatusEnum status : values()) {
            if (status.name.equalsIgnoreCase(name)) {
                return status;
            }
        }
        return null;
    }
}
