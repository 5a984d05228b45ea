/*
 * Wraps an SdkCallBack and forwards only params[0], and only when exactly two params arrive and
 * params[1], as a string, is non-null and differs from the "pubId" value in pubParams; every other
 * call is dropped.
 */
package cn.com.xy.sms.sdk.db.entity.signcount;

import cn.com.xy.sms.util.SdkCallBack;

import java.util.HashMap;

final class FilteredCallBack implements SdkCallBack {

    final private SdkCallBack callback;
    final private HashMap pubParams;

    FilteredCallBack(SdkCallBack callback, HashMap pubParams) {
        this.callback = callback;
        this.pubParams = pubParams;
    }

    @Override
    public final void execute(Object... params) {
        if (this.callback != null && params != null && params.length == 2) {
            String p1 = params[1] == null ? null : params[1].toString();
            if (p1 != null && !p1.equals(pubParams.get("pubId"))) {
                this.callback.execute(params[0]);
            }
        }
    }
}
