/*
 * Handles the server reply to a request started by UrlPreviewService.requestUrlParse. On status 3,
 * when the first object in the "data" array is non-empty, it saves that object in the database,
 * moves the entry from queueKeys to queueJson so later queries are answered from memory, and
 * reports it to the caller with code 1.
 */
package cn.com.xy.sms.sdk.service.urlpreview;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

final class UrlParseCallBack implements XyCallBack {
    private final String urlList;
    private final SmsDataCache parseData;
    private final String cacheKey;
    private final SdkCallBack callBack;
    private final String sourceTag;

    UrlParseCallBack(String urlList, SmsDataCache parseData, String cacheKey, SdkCallBack callBack, String sourceTag) {
        this.urlList = urlList;
        this.parseData = parseData;
        this.cacheKey = cacheKey;
        this.callBack = callBack;
        this.sourceTag = sourceTag;
    }

    @Override
    public final void execute(Object... args) {
        try {
            if (args != null && args.length > 1) {
                int status = ((Integer) args[0]).intValue();
                if (status != 3) {
                    return;
                }
                // A non-String reply throws here; the catch absorbs it and the finally block still
                // releases the key.
                String responseStr = (String) args[1];
                org.json.JSONObject json = new org.json.JSONObject(responseStr);
                JSONArray urlArray = json.optJSONArray("data");
                if (urlArray == null || urlArray.length() <= 0) {
                    return;
                }
                org.json.JSONObject result = urlArray.optJSONObject(0);
                // An empty first object is not cached or reported.
                if (result != null && result.length() != 0) {
                    // urlList is the string as requested, possibly several urls joined by "_ARR_",
                    // so the row is keyed by the whole joined string.
                    UrlPreviewService.saveUrlPreview(urlList, result);
                    parseData.queueKeys.remove(cacheKey);
                    parseData.queueJson.put(cacheKey, result);
                    XyUtil.doXycallBackResult(callBack, 1, result, sourceTag, 24);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs on every exit, including a non-3 status, an empty "data" array and a parse
            // error, so the key cannot stay queued and block later queries with -1.
            parseData.queueKeys.remove(cacheKey);
        }
    }
}
