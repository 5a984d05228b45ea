/*
 * Builds service URLs from a fixed host, choosing the experimental upgrade-check path when
 * Utils.isExp finds the channel named "exp". Loading the class also loads nativelib.
 */
package com.velberia.calendar.feedback;

import android.content.Context;

public class URLMapController {

    public static String getUrlHost(Context con) {
        return "http://app.mailhost.example/";
    }

    public static String getUpgradeURL(Context con) {
        String host = getUrlHost(con);
        String upgradeExp = "wpsmail-api/upgrade/exp/check";
        String upgradeNormal = "wpsmail-api/upgrade/check";
        if (Utils.isExp(con))
            return host + upgradeExp;
        else
            return host + upgradeNormal;
    }

    static {
        System.loadLibrary("nativelib");
    }
}
