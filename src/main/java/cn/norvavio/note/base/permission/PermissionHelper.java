package cn.norvavio.note.base.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks a runtime permission and, when asked to, requests it through PermissionActivity, whose
 * answer comes back to the activity's onActivityResult.
 */
public class PermissionHelper {
    static final String KEY_PERMISSION = "KEY_PERMISSION";
    static final String KEY_PERMISSION_GRANT_STATUS = "KEY_PERMISSION_GRANT_STATUS";
    static final int REQUEST_PERMISSION = 0x7e01;

    /**
     * Returns true only when already granted; false after a request means the answer is still
     * pending, not that it was denied.
     */
    public static boolean checkPermission(Activity activity, String permission, boolean request) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request) {
            Intent intent = new Intent(activity, PermissionActivity.class);
            intent.putExtra(KEY_PERMISSION, permission);
            activity.startActivityForResult(intent, REQUEST_PERMISSION);
        }
        return false;
    }

    /** True for the answer of a permission request, granted or not. */
    public static boolean isPermissionConfirmed(Intent data) {
        // Checks only that both extras are present; read the grant status to learn the outcome.
        return data != null && data.hasExtra(KEY_PERMISSION) && data.hasExtra(KEY_PERMISSION_GRANT_STATUS);
    }
}
