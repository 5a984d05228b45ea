/*
 * Handles the service reply for a movie that had no saved row. When the code is 3 and the first
 * data object is not empty, the entry is written to the local table, cached in templateJson and
 * reported with code 1. MovieService.sendMovieRequest fills key with the movie content and content
 * with the caller's key.
 */
package cn.com.xy.sms.sdk.service.movie;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saves, caches and reports the first movie entry of the service response. */
final class MovieResponseCallBack implements XyCallBack {
    private final String key;
    private final SmsDataCache queue;
    private final String cacheKey;
    private final SdkCallBack callBack;
    private final String content;

    MovieResponseCallBack(String key, SmsDataCache queue, String cacheKey, SdkCallBack callBack, String content) {
        this.key = key;
        this.queue = queue;
        this.cacheKey = cacheKey;
        this.callBack = callBack;
        this.content = content;
    }

    @Override public final void execute(Object... args) {
        try {
            if (args == null || args.length <= 1) {
                return;
            }
            if (((Integer) args[0]).intValue() != 3) {
                return;
            }
            JSONObject root = new JSONObject((String) args[1]);
            JSONArray data = root.optJSONArray("data");
            if (data == null || data.length() <= 0) {
                return;
            }
            JSONObject entry = data.optJSONObject(0);
            if (entry == null || entry.length() == 0) {
                return;
            }
            // saveMovie may add name and a placeholder dec to entry, and the same object is then
            // cached and reported.
            MovieService.saveMovie(key, entry);
            queue.templateKeys.remove(cacheKey);
            queue.templateJson.put(cacheKey, entry);
            XyUtil.doXycallBackResult(callBack, 1, entry, content, 32);
        } catch (Throwable ignored) {
        } finally {
            // This runs on every path inside the try, including early returns and parse failures,
            // so each reply clears the pending mark.
            queue.templateKeys.remove(cacheKey);
        }
    }
}
