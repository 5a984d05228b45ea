/*
 * Holds a server answer with a data payload whose type the caller chooses.
 * Response.isResponseValid reads only code from it, so callers check that before using data,
 * reason or result.
 */
package com.velberia.calendar.model;

/**
 * The server's answer wrapper: {"code":0,"data":...,"reason":...,"result":...}; code 0 is success.
 */
public class Result<T> {
    private int code;
    private T data;
    private String reason;
    private String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // data is printed through its own toString, so the output depends on the payload type;
        // null fields print as "null".
        return "Result{code=" + code + ", reason=" + reason + ", result=" + result + ", data=" + data + "}";
    }
}
