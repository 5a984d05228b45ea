/*
 * Hosts a login WebView with two tabs, a phone login page and an account login page, and takes the
 * page's callbacks through a JavaScript bridge named qing. A login code from the page, or a
 * session id reached through the WeChat path, goes to completeLogin, which calls the calendar
 * login API and, on success, stores the user, starts syncs, registers push and closes the
 * activity. handleWeChatCode runs the WeChat path: it exchanges a code for an access token, posts
 * a signed account request, parses the reply with parseSessionResult, and then either finishes
 * login or passes a token back to the page for account creation. Failures at every step end in
 * showLoginError.
 */
package com.velberia.calendar.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bugtags.library.Bugtags;
import com.google.common.collect.Maps;
import com.velberia.analytics.BaseFragmentV4;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.LoginResponse;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.model.WeChatGetAccessTokenResponse;
import com.velberia.calendar.model.WpsSessionIdResult;
import com.velberia.calendar.push.MipushMessageReceiver;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.LogoutHelper;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;
import com.velberia.calendar.utils.ActivityHelper;
import com.velberia.util.WpsAccountClient;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WpsPhoneLoginFragment extends BaseFragmentV4 {
    public final String logTag = "WpsPhoneLoginFragment";
    private WebView webView;
    /**
     * Set once the page reports registration success; from then on back clicks and
     * handleBackPressed hand back navigation to the page's appJs_back instead of closing.
     */
    private boolean jsBackEnabled = false;
    /**
     * Created and registered in onCreateView; sendWeChatAuthRequest uses it, so it is null until
     * the view exists.
     */
    private IWXAPI wxApi;
    /**
     * Written by the account-request callback in handleWeChatCode; on a first login a posted
     * Runnable reads it and then resets it to null.
     */
    private WpsSessionIdResult sessionResult;
    /**
     * Kept so adjustWebViewHeight can resize the layout after registration.
     */
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_wps_login, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        // configureWebView returns the WebView it was given, so the reassignment keeps the same
        // instance.
        webView = configureWebView(webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links that CommonUtil.openUri does not take are loaded in place; returning true
                // stops the WebView's own default handling of the URL.
                if (!CommonUtil.openUri(getActivity(), url)) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so the page is not shown.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!url.equalsIgnoreCase("about:blank")) {
                    CommonUtil.postMainTask();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                CommonUtil.postMainTask();
            }
        });
        webView.requestFocus();
        // Phone login is the starting tab, matching the selected states set below.
        webView.loadUrl(buildLoginUrl(true));
        // Page scripts reach the bridge as qing; each bridge method forwards to JsCallbackHandler.
        webView.addJavascriptInterface(new JsBridge(new JsCallbackHandler()), "qing");
        ActivityHelper.showProgressDialog(getActivity(), null, true);

        View backView = rootView.findViewById(R.id.back);
        View titleView = rootView.findViewById(R.id.login_title);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After registration the page handles back itself; otherwise the click hides the
                // keyboard and closes the activity.
                if (jsBackEnabled) {
                    webView.loadUrl("javascript:window.appJs_back()");
                } else {
                    back(webView);
                }
            }
        };
        backView.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);

        final View phoneLoginView = rootView.findViewById(R.id.phone_login);
        final View wpsLoginView = rootView.findViewById(R.id.wps_login);
        phoneLoginView.setSelected(true);
        wpsLoginView.setSelected(false);

        phoneLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the tab already selected does nothing, so the page is not reloaded
                // and no second progress dialog appears.
                if (!phoneLoginView.isSelected()) {
                    phoneLoginView.setSelected(true);
                    wpsLoginView.setSelected(false);
                    webView.loadUrl(buildLoginUrl(true));
                    ActivityHelper.showProgressDialog(getActivity(), null, true);
                }
            }
        });

        wpsLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!wpsLoginView.isSelected()) {
                    phoneLoginView.setSelected(false);
                    wpsLoginView.setSelected(true);
                    webView.loadUrl(buildLoginUrl(false));
                    ActivityHelper.showProgressDialog(getActivity(), null, true);
                }
            }
        });

        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        return rootView;
    }

    public void back(View view) {
        CommonUtil.hideKeyboard(view);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Builds the login page URL from the chosen base plus the fixed query parameters appid,
     * device=mobile and isandroidapp=true; only the base differs between the two tabs.
     */
    private String buildLoginUrl(boolean isPhoneLogin) {
        StringBuffer buff = new StringBuffer();
        if (isPhoneLogin) {
            buff.append("https://account.example/phonelogin");
        } else {
            buff.append("https://account.example/mobile/login");
        }
        buff.append("?");

        buff.append("appid").append("=").append("YOUR_APP_ID");
        buff.append("&device=mobile");
        buff.append("&isandroidapp=true");

        return buff.toString();
    }

    /**
     * Returns true only when the page has taken over back navigation and was asked to go back;
     * false leaves the back press to the caller.
     */
    public boolean handleBackPressed() {
        boolean handled = false;
        if (jsBackEnabled) {
            webView.loadUrl("javascript:window.appJs_back()");
            handled = true;
        }
        return handled;
    }

    /**
     * Sets up scrolling, focus and settings: JavaScript on, no saved passwords, and text held at
     * normal size across platform versions; returns the same WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebView configureWebView(WebView webView) {
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Touch down or up pulls focus to the WebView if it lacks it; returning false lets the
        // WebView still handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on this replaces the no-cache mode set above with cache-first loading;
            // older versions keep loading without cache.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Text size is pinned at normal: the older TextSize API up to HONEYCOMB_MR2, and a 100
        // percent zoom after it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        } else {
            webSettings.setTextZoom(100);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            webView.setInitialScale(150);
        }
        return webView;
    }

    /**
     * Parses the account reply in two shapes: first the full session with accessid, secretkey,
     * userid, wps_sid and loginmode; if any field is missing or the JSON is bad, it retries with
     * only result, firstlogin and token. Fields filled before the first failure stay set. Returns
     * null only when both attempts fail; for example {"result":"ok","firstlogin":true,"token":"t"}
     * fails at accessid and comes back with result ok, firstlogin true and token t.
     */
    private static WpsSessionIdResult parseSessionResult(String responseJson) {
        WpsSessionIdResult result = new WpsSessionIdResult();
        boolean ok = true;
        try {
            JSONObject json = new JSONObject(responseJson);
            result.accessid = json.getString("accessid");
            result.result = json.getString("result");
            result.secretkey = json.getString("secretkey");
            result.userid = json.getString("userid");
            result.wps_sid = json.getString("wps_sid");
            result.loginmode = json.getString("loginmode");
            result.firstlogin = json.getBoolean("firstlogin");
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
            try {
                // ok is set back to true before the retry so a successful fallback still yields a
                // result.
                ok = true;
                JSONObject json = new JSONObject(responseJson);
                result.result = json.getString("result");
                result.firstlogin = json.getBoolean("firstlogin");
                result.token = json.getString("token");
            } catch (Exception e2) {
                ok = false;
                e2.printStackTrace();
            }
        }
        if (ok) {
            return result;
        }
        return null;
    }

    /**
     * Shows a progress dialog, exchanges the code from resultData for an access token through the
     * calendar API, then posts a signed login request built from the token and unionid.
     */
    public void handleWeChatCode(Bundle resultData) {
        ActivityHelper.showProgressDialog(getActivity(), null, false);

        String code = resultData.getString("code");
        String state = resultData.getString("state");

        // get access_token
        Map<String, Object> params = new HashMap<>();
        // The map starts empty, so the token request carries only the signing parameters.
        params = CalendarApiClient.signParams(getActivity(), params);
        CalendarApiClient.getInstance(getActivity()).getWeChatAccessToken(params, code, new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleWeChatTokenResult((Result<WeChatGetAccessTokenResponse>) o, response);
            }

            @Override
            public void failure(RetrofitError error) {
                showLoginError(R.string.login_error);
            }

            void handleWeChatTokenResult(Result<WeChatGetAccessTokenResponse> result, final Response response) {
                // A missing result or missing data stops the chain with a login error.
                if (result == null || result.getData() == null) {
                    showLoginError(R.string.login_error);
                    return;
                }
                final WeChatGetAccessTokenResponse data = result.getData();

                final Map<String, Object> loginParams = CommonUtil.buildLoginParams("wechat", data.accessToken, data.unionid);
                WpsAccountClient.postSignedRequest(getActivity(), loginParams, new WpsAccountClient.ResponseCallback() {

                    @Override
                    public void onError(String error) {
                        sessionResult = null;
                        showLoginError(R.string.login_error);
                    }

                    @Override
                    public void onSuccess(String responseJson) {
                        if (TextUtils.isEmpty(responseJson)) {
                            showLoginError(R.string.login_error);
                        } else {
                            sessionResult = parseSessionResult(responseJson);
                            // Only a parsed reply whose result is ok, in any letter case, goes on.
                            if (sessionResult == null || TextUtils.isEmpty(sessionResult.result) || !sessionResult.result.equalsIgnoreCase("ok")) {
                                showLoginError(R.string.login_error);
                            } else {
                                // On a first login the token is handed to the page's
                                // appJs_createTPAccount, posted to the main thread where WebView
                                // calls belong; otherwise the wps_sid goes straight to
                                // completeLogin.
                                if (sessionResult.firstlogin) {
                                    AppUtils.getMainHandler().post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!TextUtils.isEmpty(sessionResult.token)) {
                                                        webView.loadUrl("javascript:window.appJs_createTPAccount('" + sessionResult.token + "')");
                                                    } else {
                                                        showLoginError(R.string.login_error);
                                                    }
                                                    // sessionResult is cleared after use so it does not
                                                    // carry into a later attempt.
                                                    sessionResult = null;
                                                }
                                            });
                                } else {
                                    // completeLogin gets no rand_code on this path, only the
                                    // session id.
                                    completeLogin(getActivity(), null, sessionResult.wps_sid);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests WeChat authorisation with the user-info scope and a fixed state string.
     */
    private void sendWeChatAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wpsC";
        wxApi.sendReq(req);
    }

    /**
     * Sets the root view height to screen height minus the status bar and login action bar
     * heights, on the main thread; for example 1920 minus 72 minus 144 gives 1704 pixels.
     */
    private void adjustWebViewHeight() {
        AppUtils.getMainHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        int webViewHeight = (int)(CommonUtil.getScreenHeight(getActivity())- CommonUtil.getStatusBarHeight(getActivity()) -getResources().getDimension(R.dimen.login_action_bar_height));
                        rootView.getLayoutParams().height = webViewHeight;
                        rootView.requestLayout();
                    }
                });
    }

    /**
     * Page events forwarded by JsBridge; JsCallbackHandler is the implementation passed to it.
     */
    private interface JsCallback {
        void onLoginCallback(String rand_code);

        void onOpenBrowser(String url);

        void onRegistSuccess();

        void onOauthLogin(String s);

        void onCheckAppInstall();
    }

    /**
     * Bridge methods are called on a WebView thread, not the main thread, so handlers that touch
     * the WebView post their work to the main handler.
     */
    private class JsCallbackHandler implements JsCallback {

        @Override
        public void onLoginCallback(String rand_code) {
            ActivityHelper.showProgressDialog(getActivity(), null, false);
            // completeLogin gets the page's rand_code and no session id.
            completeLogin(getActivity(), rand_code, null);
        }

        @Override
        public void onOpenBrowser(String url) {
            // The URL opens outside the WebView in whichever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }

        @Override
        public void onRegistSuccess() {
            // After registration back goes to the page, the keyboard is hidden and the view is
            // resized to fill the screen below the action bar.
            jsBackEnabled = true;
            CommonUtil.hideKeyboard(webView);
            adjustWebViewHeight();
        }

        @Override
        public void onOauthLogin(String type) {
            // The argument is a JSON string whose type field picks the path: wechat, in any case,
            // starts a WeChat auth request, and any other value asks the page to go to its website
            // OAuth login. Bad JSON or a missing type field ends in CommonUtil.postMainTask, and
            // an empty argument does nothing.
            if (!TextUtils.isEmpty(type)) {
                try {
                    JSONObject data = new JSONObject(type);
                    String value = data.getString("type");
                    ActivityHelper.showProgressDialog(getActivity(), null, true);
                    if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("wechat")) {
                        sendWeChatAuthRequest();
                    } else {
                        AppUtils.getMainHandler().post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:window.appJs_goWebsiteOauthLogin()");
                                    }
                                });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CommonUtil.postMainTask();
                }
            }
        }

        @Override
        public void onCheckAppInstall() {
            AppUtils.getMainHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:window.appJs_closeTPLogin('wechat')");
                        }
                    });
        }
    }

    /**
     * Only these JavascriptInterface methods are visible to page scripts; each passes its call
     * unchanged to the callback.
     */
    private class JsBridge {

        JsCallback callback;

        public JsBridge(JsCallback callback){
            this.callback = callback;
        }

        @JavascriptInterface
        public void loginCallback(String randCode) {
            callback.onLoginCallback(randCode);
        }

        @JavascriptInterface
        public void openBrowser(String url) {
            callback.onOpenBrowser(url);
        }

        @JavascriptInterface
        public void registSuccess() {
            callback.onRegistSuccess();
        }

        @JavascriptInterface
        public void oauthLogin(String type) {
            callback.onOauthLogin(type);

        }

        @JavascriptInterface
        public void checkAppInstall() {
            callback.onCheckAppInstall();
        }
    }

    /**
     * Sends whichever of rand_code and wps_sid is non-empty to the calendar login API; on success
     * it records the user id and token, notifies user observers, starts syncs, registers push and
     * closes the activity. A fragment already detached shows an error instead of calling the API.
     */
    public void completeLogin(final Activity activity, String randCode, String wpsSid) {
        if (isDetached()) {
            showLoginError(R.string.login_error);
            return;
        }

        Map<String, Object> params = Maps.newHashMap();
        if (!TextUtils.isEmpty(randCode)) {
            params.put("rand_code", randCode);
        }
        if (!TextUtils.isEmpty(wpsSid)) {
            params.put("wps_sid", wpsSid);
        }
        CalendarApiClient.getInstance(activity.getApplicationContext()).login(params, new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleLoginResult((Result<LoginResponse>) o, response);
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtils.warn("WpsPhoneLoginFragment", "" + error);
                showLoginError(R.string.login_error);
            }

            void handleLoginResult(final Result<LoginResponse> result, final Response response) {
                LogUtils.debug("WpsPhoneLoginFragment", String.valueOf(result));
                // Each failure case logs its own reason and shows the same login error; any code
                // other than 0 counts as failure.
                if (result == null) {
                    LogUtils.warn("WpsPhoneLoginFragment", "login result is empty");
                    showLoginError(R.string.login_error);
                } else if (result.getCode() != 0) {
                    LogUtils.warn("WpsPhoneLoginFragment", "login response result code is: " + result.getCode());
                    showLoginError(R.string.login_error);
                } else if (result.getData() == null) {
                    LogUtils.warn("WpsPhoneLoginFragment", "login response result data is null");
                    showLoginError(R.string.login_error);
                } else {
                    SyncService.startSyncAll(getActivity());

                    Bugtags.setUserData("userId", result.getData().getUserId());
                    Bugtags.setUserData("wpsId", result.getData().getWpsId());

                    WpsCalendarPrefs.getInstance(activity.getApplication()).setLatestUserServerId(result.getData().getUserId());
                    UserObservable.getInstance().notifyObservers();
                    WpsCalendarPrefs.getInstance(activity.getApplication()).setLatestUserToken(result.getData().getToken());

                    LogoutHelper.logout(getActivity(), result.getData().getUserId(), null, false);
                    AccountUtils.requestForcedSync(activity.getApplication());
                    AppUtils.showToast(getActivity(), R.string.login_successfully);
                    getActivity().getContentResolver().insert(CalendarContract2.CalendarColumns2.contentUri, null);

                    MipushMessageReceiver.registerMipush(getActivity());
                    getActivity().finish();
                }
            }
        });

    }

    /**
     * Runs postMainTask, then, if still attached, shows the message and sets the first-login flag
     * in prefs to false; a detached fragment only gets postMainTask.
     */
    private void showLoginError(int res) {
        CommonUtil.postMainTask();
        if (getActivity() != null) {
            AppUtils.showToast(getActivity(), res);
            WpsCalendarPrefs.getInstance(getActivity()).setFirstLogin(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
