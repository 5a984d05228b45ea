/*
 * Describes one attendee of an event: identity, display name, flags and response status. Flag
 * getters turn a missing Boolean into false, and equality compares id, e-mail and response status
 * while the hash uses the id alone.
 */
package com.velberia.calendar.resultBean.model;

/**
 * An attendee of an event; the id is the user's id.
 */
public class Attendee {
    private String id;
    private String email;
    private String displayName;
    /**
     * Boxed so a flag the server leaves out stays null; each getter reads null as false.
     */
    private Boolean optional;
    private Boolean organizer;
    private Boolean resource;
    /**
     * Kept as text; ResponseStatusEnum.getEnum can turn it into a constant.
     */
    private String responseStatus;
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

    public boolean getOptional() {
        return optional != null && optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    public boolean getOrganizer() {
        return organizer != null && organizer;
    }

    public void setOrganizer(Boolean organizer) {
        this.organizer = organizer;
    }

    public boolean getResource() {
        return resource != null && resource;
    }

    public void setResource(Boolean resource) {
        this.resource = resource;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public boolean getSelf() {
        return self != null && self;
    }

    public void setSelf(Boolean self) {
        this.self = self;
    }

    /**
     * The same person with the same answer: id, e-mail and response status match.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is also false for null, so equals(null) returns false.
        if (!(o instanceof Attendee)) {
            return false;
        }
        Attendee other = (Attendee) o;
        return same(id, other.id) && same(email, other.email)
                && same(responseStatus, other.responseStatus);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Uses only the id, one of the fields equals compares, so equal attendees always share a hash;
     * two attendees with id "u1" but different answers are unequal yet hash alike.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
