/*
 * Carries one event set between Gson-parsed JSON and the local EventSet model. getInstance copies
 * the plain fields out of an EventSet, and toEventSet builds a new EventSet from them. The three
 * member lists are never touched by either conversion, so callers fill them through the setters or
 * addDeletedMember.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventSetResultItem {

    /**
     * Local row id of the set, mapped to EventSet's mId. It is kept apart from eventSetId, which
     * is read from the "id" key.
     */
    @SerializedName("local_id")
    private long localId;

    @SerializedName("add_members")
    private ArrayList<Long> addedMembers;

    @SerializedName("id")
    private long eventSetId;

    @SerializedName("title")
    private String title;

    @SerializedName("user_id")
    private long userId;

    /**
     * Kept as the int flag the JSON carries rather than a boolean, and passed through unchanged in
     * both directions; allowAdd is handled the same way.
     */
    @SerializedName("is_public")
    private int isPublic;

    @SerializedName("members")
    private ArrayList<Long> members;

    @SerializedName("allow_add")
    private int allowAdd;

    @SerializedName("del_members")
    private ArrayList<Long> deletedMembers;

    /**
     * Copies only the scalar fields, so members, addedMembers and deletedMembers stay null until
     * they are set.
     */
    public static EventSetResultItem getInstance(EventSet eventSet) {

        EventSetResultItem eventSetResultItem = new EventSetResultItem();
        eventSetResultItem.setLocalId(eventSet.mId);
        eventSetResultItem.setEventSetId(eventSet.getEventSetId());
        eventSetResultItem.setTitle(eventSet.getTitle());
        eventSetResultItem.setIsPublic(eventSet.getIsPublic());
        eventSetResultItem.setUserId(eventSet.getUserId());
        eventSetResultItem.setAllowAdd(eventSet.getAllowAdd());

        return eventSetResultItem;
    }

    /**
     * The color is not read from JSON: it is derived from the title through
     * EventSet.getColorForTitle. The member lists are not carried over.
     */
    public EventSet toEventSet() {

        EventSet eventSet = new EventSet();
        eventSet.setEventSetId(eventSetId);
        eventSet.setId(localId);
        eventSet.setTitle(title);
        eventSet.setIsPublic(isPublic);
        eventSet.setColor(EventSet.getColorForTitle(title));
        eventSet.setUserId(userId);
        eventSet.setAllowAdd(allowAdd);

        return eventSet;
    }

    public int getAllowAdd() {
        return allowAdd;
    }

    public void setAllowAdd(int allowAdd) {
        this.allowAdd = allowAdd;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public ArrayList<Long> getAddedMembers() {
        return addedMembers;
    }

    public void setAddedMembers(ArrayList<Long> addedMembers) {
        this.addedMembers = addedMembers;
    }

    public long getEventSetId() {
        return eventSetId;
    }

    public void setEventSetId(long eventSetId) {
        this.eventSetId = eventSetId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public ArrayList<Long> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<Long> members) {
        this.members = members;
    }

    public ArrayList<Long> getDeletedMembers() {
        return deletedMembers;
    }

    /**
     * Creates the list on first use, so it stays null until a first removal is recorded; Gson by
     * default then leaves the del_members key out. A repeated id is appended again, not merged.
     */
    public void addDeletedMember(long userId) {
        if (deletedMembers == null) {
            deletedMembers = new ArrayList<Long>();
        }

        deletedMembers.add(userId);

    }

    public void setDeletedMembers(ArrayList<Long> deletedMembers) {
        this.deletedMembers = deletedMembers;
    }

    /**
     * localId is not part of this text.
     */
    @Override
    public String toString() {
        return "EventSetResultItem{" +
                "eventSetId=" + eventSetId +
                ",title=" + title +
                ",userId=" + userId +
                ",isPublic=" + isPublic +
                ",members=" + members +
                ",allow_add=" + allowAdd +
                ",deletedMembers=" + deletedMembers +
                ",addedMembers=" + addedMembers +
                "}";
    }

}
