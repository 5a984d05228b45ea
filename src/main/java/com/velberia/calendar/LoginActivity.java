/*
 * Hosts one login fragment and routes events to it: onCreate adds the fragment to the placeholder,
 * onNewIntent forwards a flagged intent's extras to it, and onBackPressed lets it take the back
 * key first. onResume checks the current intent, or the static flag and token, to see whether an
 * outside login was requested, then shows either an error toast or a progress dialog, which
 * onDestroy dismisses. The static start helper launches the screen explicitly inside the caller's
 * own package.
 */
package com.velberia.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.android.calendar.ActivityTracker;
import com.velberia.calendar.widget.WpsPhoneLoginFragment;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;
import com.velberia.calendar.utils.ActivityHelper;

public class LoginActivity extends StatusBarActivity{

    private FragmentManager fragmentManager;

    /**
     * Assigned once in onCreate; the null checks below cover calls that arrive before that.
     */
    public WpsPhoneLoginFragment loginFragment;

    /**
     * Static, so it outlives any one instance of this screen; onResume treats it the same as the
     * intent extra.
     */
    public static boolean loginFromWps = false;

    /**
     * Fallback token read in onResume when the current intent carries none.
     */
    public static String savedToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        loginFragment = new WpsPhoneLoginFragment();
        transaction.add(R.id.place_holder, loginFragment);
        transaction.commit();
        ActivityTracker.addActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads getIntent(), so the stored intent must be replaced here; otherwise
        // onResume would still see the extras of the intent that first created the screen.
        setIntent(intent);

        if (intent.getBooleanExtra("we_chat_login", false)) {
            if (loginFragment != null) {
                loginFragment.handleWeChatCode(intent.getExtras());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Senders must use this exact key spelling, "login_form_wps_office".
        boolean loginFromWpsOffice = getIntent().getBooleanExtra("login_form_wps_office", false);
        loginFromWpsOffice = loginFromWpsOffice || loginFromWps;
        if (loginFromWpsOffice) {
            String token = getIntent().getStringExtra("token");
            // The intent token wins, and savedToken is used only when the extra is null or empty;
            // if both are empty, the error toast is shown.
            token = TextUtils.isEmpty(token)?savedToken:token;
            if (TextUtils.isEmpty(token)) {
                AppUtils.showToast(this, R.string.login_error);
            } else {
                ActivityHelper.showProgressDialog(this, getString(R.string.wps_logining), true);
            }
        }
    }

    public void back(View button) {
        CommonUtil.hideKeyboard(button);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back key first; the default action runs only when it returns false
        // or there is no fragment.
        if (loginFragment == null || !loginFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog shown in onResume before the window goes away.
        ActivityHelper.dismissDialog();
        super.onDestroy();
    }

    public static void start(Context context) {
        if (context == null) {
            LogUtils.warn("LoginActivity", "Invalid parameter when call startWPSLoginActivity");
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            // Keeps the explicit intent resolved within the caller's package.
            intent.setPackage(context.getPackageName());
            context.startActivity(intent);
        }
    }
}
