/*
 * Resolves a pending movie query on the parse executor. It first looks for a saved row named by
 * content. On a hit it reports code 1, moves the cache key from pending to templateJson and calls
 * syncMovie for a throttled refresh. On a miss it sends a service request, and the reply's
 * callback finishes the job.
 */
package cn.com.xy.sms.sdk.service.movie;

import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONObject;

/** Loads movie info from the local table, or requests it from the service when missing. */
final class MovieQueryTask implements Runnable {
    private final String key;
    private final String name;
    private final String content;
    private final SmsDataCache queue;
    private final String cacheKey;
    private final SdkCallBack callBack;

    MovieQueryTask(String key, String name, String content, SmsDataCache queue, String cacheKey, SdkCallBack callBack) {
        this.key = key;
        this.name = name;
        this.content = content;
        this.queue = queue;
        this.cacheKey = cacheKey;
        this.callBack = callBack;
    }

    @Override public final void run() {
        try {
            UpdateJobTask.preparePool("xy_msgUrlPool_1", 10);
            // key only needs to be non-empty here; the stored row is looked up by content, and
            // unparsable data counts as a miss.
            JSONObject cached = MovieService.getCachedMovie(key, content);
            if (cached == null) {
                // The pending mark stays until MovieResponseCallBack handles the reply.
                MovieService.sendMovieRequest(key, content, queue, cacheKey, callBack);
                return;
            }
            XyUtil.doXycallBackResult(callBack, 1, cached, key, 32);
            queue.templateKeys.remove(cacheKey);
            queue.templateJson.put(cacheKey, cached);
            MovieService.syncMovie(content);
        } catch (Throwable ignored) {
        }
    }
}
