/*
 * Carries the arguments of a background refresh for an already cached express entry and, when a
 * pool thread runs it, hands them to ExpressService.queryExpress; any throwable is swallowed so
 * the pool thread keeps running.
 */
package cn.com.xy.sms.sdk.service.express;

import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.util.SdkCallBack;

/** Refreshes an already cached express entry in the background. */
final class ExpressLookupTask implements Runnable {
    private final String key;
    private final String content;
    private final SmsDataCache queue;
    private final String cacheKey;
    private final SdkCallBack callBack;

    ExpressLookupTask(String key, String content, SmsDataCache queue, String cacheKey, SdkCallBack callBack) {
        this.key = key;
        this.content = content;
        this.queue = queue;
        this.cacheKey = cacheKey;
        this.callBack = callBack;
    }

    @Override public final void run() {
        try {
            // key is the imei and content the express number, in the order queryExpress expects.
            ExpressService.queryExpress(key, content, queue, cacheKey, callBack);
        } catch (Throwable ignored) {
        }
    }
}
