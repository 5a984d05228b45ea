/*
 * Extends the per-set result with the members' User records, which Gson reads from the mem_info
 * key. toString prints only that list, not the inherited fields.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventSetFullInfoResult extends EventSetResultItem {
    @SerializedName("mem_info")
    private ArrayList<User> memberInfos;

    public ArrayList<User> getMemberInfos() {
        return memberInfos;
    }

    public void setMemberInfos(ArrayList<User> memberInfos) {
        this.memberInfos = memberInfos;
    }

    @Override
    public String toString() {
        return "EventSetFullInfoResult{" +
                "memberInfos=" + memberInfos +
                '}';
    }
}
