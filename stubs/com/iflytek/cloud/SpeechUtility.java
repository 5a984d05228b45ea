// Stand-in for the iFlytek MSC speech SDK (no registry serves it): SDK start-up with the app id.
package com.iflytek.cloud;

import android.content.Context;

/**
 * Holds the parameters ("appid=...") the app starts the speech SDK with.
 */
public class SpeechUtility {

    private static SpeechUtility utility;

    private final Context context;
    private final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    /**
     * Only stores the parameters; the real call starts the SDK.
     */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context, params);
        return utility;
    }
}
