/*
 * Parses a share payload of code and type with Gson, then, when the network is up, sends both to
 * CalendarApiClient.unshareCalendar; the callback turns the server's result code into a toast,
 * sync requests and one of three overridable hooks. Parse problems only toast or log, and the
 * hooks run only from the callback, never when parsing fails, the network is down or login is not
 * ensured.
 */
package com.android.calendar.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.velberia.calendar.R;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reads a share payload and subscribes to the calendar named by its code and type on the server;
 * subclasses override the hooks to react.
 */
public class ShareHelper {

    private Context context;

    /**
     * Gson fills code and type by field name from the JSON.
     */
    private class ShareInfo {
        String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        String type;
    }

    public ShareHelper(@NonNull Context context) {
        this.context = context;
    }

    public void handleShareResponse(String json) {
        try {
            ShareInfo shareInfo = new Gson().fromJson(json, ShareInfo.class);
            // Gson returns null for empty input, which is only logged; malformed JSON throws and
            // is caught below with an invalid_data toast.
            if (shareInfo == null) {
                LogUtils.error("ShareHelper", "preHandleShareInfoResult() 解析失败:" + json);
            } else {
                subscribeToShare(shareInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(context, context.getString(R.string.invalid_data));
        }
    }

    private void subscribeToShare(ShareInfo shareInfo) {
        if (shareInfo == null) {
            LogUtils.error("ShareHelper", "handleShareInfoResult() shareInfo is null.");
        } else if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showToast(context, R.string.network_unavailable);
        } else {
            CalendarApiClient.getInstance(context).unshareCalendar(shareInfo.getCode(), shareInfo.getType(), new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleResult((Result)o, response);
                }

                public void handleResult(Result<Object> result, Response response) {
                    // When ensureLoggedIn returns false the result is ignored and no hook runs.
                    if (WpsCalendarPrefs.ensureLoggedIn(context)) {
                        if (result.getCode() == 0) {
                            AccountUtils.requestSync(context, false);
                            AppUtils.showToast(context, R.string.success_to_subscribe);
                            onSubscribeSuccess();
                        } else if (result.getCode() == 40203 || result.getCode() == 60002) {
                            AppUtils.showToast(context, R.string.alread_subscribed);
                            onAlreadySubscribed();
                        } else if (result.getCode() == 60001) {
                            AppUtils.showToast(context, R.string.share_error_already_owner);
                            onSubscribeFailed();
                        } else {
                            AppUtils.showToast(context, R.string.invite_action_invalid);
                            onSubscribeFailed();
                        }
                        // Runs after every branch, so a code of 0 requests sync twice.
                        AccountUtils.requestSync(context, false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A transport failure toasts the error message and reports failure through
                    // onSubscribeFailed.
                    AppUtils.showToast(context, error != null ? error.getMessage() : error.toString());
                    onSubscribeFailed();
                }
            });
        }
    }

    /**
     * Hooks are empty here; subclasses override them to react after the toast.
     */
    protected void onSubscribeSuccess() {

    }

    protected void onSubscribeFailed() {

    }

    protected void onAlreadySubscribed() {

    }
}
