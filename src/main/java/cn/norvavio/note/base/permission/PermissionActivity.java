/*
 * Activity started by PermissionHelper. It requests the single permission named in its
 * KEY_PERMISSION extra, then finishes with that permission and its grant result as extras.
 */
package cn.norvavio.note.base.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Asks the user for one permission and returns the answer: KEY_PERMISSION and
 * KEY_PERMISSION_GRANT_STATUS (0 granted, -1 denied).
 */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a recreated activity does not ask a second time.
        if (savedInstanceState == null) {
            String permission = getIntent().getStringExtra(PermissionHelper.KEY_PERMISSION);
            ActivityCompat.requestPermissions(this, new String[]{permission}, PermissionHelper.REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent data = new Intent();
        data.putExtra(PermissionHelper.KEY_PERMISSION, getIntent().getStringExtra(PermissionHelper.KEY_PERMISSION));
        data.putExtra(PermissionHelper.KEY_PERMISSION_GRANT_STATUS,
                grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
        // The result is RESULT_OK even for a denial; callers read the answer from the extras.
        setResult(RESULT_OK, data);
        finish();
    }
}
