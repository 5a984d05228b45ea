/*
 * Stands in for the account service's signed login call (a third-party sign-in such as WeChat,
 * turned into an account session). The service is outside the app; tests feed its answers.
 */
package com.velberia.util;

import android.content.Context;

import java.util.Map;

public class WpsAccountClient {

    public interface ResponseCallback {
        void onSuccess(String responseJson);

        void onError(String error);
    }

    /** What the account service answers to a login request (the JSON text), or null for no answer. */
    public interface Responder {
        String answer(Map<String, Object> params);
    }

    private static Responder responder;

    public static void setResponder(Responder r) {
        responder = r;
    }

    /**
     * Sends the login parameters (type, access_token, unionid) and hands the service's JSON answer
     * to the callback; without an answer the call fails.
     */
    public static void postSignedRequest(Context context, Map<String, Object> params, ResponseCallback callback) {
        String answer = responder == null ? null : responder.answer(params);
        if (answer == null) {
            callback.onError("account service unavailable");
        } else {
            callback.onSuccess(answer);
        }
    }
}
