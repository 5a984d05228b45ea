/*
 * Names one person tied to an event or calendar through four nullable fields with plain accessors
 * and no checks. self is a Boolean wrapper, so getSelf may return null, and a caller that unboxes
 * it must test for null first.
 */
package com.velberia.calendar.resultBean.model;

/**
 * The organizer, creator or owner of an event or calendar.
 */
public class UserProfile {
    private String id;
    private String email;
    private String displayName;
    private Boolean self;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getSelf() {
        return self;
    }

    public void setSelf(Boolean self) {
        this.self = self;
    }
}
