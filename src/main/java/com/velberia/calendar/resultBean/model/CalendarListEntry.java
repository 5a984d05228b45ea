/*
 * Holds one calendar from the user's list as the server sends it, with display details, access
 * role, flags and the account it belongs to. Flag getters read a missing Boolean as a default:
 * selected defaults to true, the others to false. getCalendarId falls back to the entry id, and
 * toString prints only id, summary and access role.
 */
package com.velberia.calendar.resultBean.model;

/**
 * A calendar in the user's list as the server sends it; festival calendars carry their own account.
 */
public class CalendarListEntry {
    /**
     * Entry id; also stands in as the calendar id when calendarId is null.
     */
    private String id;
    private String calendarId;
    private String etag;
    private String summary;
    private String summaryOverride;
    private String description;
    private String colorId;
    private String backgroundColor;
    /**
     * Kept as text; AccessRoleEnum.getEnum can turn it into a constant, and gives null for text it
     * does not know.
     */
    private String accessRole;
    /**
     * Boxed flags stay null when the server omits them; each getter picks its own default for that
     * case.
     */
    private Boolean primary;
    private Boolean selected;
    private Boolean deleted;
    private String creator;
    private String source;
    private String account;
    private String accountName;
    private String accountType;
    /**
     * The accessors getSync_id and setSync_id keep the underscore spelling of this field.
     */
    private String sync_id;
    private Boolean festival;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The server id of the calendar; the entry's own id when none is given. */
    public String getCalendarId() {
        // Id "c1" with no calendarId gives "c1"; an empty calendarId is not null and is returned
        // as is.
        return calendarId != null ? calendarId : id;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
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

    public String getSummaryOverride() {
        return summaryOverride;
    }

    public void setSummaryOverride(String summaryOverride) {
        this.summaryOverride = summaryOverride;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColorId() {
        return colorId;
    }

    public void setColorId(String colorId) {
        this.colorId = colorId;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getAccessRole() {
        return accessRole;
    }

    public void setAccessRole(String accessRole) {
        this.accessRole = accessRole;
    }

    public boolean getPrimary() {
        return primary != null && primary;
    }

    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    /** A calendar is shown unless the server says it is not selected. */
    public boolean getSelected() {
        // Null and true both give true, so only an explicit false gives false, unlike primary,
        // deleted and festival, which need an explicit true.
        return selected == null || selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public boolean getDeleted() {
        return deleted != null && deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getSync_id() {
        return sync_id;
    }

    public void setSync_id(String sync_id) {
        this.sync_id = sync_id;
    }

    /**
     * The one flag read through an is-prefixed getter; null gives false.
     */
    public boolean isFestival() {
        return festival != null && festival;
    }

    public void setFestival(Boolean festival) {
        this.festival = festival;
    }

    /**
     * No equals is defined, so two entries with the same id are still different objects to sets
     * and maps.
     */
    @Override
    public String toString() {
        return "CalendarListEntry{id=" + id + ", summary=" + summary + ", accessRole=" + accessRole + "}";
    }
}
