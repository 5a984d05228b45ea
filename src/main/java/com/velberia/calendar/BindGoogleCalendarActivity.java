/*
 * Lets the user bind a Google account to the signed-in calendar user. onCreate signs a parameter
 * map once, builds the server's auth page URL from the user id and those parameters, and loads it
 * in a WebView. Every finished page load calls checkBinding, which asks the server for the user's
 * Google calendars, sending the same signed parameters. The first reply that carries data stores
 * the first account as JSON, marks the binding, forces a sync and finishes; until then each check
 * ends quietly and the next page load tries again.
 */
package com.velberia.calendar;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.calendar.state.CollectionUtils;
import com.google.gson.Gson;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.GoogleCalendarListResponse;
import com.velberia.calendar.model.GoogleCalendarNormalResponse;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.crypto.AppConfig;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Binds a Google account: shows the server's Google sign-in (OAuth) page for the user. Each time a
 * page of it has loaded, the server is asked for the bound account; once there is one, the
 * binding is stored (setting google_calendar_is_bind, the account in the prefs), a sync brings its
 * calendars and the screen closes.
 */
public class BindGoogleCalendarActivity extends StatusBarActivity {
    private static final String TAG = "BindGoogleCalendarActivity";

    private String userId;
    private Map<String, Object> authParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.new_toolbar);
        toolbar.setTitle(R.string.google_calendar_text);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The id is turned into text once and used twice: in the auth page path and in every later
        // getGoogleCalendars call.
        userId = String.valueOf(WpsCalendarPrefs.getInstance(this).getLatestUserIdLong());
        authParams = CalendarApiClient.signParams(this, null);
        // The user id goes into the path as it is (appendEncodedPath does no escaping). Each
        // signed parameter becomes a query parameter, its value converted with String.valueOf, so
        // the page and the checks carry the same signature.
        Uri.Builder page = Uri.parse(AppConfig.getServerUrl(this)).buildUpon()
                .appendEncodedPath("calendar_collection/google/oauth2/auth/" + userId);
        for (Map.Entry<String, Object> param : authParams.entrySet()) {
            page.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page the sign-in flow loads, not just the last one, so the
                // server may be asked several times before the binding exists.
                checkBinding();
            }
        });
        webView.loadUrl(page.build().toString());
    }

    private void checkBinding() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, R.string.network_unavailable);
            return;
        }
        CalendarApiClient.getInstance(this).getGoogleCalendars(authParams, userId,
                new Callback<GoogleCalendarNormalResponse<GoogleCalendarListResponse>>() {
                    @Override
                    public void success(GoogleCalendarNormalResponse<GoogleCalendarListResponse> result,
                            Response response) {
                        // Any missing piece or empty data list means no account is bound yet, so
                        // nothing happens until the next page load. isFinishing stops a reply that
                        // arrives late from acting on a screen that has already closed.
                        if (isFinishing() || result == null || !"true".equals(result.getSuccess())
                                || result.getBody() == null || result.getBody().getEntity() == null
                                || CollectionUtils.isEmpty(result.getBody().getEntity().getData())) {
                            return;
                        }
                        // Only the first entry of the data list is kept, and it is stored as the
                        // bound account.
                        GoogleCalendarListResponse account = result.getBody().getEntity().getData().get(0);
                        WpsCalendarPrefs.getInstance(getApplication()).setBindGoogleEmail(new Gson().toJson(account));
                        UISettingsManager.getInstance(getApplicationContext()).saveValue("google_calendar_is_bind", "true");
                        AppUtils.showToast(getApplicationContext(), R.string.google_bind_success);
                        AccountUtils.requestForcedSync(getApplicationContext());
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed request is only logged; the next finished page load asks the
                        // server again.
                        LogUtils.warn(TAG, "getGoogleCalendars failure: " + error.getMessage());
                    }
                });
    }
}
