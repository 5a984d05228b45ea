/*
 * Runs the sign-in screen and also receives the WeChat SDK's callbacks. A click on the WeChat
 * button passes a permission check, stores a fresh random state in a static field and sends an
 * auth request. WeChat answers through handleIntent into onResp, which checks the state and starts
 * this activity again with the code and state as extras. That intent reaches
 * handleWeChatLoginIntent from onCreate or onNewIntent, which consumes the stored state, checks it
 * again and posts the code to CalendarApiClient.weChatLogin. The server reply either completes
 * sign-in here or hands a ticket to one of two binding screens, while the other button hands off
 * to LoginActivity.
 */
package com.velberia.calendar.wxapi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.calendar.utils.PermissionHelper;
import com.bugtags.library.Bugtags;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.AccountPermissionActivity;
import com.velberia.calendar.LoginActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.WeChatAccountBindActivity;
import com.velberia.calendar.WeChatLoginOrWPSBindActivity;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.model.WeChatLoginResponse;
import com.velberia.calendar.push.MipushMessageReceiver;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.CalendarException;
import com.velberia.calendar.service.LogoutHelper;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the click listener for both login buttons and as the WeChat event handler, so the SDK
 * delivers onReq and onResp straight to this instance.
 */
public class WXEntryActivity extends AccountPermissionActivity implements
        View.OnClickListener, IWXAPIEventHandler {

    /**
     * 微信API对象
     */
    private IWXAPI wxApi;

    /**
     * 微信登录按钮
     */
    private TextView wechatLoginButton;

    /**
     * 金山登录按钮
     */
    private TextView wpsLoginButton;

    /**
     * 未安装微信名片
     */
    private View notInstalledView;

    /**
     * 是否安装微信
     */
    private boolean isWechatInstalled;

    /**
     * 上次点击时间
     */
    private long lastClickTime;

    /**
     * 点击间隔，防止连击
     */
    private static long clickIntervalMillis = 1000;

    private static final String TAG = "WXEntryActivity";

    /**
     * One shared generator for every state value, so the state sent to WeChat cannot be guessed
     * from earlier ones.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * 当前授权请求的state，用于校验微信回调
     */
    private static String pendingAuthState;

    /**
     * Builds the state as 16 random bytes written as 32 lowercase hex characters; the mask turns a
     * negative byte into its unsigned value, so byte -1 becomes 255 and prints as "ff" rather than
     * a sign-extended string.
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        STATE_RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // handleIntent runs before the views are looked up, so a WeChat response delivered at
        // launch reaches onResp first; onResp calls finish, yet the view setup below still
        // completes in this call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_entry_activity);
        Intent intent = getIntent();
        // The same app id goes to both the factory and registerApp; the false flag turns off the
        // SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
        // A launch carrying we_chat_login comes from onResp; the login path it starts touches no
        // view, so it can run before the layout is wired.
        if (intent != null && intent.getBooleanExtra("we_chat_login", false)) {
            handleWeChatLoginIntent(intent);
        }
        notInstalledView = findViewById(R.id.not_install_wechat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.wx_entry_toolbar);
        setupToolbar(toolbar);
        // Leaving by the toolbar arrow sends the same event as the system back key in
        // onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsSender.sendEvent(appContext, "EVENT-LOGIN-02");
                finish();
            }
        });
        wechatLoginButton = (TextView) findViewById(R.id.login_with_wechat_account);
        wpsLoginButton = (TextView) findViewById(R.id.login_with_wps_account);

        wechatLoginButton.setOnClickListener(this);
        wpsLoginButton.setOnClickListener(this);
        // Any value other than -1 starts an auth request as soon as the buttons are wired;
        // handleWeChatLoginIntent tests this extra against 0 instead.
        if (intent != null && intent.getIntExtra("extra_retry_wechat_login", -1) != -1) {
            startWeChatAuth();
        }
    }

    /**
     * Shows the not-installed card only while WeChat is missing.
     */
    private void showAccountExplanation() {
        if (!isWechatInstalled) {
            notInstalledView.setVisibility(View.VISIBLE);
        } else {
            notInstalledView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsSender.sendEvent(appContext, "EVENT-LOGIN-02");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume rather than once, so installing or removing WeChat while this
        // screen is in the background updates the card on return.
        isWechatInstalled = wxApi.isWXAppInstalled();
        showAccountExplanation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A login relaunch is consumed here and neither stored with setIntent nor passed to the
        // SDK; any other intent becomes the current intent and goes to the SDK, which may call
        // onResp.
        if (!handleWeChatLoginIntent(intent)) {
            setIntent(intent);
            wxApi.handleIntent(intent, this);
        }
    }

    /**
     * Returns true for any intent marked we_chat_login, even when the bundle is missing or the
     * state fails, so the caller drops it; returns false otherwise, including after starting a
     * retry.
     */
    private boolean handleWeChatLoginIntent(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra("we_chat_login", false)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    LogUtils.warn(TAG, "no wechat bundle data");
                    return true;
                }
                String state = bundle.getString("extra_state");
                // The stored state is read and cleared before the comparison, so each state is
                // accepted at most once; a repeated relaunch, or one arriving after the process
                // restarted and the static field is null again, fails here.
                String expectedState = pendingAuthState;
                pendingAuthState = null;
                if (expectedState == null || !expectedState.equals(state)) {
                    LogUtils.warn(TAG, "wechat auth state mismatch");
                    return true;
                }
                String code = bundle.getString("extra_code");
                // The callback is a raw type, so success receives a plain Object and casts it to
                // Result before handling.
                CalendarApiClient.getInstance(getApplicationContext()).weChatLogin(
                        code, (Map) null, new Callback() {
                            @Override
                            public void success(Object result, Response response) {
                                handleLoginResult((Result) result, response);
                            }

                            public void handleLoginResult(Result<WeChatLoginResponse> result,
                                    Response response) {
                                try {
                                    // An invalid response returns quietly, with no toast and no
                                    // log.
                                    if (!com.velberia.calendar.model.Response.isResponseValid(result)) {
                                        return;
                                    }

                                    WeChatLoginResponse loginResponse = result.getData();
                                    // Type 0 completes sign-in here: sync starts, the user id and
                                    // token are saved to prefs, the id goes to Bugtags,
                                    // LogoutHelper.logout runs with the new id, a forced sync and
                                    // observer notice follow, a toast shows and the screen closes.
                                    if (loginResponse.getType() == 0) {
                                        SyncService.startSyncAll(getApplication());
                                        WpsCalendarPrefs.getInstance(getApplication())
                                                .setLatestUserServerId(loginResponse.getUserId());
                                        WpsCalendarPrefs.getInstance(getApplication())
                                                .setLatestUserToken(loginResponse.getToken());
                                        Bugtags.setUserData("userId", loginResponse.getUserId());
                                        LogoutHelper.logout(
                                                WXEntryActivity.this,
                                                loginResponse.getUserId(),
                                                null, false);
                                        // 通知账号变化
                                        AccountUtils.requestForcedSync(getApplication());
                                        UserObservable.getInstance().notifyObservers();
                                        // 提示登录成功
                                        AppUtils.showToast(getApplicationContext(),
                                                R.string.login_successfully);
                                        getContentResolver().insert(
                                                CalendarContract2.CalendarColumns2.contentUri,
                                                null);
                                        // 注册小米push
                                        MipushMessageReceiver
                                                .registerMipush(getApplicationContext());
                                        finish();

                                    } else if (loginResponse.getType() == 2) {
                                        LogUtils.warn(TAG, "login with 2 or more accounts");
                                        String ticket = loginResponse.getTicket();
                                        WeChatAccountBindActivity.start(WXEntryActivity.this, ticket,
                                                loginResponse.getChoices());
                                    } else if (loginResponse.getType() == 3) {
                                        LogUtils.warn(TAG, "bind to WPS account");
                                        String ticket = loginResponse.getTicket();
                                        Intent bindIntent = new Intent(WXEntryActivity.this,
                                                WeChatLoginOrWPSBindActivity.class);
                                        bindIntent.putExtra("extra_ticket", ticket);
                                        startActivity(bindIntent);
                                    } else {
                                        LogUtils.warn(TAG, "unknown login response type: "
                                                + loginResponse.getType());
                                    }

                                } catch (CalendarException e) {
                                    // Returning here skips the success log below.
                                    e.printStackTrace();
                                    return;
                                }
                                LogUtils.warn(TAG, "login successfully!");
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                LogUtils.warn(TAG, retrofitError.getMessage());
                            }
                        });
                return true;
            } else if (intent.getIntExtra("extra_retry_wechat_login", 0) != 0) {
                startWeChatAuth();
            }
        }
        return false;
    }

    /**
     * 微信发送请求到第三方应用时，会回调到该方法
     */
    @Override
    public void onReq(BaseReq req) {
        // Every incoming request from WeChat is ignored.
        switch (req.getType()) {
            default:
                break;
        }
    }

    /**
     * 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
     */
    @Override
    public void onResp(BaseResp resp) {
        // Each branch ends with break and reaches the finish call at the bottom, so this instance
        // closes after any response.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK: {
                Bundle bundle = new Bundle();
                if (resp instanceof SendAuth.Resp) {
                    String state = ((SendAuth.Resp) resp).state;
                    // The account page asks WeChat with its own state; its answer goes back to
                    // the page's screen, which signs in with the code.
                    if ("wpsC".equals(state)) {
                        Intent page = new Intent(this, LoginActivity.class);
                        page.putExtra("we_chat_login", true);
                        page.putExtra("code", ((SendAuth.Resp) resp).code);
                        page.putExtra("state", state);
                        page.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(page);
                        break;
                    }
                    // Responses that fail this check show an error toast. The field is not cleared
                    // here; handleWeChatLoginIntent clears it after checking the same state a
                    // second time.
                    if (pendingAuthState == null || !pendingAuthState.equals(state)) {
                        LogUtils.warn(TAG, "wechat auth state mismatch");
                        onAuthError();
                        break;
                    }
                    bundle.putString("extra_code", ((SendAuth.Resp) resp).code);
                    bundle.putString("extra_state", ((SendAuth.Resp) resp).state);
                    bundle.putBoolean("we_chat_login", true);
                    // The code travels by starting this activity again, not by a direct call;
                    // since this instance finishes below, the login runs in whichever instance
                    // receives the intent, through onCreate or onNewIntent.
                    Intent intent = new Intent(this, WXEntryActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    AnalyticsSender.sendEvent(appContext, "EVENT-LOGIN-03");
                }
                break;
            }
            case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                onAuthDenied();
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                onAuthCancelled();
                break;
            }
            default: {
                onAuthError();
            }
        }
        finish();
    }

    /**
     * Denied and error show a toast while cancel stays silent; all three then call
     * CommonUtil.postMainTask.
     */
    private void onAuthDenied() {
        AppUtils.showToast(this, R.string.share_auth_denied);
        CommonUtil.postMainTask();
    }

    private void onAuthCancelled() {
        CommonUtil.postMainTask();
    }

    private void onAuthError() {
        AppUtils.showToast(this, R.string.share_error);
        CommonUtil.postMainTask();
    }

    @Override
    public void onClick(View view) {
        // Clicks under a second after the last accepted one are dropped, without moving
        // lastClickTime. Accepted at 5000 ms, a click at 5600 is ignored (600 < 1000) and one at
        // 6100 passes (1100). The first click passes because lastClickTime starts at 0.
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastClickTime < clickIntervalMillis) {
            // 连击忽略
            return;
        }
        lastClickTime = currentTimeMillis;


        switch (view.getId()) {
            case R.id.login_with_wechat_account:
                // Login goes ahead only when the helper returns 1 for the GET_ACCOUNTS request
                // under request code 5; otherwise nothing starts, though the click still counts
                // for the one-second gap.
                if (PermissionHelper.getInstance().requestPermissions(this, 5, Manifest.permission.GET_ACCOUNTS) != 1) {
                    LogUtils.warn(TAG, "permission deny!");
                    return;
                }
                AnalyticsSender.sendEvent(appContext, "EVENT-LOGIN-00");
                startWeChatAuth();
                break;
            case R.id.login_with_wps_account:
                if (PermissionHelper.getInstance().requestPermissions(this, 5, Manifest.permission.GET_ACCOUNTS) != 1) {
                    LogUtils.warn(TAG, "permission deny!");
                    return;
                }
                AnalyticsSender.sendEvent(appContext, "EVENT-LOGIN-01");
                startWpsLogin();
                // Closes right after starting LoginActivity, so going back from there does not
                // return to this screen.
                finish();
                break;
            default:
                LogUtils.warn(TAG, "unknown view id!");
                break;
        }
    }

    /**
     * Does nothing while wxApi is null, leaving the stored state unchanged. Each call replaces
     * pendingAuthState, so only the newest request's response passes the state check in onResp.
     */
    private void startWeChatAuth() {
        LogUtils.warn(TAG, "login with wechat account");
        if (wxApi != null) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            pendingAuthState = newAuthState();
            req.state = pendingAuthState;
            wxApi.sendReq(req);
        }
    }

    private void startWpsLogin() {
        LogUtils.warn(TAG, "login with WPS account");
        LoginActivity.start(this);
    }

    @Override
    public void finish() {
        // Every close, whether from a button, back or onResp, plays the steady and
        // slide-bottom-out transition.
        super.finish();
        overridePendingTransition(R.anim.steady, R.anim.slide_bottom_out);
    }

    /**
     * A null context is logged and ignored. setPackage limits the launch to this app's own
     * package.
     */
    public static void startLogin(Context context) {
        if (context == null) {
            LogUtils.warn(TAG, "Invalid parameter when call startLogin");
            return;
        }

        Intent intent = new Intent(context, WXEntryActivity.class);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }
}
