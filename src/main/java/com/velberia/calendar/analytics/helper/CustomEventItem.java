package com.velberia.calendar.analytics.helper;

import java.lang.reflect.Field;

/**
 * One event id of the id document: its code, the module and field descriptions, and the field
 * that declares it.
 */
class CustomEventItem {
    private final String code;
    private final String name;
    private final int type;
    private final Field field;

    CustomEventItem(String code, String name, int type, Field field) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.field = field;
    }

    public String getCode() {
        return code;
    }

    public Field getField() {
        return field;
    }

    /**
     * One tab-separated row per event id: code, name, type. The declaring field is left out.
     */
    @Override
    public String toString() {
        return code + "\t" + name + "\t" + type;
    }
}
