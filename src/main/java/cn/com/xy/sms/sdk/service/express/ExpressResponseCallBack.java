/*
 * Handles the reply to a first express lookup. When the code is 3 and the data array starts with a
 * non-empty object, it moves the cache key from pending to cached and reports the entry with code
 * 1. Any other code clears the mark and reports -3. Empty data only clears the pending mark, so a
 * later query can retry.
 */
package cn.com.xy.sms.sdk.service.express;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/** Caches and reports the first express entry of the service response. */
final class ExpressResponseCallBack implements XyCallBack {
    private final SdkCallBack callBack;
    private final String key;
    private final SmsDataCache queue;
    private final String cacheKey;

    ExpressResponseCallBack(SdkCallBack callBack, String key, SmsDataCache queue, String cacheKey) {
        this.callBack = callBack;
        this.key = key;
        this.queue = queue;
        this.cacheKey = cacheKey;
    }

    @Override public final void execute(Object... args) {
        try {
            // A reply needs both the code and the body; a shorter argument list returns without
            // touching the cache.
            if (args == null || args.length <= 1) {
                return;
            }
            // Clearing the mark here lets the next queryExpressInfo call send a new request
            // instead of answering inQueueExpressInfoData.
            if (((Integer) args[0]).intValue() != 3) {
                queue.configKeys.remove(cacheKey);
                XyUtil.doXycallBackResult(callBack, -3, " no data", key, 36);
                return;
            }
            JSONObject root = new JSONObject((String) args[1]);
            JSONArray data = root.optJSONArray("data");
            if (data == null || data.length() <= 0) {
                queue.configKeys.remove(cacheKey);
                return;
            }
            JSONObject entry = data.optJSONObject(0);
            // An empty first entry is ignored and clears the pending mark.
            if (entry == null || entry.length() == 0) {
                queue.configKeys.remove(cacheKey);
                return;
            }
            queue.configKeys.remove(cacheKey);
            queue.configJson.put(cacheKey, entry);
            XyUtil.doXycallBackResult(callBack, 1, entry, key, 36);
        } catch (Throwable ignored) {
        }
    }
}
