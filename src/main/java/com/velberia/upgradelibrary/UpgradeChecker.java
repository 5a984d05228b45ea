package com.velberia.upgradelibrary;

import android.app.Activity;

import com.velberia.device.AppInfo;
import com.velberia.upgradelibrary.utils.VersionUpgradePref;

/**
 * Tells whether a newer version than the installed one is known (UpgradeManager stores the
 * latest published version).
 */
public class UpgradeChecker {

    public static boolean hasNewVersion(Activity activity) {
        int latest = VersionUpgradePref.get(activity).getLatestVersionCode();
        return latest > AppInfo.getInstance(activity).getVersionCode();
    }

    /**
     * Releases what a screen's checks hold; the checks keep nothing per screen.
     */
    public static void cleanUp(Activity activity) {
    }
}
