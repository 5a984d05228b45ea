/*
 * Handles the reply to a refresh lookup sent by ExpressService.queryExpress. A reply whose code is
 * not 3 reports -3. Otherwise the first object of the reply's data array is accepted only if it
 * has a status field, or a num equal to key ignoring case; an accepted entry is stored in the
 * shared cache and reported with code 1. Because queryExpress passes its arguments in that order,
 * key here holds the express number and content holds the imei.
 */
package cn.com.xy.sms.sdk.service.express;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/** Caches and reports the express entry that matches the requested number. */
final class ExpressParseCallBack implements XyCallBack {
    private final String key;
    private final SmsDataCache queue;
    private final String cacheKey;
    private final SdkCallBack callBack;
    private final String content;

    ExpressParseCallBack(String key, SmsDataCache queue, String cacheKey, SdkCallBack callBack, String content) {
        this.key = key;
        this.queue = queue;
        this.cacheKey = cacheKey;
        this.callBack = callBack;
        this.content = content;
    }

    @Override public final void execute(Object... args) {
        if (args == null || args.length <= 0) {
            return;
        }
        // Code 3 marks a successful reply; any other code reports -3 and leaves the cache
        // untouched.
        if (((Integer) args[0]).intValue() != 3) {
            XyUtil.doXycallBackResult(callBack, -3, " no data", content, 36);
            return;
        }
        String responseJson = args[1].toString();
        if (StringUtils.isNull(responseJson)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(responseJson);
            JSONArray dataArray = root.optJSONArray("data");
            JSONObject entry = null;
            if (dataArray != null) {
                entry = dataArray.optJSONObject(0);
            }
            if (entry != null) {
                // An entry with neither status nor num keeps status "0" and is dropped. For
                // example, key "AB1" accepts {"num":"ab1"}, while {"num":"X9"} without status is
                // dropped.
                String status = entry.has("status") ? "1" : "0";
                String num = "";
                if (entry.has("num")) {
                    status = "1";
                    num = entry.optString("num");
                }
                if ("0".equals(status)) {
                    return;
                }
                if (entry.has("status") || key.equalsIgnoreCase(num)) {
                    // This clears the pending mark and replaces the cached entry, so later
                    // queryExpressInfo calls answer code 0 with it.
                    queue.configKeys.remove(cacheKey);
                    queue.configJson.put(cacheKey, entry);
                    XyUtil.doXycallBackResult(callBack, 1, entry, content, 36);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
