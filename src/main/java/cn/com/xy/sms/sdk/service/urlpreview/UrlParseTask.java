/*
 * Worker run on the url pool for one queued preview query. A stored database record answers it at
 * once. Otherwise it sends a network request, and UrlParseCallBack finishes the queue entry when
 * the reply arrives.
 */
package cn.com.xy.sms.sdk.service.urlpreview;

import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONObject;

final class UrlParseTask implements Runnable {
    private final String sourceTag;
    private final SmsDataCache parseData;
    private final String cacheKey;
    private final SdkCallBack callBack;
    private final String url;
    private final String sourceText;

    UrlParseTask(String sourceTag, String sourceText, String url, SmsDataCache parseData, String cacheKey, SdkCallBack callBack) {
        this.sourceTag = sourceTag;
        this.sourceText = sourceText;
        this.url = url;
        this.parseData = parseData;
        this.cacheKey = cacheKey;
        this.callBack = callBack;
    }

    @Override
    public final void run() {
        try {
            UpdateJobTask.setThreadNameAndPriority("xy_msgUrlPool_1", 10);
            JSONObject cached = UrlPreviewService.getCachedResult(sourceTag, url);
            if (cached == null) {
                UrlPreviewService.requestUrlParse(sourceTag, url, parseData, cacheKey, callBack);
            } else {
                // A database hit is reported with code 1, the same code as a fresh network result.
                // The entry then moves from queueKeys to queueJson.
                XyUtil.doXycallBackResult(callBack, 1, cached, sourceTag, 24);
                parseData.queueKeys.remove(cacheKey);
                parseData.queueJson.put(cacheKey, cached);
                // This is triggered only on a hit; it starts a background refresh only when the
                // interval has elapsed.
                UrlPreviewService.refreshCacheIfDue(url);
            }
        } catch (Throwable ignored) {}
    }
}
