/*
 * Bridge exposed to a WebView's JavaScript: subscribe hands the page's response string to a
 * ShareHelper and calls the optional callback when that helper reports a successful subscription.
 */
package com.velberia.calendar;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.android.calendar.utils.ShareHelper;

public class AndroidShareJavaScript {

    public Context mContext;

    private ShareSuccessCallback mCallback;

    public AndroidShareJavaScript(Context context, ShareSuccessCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @JavascriptInterface
    public void subscribe(final String infoStr) {

        ShareHelper shareHelper = new ShareHelper(mContext) {
            @Override
            protected void onSubscribeSuccess() {
                // The callback may be null, in which case success is ignored.
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
            }
        };
        shareHelper.handleShareResponse(infoStr);
    }

    public interface ShareSuccessCallback {
        void onSuccess();
    }

}
