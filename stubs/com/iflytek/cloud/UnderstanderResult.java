// Stand-in for the iFlytek MSC speech SDK: one speech-understanding result (JSON).
package com.iflytek.cloud;

public class UnderstanderResult {
    private final String json;

    public UnderstanderResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
