/*
 * Holds a reply made of an error number, a message id and a payload of type T, exposed through
 * plain getters and setters with no checks.
 */
package com.velberia.modle;

public class NormalResponse<T> {
    private int errno;
    private String messageid;
    private T res;

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public T getRes() {
        return res;
    }

    public void setRes(T res) {
        this.res = res;
    }
}
