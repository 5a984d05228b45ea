/*
 * Holds one sharing rule as the server returns it: id, calendar, role, scope and status. It offers
 * getters only, so its fields are set by whatever builds it from the server's answer.
 */
package com.android.calendar;

/**
 * A sharing rule as the server keeps it; status "deleted" marks a removed rule.
 */
public class RuleResponse {
    private String id;
    private String calendarId;
    private String role;
    private RuleRequest.Scope scope;
    private String status;

    public String getId() {
        return id;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public String getRole() {
        return role;
    }

    public RuleRequest.Scope getScope() {
        return scope;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The scope is left out of this text.
        return "RuleResponse{id=" + id + ", calendarId=" + calendarId + ", role=" + role + ", status=" + status + "}";
    }
}
