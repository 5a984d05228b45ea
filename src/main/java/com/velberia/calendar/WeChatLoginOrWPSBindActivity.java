/*
 * Handles a ticket-based login that can go two ways: bind the ticket to a username/password
 * account, or log in with the ticket alone. The ticket comes from the intent, and the screen
 * closes at once when it is empty. Both buttons send a request whose success callback ends in
 * handleLoginResult. That method turns known error codes into a retry screen or an inline message,
 * completes the login for a type 0 response, and hands a type 2 response with its choices to
 * WeChatAccountBindActivity. Typing in either field hides the inline error.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.provider.CalendarContract2.CalendarColumns2;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.model.WPSBindRequest;
import com.velberia.calendar.model.WeChatLoginResponse;
import com.velberia.calendar.push.MipushMessageReceiver;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.CalendarException;
import com.velberia.calendar.service.LogoutHelper;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.calendar.wxapi.WXEntryActivity;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WeChatLoginOrWPSBindActivity extends StatusBarActivity{
    private ImageView backImage;
    private TextView titleView;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private TextView bindWpsView;
    private TextView loginWechatView;
    private TextView errorView;

    private String ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            ticket = intent.getStringExtra("extra_ticket");
        }
        // Null and empty tickets both end here; no layout is set, so the view fields stay null.
        if (TextUtils.isEmpty(ticket)) {
            LogUtils.warn("WeChatLoginOrWPSBindActivity", "No ticket!");
            finish();
        } else {
            setContentView(R.layout.activity_wechat_login_or_wps_bind);

            findViewById(R.id.right_button).setVisibility(View.GONE);
            findViewById(R.id.left_button).setVisibility(View.GONE);
            backImage = (ImageView) findViewById(R.id.navigator_back_image);
            backImage.setVisibility(View.VISIBLE);

            titleView = (TextView) findViewById(R.id.navigator_title);
            titleView.setText(R.string.tile_of_wechat_account);

            userNameEdit = (EditText) findViewById(R.id.user_name);
            passwordEdit = (EditText) findViewById(R.id.password);
            bindWpsView = (TextView) findViewById(R.id.bind_with_wps);
            errorView = (TextView) findViewById(R.id.error);

            loginWechatView = (TextView) findViewById(R.id.login_with_wechat);

            userNameEdit.addTextChangedListener(textWatcher);
            passwordEdit.addTextChangedListener(textWatcher);

            bindWpsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both values are trimmed, so input made only of spaces counts as empty; empty
                    // input is only logged and no message is shown.
                    String userName = userNameEdit.getText().toString().trim();
                    String password = passwordEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(userName)) {
                        LogUtils.warn("WeChatLoginOrWPSBindActivity", "User name shouldn't be empty!");
                    } else if (TextUtils.isEmpty(password)) {
                        LogUtils.warn("WeChatLoginOrWPSBindActivity", "User password is invalid");
                    } else {
                        WPSBindRequest request = new WPSBindRequest();
                        WPSBindRequest.Passport passport = new WPSBindRequest.Passport();
                        passport.setUsername(userName);
                        passport.setPassword(password);
                        request.setPassport(passport);
                        request.setTicket(ticket);
                        // Only success responses reach handleLoginResult; transport failures are
                        // logged as errors and leave the form unchanged.
                        CalendarApiClient.getInstance(getApplicationContext()).bindWps(request, null, new Callback<Result<WeChatLoginResponse>>() {
                            @Override
                            public void success(Result<WeChatLoginResponse> weChatLoginResponseResult, Response response) {
                                handleResult(weChatLoginResponseResult, response);
                            }

                            private void handleResult(Result<WeChatLoginResponse> result, Response response) {
                                handleLoginResult(result);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                LogUtils.error("WeChatLoginOrWPSBindActivity", "bindWithWPSAccount error: " + error.getMessage());
                            }
                        });
                    }
                }
            });

            loginWechatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // appContext is inherited from StatusBarActivity; the event is sent before the
                    // request starts.
                    AnalyticsSender.sendEvent(appContext, "EVENT-LOGIN-05");
                    CalendarApiClient.getInstance(getApplicationContext()).loginWithTicket(ticket, null, new Callback<Result<WeChatLoginResponse>>() {
                        @Override
                        public void success(Result<WeChatLoginResponse> weChatLoginResponseResult, Response response) {
                            handleResult(weChatLoginResponseResult, response);
                        }

                        private void handleResult(Result<WeChatLoginResponse> result, Response response) {
                            handleLoginResult(result);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            LogUtils.error("WeChatLoginOrWPSBindActivity", "loginWithWeChatSilent: " + error.getMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * A field initializer runs before onCreate, so the watcher already exists when onCreate
     * attaches it to both fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Hides the error as soon as either field changes, so a message from an earlier
            // attempt disappears once the user edits.
            if (errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Both callbacks call this. It checks the result in order: code 10003, then code 30000, then
     * general validity and the response type.
     */
    public void handleLoginResult(Result<WeChatLoginResponse> result) {
        try {
            if (result != null) {
                if (result.getCode() == 10003) {
                    // Opens WXEntryActivity with the retry extra set to 1 and closes this screen.
                    Intent intent = new Intent(WeChatLoginOrWPSBindActivity.this, WXEntryActivity.class);
                    intent.putExtra("extra_retry_wechat_login", 1);
                    startActivity(intent);
                    finish();
                    return;
                }
                if (result.getCode() == 30000) {
                    // The result string picks the message, e.g. "login expire" shows
                    // time_out_retry; "wrongPassword" and any unknown string keep the
                    // invalid_error default, and only unknown strings are logged.
                    String resultString = result.getResult();
                    String errorMsg = getString(R.string.invalid_error);
                    if ("InvalidAccount".equals(resultString)) {
                        errorMsg = getString(R.string.invalid_account);
                    } else if ("login expire".equals(resultString)){
                        errorMsg = getString(R.string.time_out_retry);
                    } else if ("UserHasBindedOAuth".equals(resultString)){
                        errorMsg = getString(R.string.user_has_binded_oauth);
                    } else if ("wrongPassword".equals(resultString)){
                        errorMsg = getString(R.string.invalid_error);
                    } else {
                        LogUtils.warn("WeChatLoginOrWPSBindActivity", "Unknown\u3000error");
                    }

                    errorView.setText(errorMsg);
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // A null result also reaches this point; isResponseValid decides, and any
            // CalendarException it throws is only printed.
            boolean valid = com.velberia.calendar.model.Response.isResponseValid(result);
            if (!valid) {
                LogUtils.warn("WeChatLoginOrWPSBindActivity", "bindWithWPSAccount failed");
            } else {
                WeChatLoginResponse response = result.getData();
                // Types other than 0 and 2 cause no action, and the screen stays open.
                if (response.getType() == 0) {
                    SyncService.startSyncAll(getApplication());
                    WpsCalendarPrefs.getInstance(getApplication()).setLatestUserServerId(response.getUserId());
                    WpsCalendarPrefs.getInstance(getApplication()).setLatestUserToken(response.getToken());
                    Bugtags.setUserData("userId", response.getUserId());
                    LogoutHelper.logout(WeChatLoginOrWPSBindActivity.this, response.getUserId(), null, false);
                    AccountUtils.requestForcedSync(getApplication());
                    UserObservable.getInstance().notifyObservers();
                    AppUtils.showToast(getApplicationContext(), R.string.login_successfully);
                    getContentResolver().insert(CalendarColumns2.contentUri, null);
                    MipushMessageReceiver.registerMipush(getApplicationContext());
                    finish();
                } else if (response.getType() == 2) {
                    // The callback can arrive after the screen is closing or destroyed; in that
                    // case no new screen is started and a warning is logged.
                    if (isFinishing() || isDestroyed()) {
                        LogUtils.warn("WeChatLoginOrWPSBindActivity", "The response is too late to start a new activity");
                    } else {
                        // The same ticket is passed on so the next screen can finish the login
                        // with it.
                        WeChatAccountBindActivity.start(this, ticket, response.getChoices());
                        finish();
                    }
                }
            }
        } catch (CalendarException e) {
            e.printStackTrace();
        }
    }
}
