/*
 * Holds a calendar as the server keeps it: id, etag, summary, description, location, time zone,
 * owner, creator and a deleted flag, each through plain accessors, with a short text form for
 * printing.
 */
package com.velberia.calendar.resultBean.model;

/**
 * A calendar resource as the server keeps it.
 */
public class Calendar {
    private String id;
    private String etag;
    private String summary;
    private String description;
    private String location;
    private String timeZone;
    private String owner;
    private String creator;
    /**
     * Unlike the flags in CalendarListEntry, this Boolean is handed back as is by getDeleted, so
     * callers must allow for null when the server leaves it out.
     */
    private Boolean deleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Prints only id, summary and owner, so two calendars can print alike yet differ; with no
     * equals defined, comparison is by identity.
     */
    @Override
    public String toString() {
        return "Calendar{id=" + id + ", summary=" + summary + ", owner=" + owner + "}";
    }
}
