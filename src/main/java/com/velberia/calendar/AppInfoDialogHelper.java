/*
 * Hidden info dialog. A click listener on a given view counts rapid taps and, on the third within
 * the time window, shows a dialog listing version, app id, device id, commit id and channel. The
 * tap count is an instance field shared by the listener and the dialog's dismiss handler. The
 * window start lives in the listener.
 */
package com.velberia.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.velberia.device.DeviceId;
import com.velberia.mail.utils.LogUtils;

public class AppInfoDialogHelper {

    private final static String TAG = "AppInfoDialogHelper";

    /**
     * Taps in the current window; reset when the window expires, when the dialog is triggered and
     * when it is dismissed.
     */
    private int clickCount = 0;
    private Context mContext;

    public AppInfoDialogHelper(Context context) {
        this.mContext = context;
    }

    public void initClickListener(View view) {
        if(view == null) {
            LogUtils.e(TAG, "initClickListener : view is null");
            return;
        }
        View.OnClickListener clickListener = new View.OnClickListener() {

            // Window in milliseconds, measured from the first tap of a run, not from the previous
            // tap.
            private static final long CLICK_INTERNAL = 800L;
            private static final int MIN_CLICK_COUNT = 3;
            private long firstClickTime = 0L;

            @Override
            public void onClick(View v) {
                long currentClickTime = System.currentTimeMillis();
                // Example: taps at t, t+300 and t+700 ms stay within 800 ms of the first, so the
                // count reaches 3 and the dialog opens; a tap at t+900 would instead start a new
                // run with count 1.
                if (currentClickTime - firstClickTime > CLICK_INTERNAL) {
                    clickCount = 0;
                    firstClickTime = currentClickTime;
                }
                clickCount++;
                if (clickCount >= MIN_CLICK_COUNT) {
                    clickCount = 0;
                    // Zeroing the start forces the next tap to open a new window.
                    firstClickTime = 0L;
                    showInfoDialog();
                }
            }
        };
        view.setOnClickListener(clickListener);
    }

    /**
     * Builds newline-separated "Key:value" text. The first branch adds commit id and channel from
     * manifest meta-data; any exception goes to the catch, which takes the channel from
     * DeviceId instead.
     */
    private String getDialogContent() {
        StringBuilder nameBuilder = new StringBuilder();
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_PROVIDERS
                            | PackageManager.GET_RECEIVERS | PackageManager.GET_ACTIVITIES);
            DeviceId appDeviceInfo = DeviceId.createDeviceInstance(mContext);
            nameBuilder.append("VersionName:").append(appDeviceInfo.getVersionName());
            nameBuilder.append("\nVersionCode:").append(appDeviceInfo.getVersionCode());
            nameBuilder.append("\nappId:").append(appDeviceInfo.getAppId());
            nameBuilder.append("\ndeviceId:").append(appDeviceInfo.getDeviceId());
            String commitId = applicationInfo.metaData.getString("commit_id");
            // Commit ids longer than 8 characters are cut to their first 8; shorter or null ones
            // pass through unchanged, and null appends as "null".
            String commitSubId = (commitId != null && commitId.length() > 8) ? commitId.substring(0, 8) : commitId;
            nameBuilder.append("\nCommitId:").append(commitSubId);
            nameBuilder.append("\nChannel:").append(applicationInfo.metaData.getString("channel"));
        }catch (Exception e) {
            DeviceId appDeviceInfo = DeviceId.createDeviceInstance(mContext);
            nameBuilder.append("VersionName:").append(appDeviceInfo.getVersionName());
            nameBuilder.append("\nVersionCode:").append(appDeviceInfo.getVersionCode());
            nameBuilder.append("\nChannel:").append(appDeviceInfo.getChannel());
            nameBuilder.append("\nappId:").append(appDeviceInfo.getAppId());
            nameBuilder.append("\ndeviceId:").append(appDeviceInfo.getDeviceId());
        }
        return nameBuilder.toString();
    }

    private void showInfoDialog() {
        // Reuses the confirm dialog layout with only the yes button visible and the info text
        // placed in the title view.
        final Dialog dialog = new Dialog(this.mContext, R.style.SettingsDialog);
        dialog.setContentView(R.layout.confim_dialog);
        View confirmView = dialog.findViewById(R.id.confirm_yes);
        dialog.findViewById(R.id.confirm_no).setVisibility(View.GONE);
        dialog.findViewById(R.id.confirm_no).setVisibility(View.GONE);
        dialog.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        TextView confirmTitle = (TextView) dialog.findViewById(R.id.confirm_title);
        confirmTitle.setText(getDialogContent());
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Resets the shared tap count however the dialog closes.
                clickCount = 0;
            }
        });
        // Outside touches do not dismiss; the yes button or back closes it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
