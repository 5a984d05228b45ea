/*
 * Decides whether the app holds a permission by checking the runtime grant and, from API 19, the
 * matching app-op mode. It then asks for missing permissions and reports the results. initOpMap
 * fills the shared permission-to-op table that hasOpPermission reads, so op modes are checked only
 * after it runs; until then the runtime grant alone counts. requestPermissions shows the system
 * dialog when given an Activity, and otherwise broadcasts each missing permission, which the
 * shared PermissionReceiver, once registered on AllInOneActivity, turns into an explanation toast.
 * onRequestPermissionsResult rechecks each answer and routes it to the granted or denied callback.
 */
package com.android.calendar.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.android.calendar.AllInOneActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.util.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PermissionHelper {
    public interface PermissionGrantedCallback {
        void onPermissionGranted(int requestCode, String permission);
    }

    public interface PermissionDeniedCallback {
        void onPermissionDenied(int requestCode, String permission);
    }

    /**
     * Maps a permission name to an AppOpsManager op string and stays empty until initOpMap runs. A
     * permission absent from it, or mapped to null, is checked by runtime grant alone.
     */
    private static final HashMap<String, String> permissionOps = new HashMap();
    /**
     * The op mode a permission must have to count as held. 0 is AppOpsManager.MODE_ALLOWED.
     */
    private static int lastOpResult = 0;
    private PermissionHelper() {
    }

    /**
     * Holder idiom: the instance is created when SingletonHolder is first loaded, which the JVM
     * does once and thread-safely.
     */
    public static PermissionHelper getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static PermissionHelper instance = new PermissionHelper();
    }

    /**
     * Below API 19 the table stays empty. Most op names are read by reflection, so a constant the
     * running platform lacks stores null for that permission. Fine location uses a literal op
     * string.
     */
    public static void initOpMap() {
        if (isAppOpsSupported()) {
            String getAccountsOp =getOpStr("OPSTR_GET_ACCOUNTS");
            permissionOps.put("android.permission.GET_ACCOUNTS", getAccountsOp);
            permissionOps.put("android.permission.ACCESS_FINE_LOCATION", "android:fine_location");
            String readCalendarOp =getOpStr("OPSTR_READ_CALENDAR");
            permissionOps.put("android.permission.READ_CALENDAR", readCalendarOp);
            String sendSmsOp = getOpStr("OPSTR_SEND_SMS");
            permissionOps.put("android.permission.SEND_SMS",sendSmsOp);
            String readExternalStorageOp = getOpStr("OPSTR_READ_EXTERNAL_STORAGE");
            permissionOps.put("android.permission.READ_EXTERNAL_STORAGE",readExternalStorageOp);
            String recordAudioOp = getOpStr("OPSTR_RECORD_AUDIO");
            permissionOps.put("android.permission.RECORD_AUDIO", recordAudioOp);
            String cameraOp = getOpStr("OPSTR_CAMERA");
            permissionOps.put("android.permission.CAMERA", cameraOp);
            String systemAlertWindowOp = getOpStr("OPSTR_SYSTEM_ALERT_WINDOW");
            permissionOps.put("android.permission.SYSTEM_ALERT_WINDOW",systemAlertWindowOp);
            String writeSettingsOp = getOpStr("OPSTR_WRITE_SETTINGS");
            permissionOps.put("android.permission.WRITE_SETTINGS",writeSettingsOp);
            lastOpResult = 0;
        }
    }

    // Reads an AppOpsManager OPSTR_* constant by reflection, since not every platform version has it.
    @RequiresApi
    private static String getOpStr(String opStr){
        String opStrResult = null;
        try {
            Class<AppOpsManager> appOpsManagerClass = AppOpsManager.class;
            Field field = appOpsManagerClass.getField(opStr);
            // The OPSTR_* fields are public static Strings, so get takes null for the instance. On
            // any failure the trace is printed and null is returned.
            opStrResult = (String) field.get(null);
        } catch (NoSuchFieldException| IllegalAccessException | ClassCastException e) {
            e.printStackTrace();
        }
        return opStrResult;
    }

    /**
     * Returns 1 when every permission is already held. Returns 0 when at least one was missing and
     * a request or broadcast was made. The system's answer arrives later in the Activity's result
     * callback, which onRequestPermissionsResult is built to process.
     */
    public int requestPermissions(Context context, int requestCode, String... permissions) {
        ArrayList<String> permissionsToRequest = new ArrayList();
        AppOpsManager appOpsManager = null;
        // The service is fetched only from API 19. A null manager makes hasOpPermission skip the
        // op check.
        if (isAppOpsSupported()) {
            appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        }

        boolean permissionMissing = false;
        String[] permissionArray = permissions;
        int count = permissions.length;


        String permission;
        String explanation;
        // Every missing permission is collected, not just the first, so one request covers them
        // all. Empty varargs leave permissionMissing false and return 1.
        for(int index = 0; index < count; ++index) {
            permission = permissionArray[index];
            if (!this.hasOpPermission(context, appOpsManager, permission)) {
                permissionsToRequest.add(permission);
                permissionMissing = true;
            }
        }

        if (permissionMissing) {
            if (context instanceof Activity) {
                Activity activity = (Activity)context;


                ArrayList pendingPermissions = permissionsToRequest;
                count = pendingPermissions.size();

                for(int number = 0; number < count; ++number) {
                    permission = (String)pendingPermissions.get(number);
                    if (this.isRationaleNotNeeded(activity, permission)) {
                        explanation = getExplanation(activity, permission);
                        if (explanation != null) {
                        }
                    }
                }

                if (permissionsToRequest.size() > 0) {
                    // Only the missing permissions are requested. The caller's requestCode comes
                    // back unchanged with the results.
                    ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
                }
            } else {
                // Without an Activity there is no dialog to show, so each missing permission is
                // broadcast. Nothing appears unless the receiver is registered.
                Iterator iterator = permissionsToRequest.iterator();

                while(iterator.hasNext()) {
                    String requestPermission = (String)iterator.next();

                    sendPermissionBroadcast(context,requestPermission);
                }
            }

            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Both checks must pass: checkSelfPermission must return 0 (PERMISSION_GRANTED), and a mapped
     * op's mode must equal lastOpResult. An exception from the op query is printed and leaves the
     * op check passing, so the runtime grant alone then decides.
     */
    private boolean hasOpPermission(Context context, AppOpsManager appOpsManager, String permission) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        boolean result = true;
        int requiredPermState = ContextCompat.checkSelfPermission(context, permission);
        int requiredOpState = lastOpResult;
        if (appOpsManager != null && currentAPIVersion >= 19) {
            String op = permissionOps.get(permission);
            if (!TextUtils.isEmpty(op)) {
                try {
                    // checkOpNoThrow reports a blocked mode as a return value rather than an
                    // exception. Binder.getCallingUid is the app's own uid when no binder call is
                    // being served.
                    int opMode = appOpsManager.checkOpNoThrow(op, Binder.getCallingUid(), context.getPackageName());
                    if (opMode != requiredOpState) {
                        result = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result && requiredPermState == 0;
    }

    /**
     * Checks one permission by the same rules as requestPermissions without asking for anything.
     */
    public boolean hasPermission(Context context, String requiredPermission) {
        AppOpsManager appOpsManager = null;
        if (isAppOpsSupported()) {
            appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        }

        return this.hasOpPermission(context, appOpsManager, requiredPermission);
    }

    /**
     * True when the system would not show a rationale. That covers both a first request and a
     * denial marked never ask again.
     */
    public boolean isRationaleNotNeeded(Activity activity, String permission) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Empty arrays, as when a request is interrupted, give one denied callback with a null
     * permission. Otherwise results pair with permissions by index up to the shorter array. A
     * grant counts only if its result is 0 and the app op is also allowed, so an op blocked in
     * settings still reports denied.
     */
    public void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults, PermissionGrantedCallback grantedCallback, PermissionDeniedCallback deniedCallback) {
        if (permissions.length > 0 && grantResults.length > 0) {
            AppOpsManager appOpsManager = null;
            if (isAppOpsSupported()) {
                appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            }

            int count = Math.min(permissions.length, grantResults.length);

            for(int index = 0; index < count; ++index) {
                String permission = permissions[index];
                if (grantResults.length > 0 && grantResults[index] == 0 && this.hasOpPermission(context, appOpsManager, permission)) {
                    if (grantedCallback != null) {
                        grantedCallback.onPermissionGranted(requestCode, permission);
                    }
                } else if (deniedCallback != null) {
                    deniedCallback.onPermissionDenied(requestCode, permission);
                }
            }
        } else if (deniedCallback != null) {
            deniedCallback.onPermissionDenied(requestCode, null);
        }

    }

    /**
     * Maps a permission name to its explanation string, or to null for names not listed. The null
     * check comes first because switching on a null String throws NullPointerException.
     */
    private static String getExplanation(Context context, String sRequestCode) {
        String explanation = null;
        if(sRequestCode == null){
            return null;
        }
        switch (sRequestCode) {
            case "android.permission.READ_CALENDAR": explanation = context.getResources().getString(R.string.explanation_calendar_permission);
                break;
            case "android.permission.RECORD_AUDIO": explanation = context.getResources().getString(R.string.explanation_record_permission);
                break;
            case Manifest.permission.CAMERA: explanation = context.getResources().getString(R.string.explanation_camera_permission);
                break;
            case Manifest.permission.GET_ACCOUNTS: explanation = context.getResources().getString(R.string.explanation_account_permission);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION: explanation = context.getResources().getString(R.string.explanation_location_permission);
                break;
            case Manifest.permission.SEND_SMS: explanation = context.getResources().getString(R.string.explanation_sms_permission);
                break;
        }
        return explanation;
    }

    public static boolean supportsRuntimePermissions() {
        // Runtime permission requests exist from API 23; earlier versions grant permissions at
        // install time.
        return Build.VERSION.SDK_INT >= 23;
    }

    private static boolean isAppOpsSupported() {
        // AppOpsManager is a public API from API 19.
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * The dialog comes back already showing, so the caller can dismiss it later.
     */
    public BottomActionDialog showPermissionDialog(Context context,int messageId,Runnable action){
        BottomActionDialog dialog = BottomActionDialog.create(context,messageId,action);
        dialog.showDialog();
        return dialog;
    }

    /**
     * Registers the one shared PermissionReceiver for the action sent by sendPermissionBroadcast.
     * unregisterPermissionReceiver removes that same instance.
     */
    public void registerPermissionReceiver(AllInOneActivity activity){
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("permission_broad_cast");
        activity.registerReceiver(PermissionReceiver.getInstance(), intentFilter);
    }

    public void unregisterPermissionReceiver(AllInOneActivity activity){
        activity.unregisterReceiver(PermissionReceiver.getInstance());
    }


    private static class PermissionReceiver extends BroadcastReceiver {

        private static PermissionReceiver instance = new PermissionReceiver();

        static PermissionReceiver getInstance(){
            return instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && context != null){
                // The extra holds the permission name put there by sendPermissionBroadcast, and
                // getExplanation picks the toast text from it. A permission without an explanation
                // shows nothing.
                String requestCode = intent.getStringExtra("receiver_request_code");
                String explanationMessage = getExplanation(context, requestCode);
                if(explanationMessage != null){
                    AppUtils.showToast(context, explanationMessage);
                }
            }
        }
    }

    /**
     * Sends an implicit broadcast with the permission name as the extra. The requestCode parameter
     * holds that name, not a numeric request code.
     */
    public void sendPermissionBroadcast(Context context, String requestCode){
        Intent intent = new Intent();
        intent.setAction("permission_broad_cast");
        intent.putExtra("receiver_request_code", requestCode);
        context.sendBroadcast(intent);
    }


}
