package com.android.calendar;

/**
 * A sharing rule of a calendar as the app sends it: the role ("reader", "writer", "owner") a
 * scope (key "user", value the user id) has on the calendar.
 */
public class RuleRequest {
    private String calendarId;
    private String role;
    /**
     * Starts with an empty Scope so key and value can be set directly; setScope can still replace
     * it.
     */
    private Scope scope = new Scope();

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public static class Scope {
        public String key;
        public String value;

        public Scope() {
        }

        public Scope(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
