/*
 * Wraps a single enabled flag, and equals and hashCode depend only on that flag.
 */
package com.velberia.calendar.model;

public class BugtagsResponse {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "BugtagsResponse{" +
                "enabled=" + enabled +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BugtagsResponse that = (BugtagsResponse) o;

        return enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: true hashes to 1 and false to 0.
        return (enabled ? 1 : 0);
    }
}
