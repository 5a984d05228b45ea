package com.velberia.calendar.resultBean.enums;

/**
 * The status of an event as the server writes it.
 */
public enum EventStatusEnum {
    CONFIRMED("confirmed"),
    TENTATIVE("tentative"),
    CANCELLED("cancelled");

    private final String name;

    EventStatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The status of that name (any case), or null.
     */
    public static EventStatusEnum getEnum(String name) {
        // A null name never matches, since equalsIgnoreCase(null) is false, so it also returns
        // null instead of throwing.
        for (EventStatusEnum status : values()) {
            if (status.name.equalsIgnoreCase(name)) {
                return status;
            }
        }
        return null;
    }
}
