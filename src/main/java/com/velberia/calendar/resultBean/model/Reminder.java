/*
 * Pairs a reminder method with a lead time in minutes, both nullable. The no-argument constructor
 * leaves both null for the setters to fill. equals and hashCode compare by value, so equal
 * reminders can be matched in lists or sets.
 */
package com.velberia.calendar.resultBean.model;

/**
 * One reminder of an event: method ("popup", "alarm" ...) and minutes before the start.
 */
public class Reminder {
    private String method;
    private Integer minutes;

    public Reminder() {
    }

    public Reminder(String method, Integer minutes) {
        this.method = method;
        this.minutes = minutes;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public void setMinutes(Integer minutes) {
        this.minutes = minutes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Reminder)) {
            return false;
        }
        Reminder other = (Reminder) o;
        // Each field is compared null-safely, so two reminders with both fields null are equal.
        return (method == null ? other.method == null : method.equals(other.method))
                && (minutes == null ? other.minutes == null : minutes.equals(other.minutes));
    }

    @Override
    public int hashCode() {
        // Example: "popup" with 10 gives "popup".hashCode() * 31 + 10; a null field adds 0, which
        // keeps this consistent with equals.
        return (method != null ? method.hashCode() : 0) * 31 + (minutes != null ? minutes : 0);
    }
}
