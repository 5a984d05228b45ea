// Stand-in for the iFlytek MSC speech SDK: an error with its code (e.g. 10118 = nothing was said).
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public static final int NO_SPEECH = 10118;

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The description, followed by "(错误码:code)" when withCode is set. */
    public String getPlainDescription(boolean withCode) {
        return getMessage() + (withCode ? "(错误码:" + errorCode + ")" : "");
    }
}
