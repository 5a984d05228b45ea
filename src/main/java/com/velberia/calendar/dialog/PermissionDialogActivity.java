/*
 * Exists only to host an AlertDialog. start packs a string resource id and launches the activity.
 * onCreate builds the dialog from that id. Dismissing the dialog finishes the activity, so the
 * activity leaves the screen together with the dialog.
 */
package com.velberia.calendar.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.velberia.calendar.R;

/**
 * Tells the user that something failed for want of the account permission and offers the app's
 * settings page, where it is granted. Started from places without a screen of their own.
 */
public class PermissionDialogActivity extends Activity {
    private static final String EXTRA_MESSAGE = "extra_message";

    public static void start(Context context, int messageId) {
        Intent intent = new Intent(context, PermissionDialogActivity.class);
        intent.putExtra(EXTRA_MESSAGE, messageId);
        // Needed when context is a service or application context, which cannot start an activity
        // without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is absent, the default id fills the title as well as the message.
        int messageId = getIntent().getIntExtra(EXTRA_MESSAGE, R.string.cannt_get_account_list);
        new AlertDialog.Builder(this)
                .setTitle(messageId)
                .setMessage(R.string.cannt_get_account_list)
                .setPositiveButton(R.string.permission_go_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this package's system detail page, where permissions are granted.
                        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        startActivity(settings);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs after either button, back or an outside tap, so the empty activity
                        // never stays behind the closed dialog.
                        finish();
                    }
                })
                .show();
    }
}
