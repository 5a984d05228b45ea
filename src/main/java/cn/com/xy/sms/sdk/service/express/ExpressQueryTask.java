/*
 * Performs the first lookup for an express number that queryExpressInfo has just marked as
 * pending, running on the parse executor. It calls UpdateJobTask.preparePool for the named URL
 * pool and then ExpressService.sendExpressRequest, whose reply goes to ExpressResponseCallBack;
 * throwables are swallowed.
 */
package cn.com.xy.sms.sdk.service.express;

import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.util.SdkCallBack;

/** Sends the express lookup request from a worker thread. */
final class ExpressQueryTask implements Runnable {
    private final String key;
    private final String content;
    private final SmsDataCache queue;
    private final String cacheKey;
    private final SdkCallBack callBack;

    ExpressQueryTask(String key, String content, SmsDataCache queue, String cacheKey, SdkCallBack callBack) {
        this.key = key;
        this.content = content;
        this.queue = queue;
        this.cacheKey = cacheKey;
        this.callBack = callBack;
    }

    @Override public final void run() {
        try {
            UpdateJobTask.preparePool("xy_msgUrlPool_1", 10);
            ExpressService.sendExpressRequest(key, content, queue, cacheKey, callBack);
        } catch (Throwable ignored) {
        }
    }
}
