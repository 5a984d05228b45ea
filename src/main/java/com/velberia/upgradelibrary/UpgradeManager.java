package com.velberia.upgradelibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.velberia.calendar.R;
import com.velberia.device.AppInfo;
import com.velberia.upgradelibrary.dialog.InputDialog;
import com.velberia.upgradelibrary.utils.VersionUpgradePref;
import com.velberia.util.AppUtils;

/**
 * Takes the news of a published version: remembers it as the latest known version, which the
 * upgrade checks compare with the installed one, and, when a screen is in front, asks whether to
 * download it.
 */
public class UpgradeManager {

    public static void handleUpgrade(Context context, UpgradeInfo info) {
        VersionUpgradePref pref = VersionUpgradePref.get(context);
        // The stored version is only ever raised, so an answer older than one already seen does
        // not lower it.
        if (info.getVersionCode() > pref.getLatestVersionCode()) {
            pref.setLatestVersionName(info.getVersionName());
            pref.setLatestVersionCode(info.getVersionCode());
        }
        // The dialog needs a screen still showing, a version newer than the installed one and a
        // url to open. Other contexts only store the version.
        if (context instanceof Activity && !((Activity) context).isFinishing()
                && info.getVersionCode() > AppInfo.getInstance(context).getVersionCode()
                && !TextUtils.isEmpty(info.getUrl())) {
            showUpgradeDialog((Activity) context, info);
        }
    }

    private static void showUpgradeDialog(final Activity activity, final UpgradeInfo info) {
        final InputDialog dialog = new InputDialog(activity, R.style.SettingsDialog);
        dialog.show();
        dialog.setTitle(activity.getString(R.string.upgrade_new_version, info.getVersionName()));
        dialog.setMentionText(R.string.upgrade_message);
        dialog.setInputVisible(false);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                download(activity, info.getUrl());
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The download goes to the system (browser or download manager), which installs the package.
     */
    private static void download(Context context, String url) {
        try {
            // With no app to handle ACTION_VIEW for the url, the user gets a toast instead of a
            // crash.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(context, R.string.activity_not_found);
        }
    }
}
