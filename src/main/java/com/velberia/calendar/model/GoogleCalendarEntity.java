/*
 * Generic wrapper around one GoogleCalendarBody of T, so the same envelope can carry different
 * payload types.
 */
package com.velberia.calendar.model;

public class GoogleCalendarEntity<T> {
    private GoogleCalendarBody<T> entity;

    public GoogleCalendarBody<T> getEntity() {
        return entity;
    }

    public void setEntity(GoogleCalendarBody<T> entity) {
        this.entity = entity;
    }

    @Override
    public String
    toString() {
        return "GoogleCalendarEntity{" +
                "entity=" + entity +
                '}';
    }
}
