package com.velberia.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velberia.util.AppUtils;

/**
 * Base of the screens that sign in or out: they need the account permission, since the signed-in
 * user is kept as an account on the device. A refused request is answered with a toast.
 */
public class AccountPermissionActivity extends StatusBarActivity implements View.OnClickListener {
    /** The request code the screens ask for the account permission with. */
    public static final int REQUEST_ACCOUNT_PERMISSION = 5;

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * Empty, so subclasses handle only the clicks they need.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // super first keeps delivery to fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ACCOUNT_PERMISSION) {
            // permissions and grantResults pair by index. Each refused GET_ACCOUNTS entry shows a
            // toast. An interrupted request arrives with empty arrays and shows none.
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.GET_ACCOUNTS.equals(permissions[i])
                        && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showToast(this, R.string.cannt_get_account_list);
                }
            }
        }
    }
}
