package com.velberia.upgradelibrary;

import android.content.Context;

import com.velberia.upgradelibrary.utils.VersionUpgradePref;

/**
 * Takes the news of a published version: remembers it as the latest known version, which the
 * upgrade checks compare with the installed one.
 */
public class UpgradeManager {

    public static void handleUpgrade(Context context, UpgradeInfo info) {
        VersionUpgradePref pref = VersionUpgradePref.get(context);
        if (info.getVersionCode() > pref.getLatestVersionCode()) {
            pref.setLatestVersionName(info.getVersionName());
            pref.setLatestVersionCode(info.getVersionCode());
        }
    }
}
