package com.velberia.calendar.model;

/**
 * Picks one of the accounts bound to a WeChat user; delete also drops the other bindings.
 */
public class WeChatSelectAccountRequest {
    private String ticket;
    private String userId;
    /**
     * Defaults to false, so unless it is set, choosing an account leaves the other bindings in
     * place.
     */
    private boolean delete;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
