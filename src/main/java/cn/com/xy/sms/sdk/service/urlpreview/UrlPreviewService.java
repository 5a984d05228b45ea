/*
 * Looks up url previews for messages through three layers: an in-memory queue per message, a
 * database table and a network service. queryUrlPreview answers from queueJson, reports a request
 * already in flight, or marks the key and submits an UrlParseTask. Results are stored with
 * saveUrlPreview. Separately, refreshCacheIfDue and fetchUrlPreview re-request a url, with
 * lastRefreshTime spacing refreshes.
 */
package cn.com.xy.sms.sdk.service.urlpreview;

import android.content.ContentValues;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.entity.UrlPreview;
import cn.com.xy.sms.sdk.db.entity.UrlPreviewDao;
import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UrlPreviewService {
    private static final String TAG = "UrlPreviewService";
    private static final long CACHE_INTERVAL_MS = 600000L;
    /**
     * Read and written under the class lock. Set only in fetchUrlPreview's finally block, so the
     * interval counts from when a refresh ran.
     */
    private static long lastRefreshTime = 0L;

    /**
     * Returns null for an empty tag or url, a missing or empty record, or stored data that is not
     * valid JSON; the tag is checked but not used in the lookup.
     */
    static JSONObject getCachedResult(String tag, String url) {
        if (StringUtils.isNull(tag) || StringUtils.isNull(url)) {
            return null;
        }
        JSONObject result = null;
        UrlPreview record = UrlPreviewDao.getByUrl(url);
        if (record != null && !StringUtils.isNull(record.getData())) {
            try {
                result = new JSONObject(record.getData());
                return result;
            } catch (Throwable ignored) {
                return result;
            }
        }
        return result;
    }

    private static void executeTask(Runnable r) {
        UpdateJobTask.executor.execute(r);
    }

    // Starts a background refresh at most once per CACHE_INTERVAL_MS
    public static synchronized void refreshCacheIfDue(String tag) {
        // With lastRefreshTime 0 the first call always passes; after a refresh at time T, calls
        // before T + 600000 do nothing.
        if (System.currentTimeMillis() >= lastRefreshTime + CACHE_INTERVAL_MS) {
            UrlCacheTask task = new UrlCacheTask(tag);
            UpdateJobTask.executor.execute(task);
        }
    }

    /**
     * The reply goes to UrlParseCallBack, which stores it and clears queueKey.
     */
    static void requestUrlParse(String tag, String url, SmsDataCache queue, String queueKey, SdkCallBack callback) {
        try {
            UrlParseCallBack cb = new UrlParseCallBack(url, queue, queueKey, callback, tag);
            org.json.JSONObject request = new org.json.JSONObject();
            // Several urls may be joined with "_ARR_"
            String[] urls = url.split("_ARR_");
            JSONArray urlArray = new JSONArray();
            if (urls != null) {
                for (String u : urls) {
                    urlArray.put(u);
                }
            }
            request.put("urls", urlArray);
            NetUtil.executeServiceHttpRequest("urlIdent2", request.toString(), null, cb);
        } catch (Throwable ignored) {}
    }

    public static void queryUrlPreview(String tag, String messageContent, String url, SdkCallBack callback, boolean isScrolling) {
        XyUtil.checkNetWork(Constant.getContext(), 2);
        try {
            if (!StringUtils.isNull(tag) && !StringUtils.isNull(messageContent) && !StringUtils.isNull(url)) {
                String queueKey = tag + url;
                SmsDataCache queue = SmsDataCache.getOrCreate(messageContent);
                JSONObject cached = queue.queueJson.get(queueKey);
                if (cached != null) {
                    XyUtil.doXycallBackResult(callback, 0, cached, tag, 24);
                    return;
                }
                if (queue.queueKeys.contains(queueKey)) {
                    XyUtil.doXycallBackResult(callback, -1, " inQueueUrlPreviewData", tag, 24);
                    return;
                }
                if (!isScrolling) {
                    // The key is marked before the task is submitted, so a repeat query arriving
                    // meanwhile gets -1 instead of a duplicate request.
                    queue.queueKeys.add(queueKey);
                    XyUtil.doXycallBackResult(callback, -2, " need parse", tag, 24);
                    UpdateJobTask.getUrlPool().execute(new UrlParseTask(tag, messageContent, url, queue, queueKey, callback));
                    return;
                }
                // When scrolling, nothing is queued, so a later non-scrolling query still starts
                // the parse.
                XyUtil.doXycallBackResult(callback, -4, " is scrolling", tag, 24);
                return;
            }
            XyUtil.doXycallBackResult(callback, -1, " param error", tag, 24);
        } catch (Throwable ignored) {}
    }

    /**
     * The finally block stamps lastRefreshTime even when the url is empty or the request fails,
     * which holds back the next refresh for the full interval.
     */
    public static void fetchUrlPreview(String url) {
        try {
            if (!StringUtils.isNull(url)) {
                String request = buildUrlRequest(url);
                if (!StringUtils.isNull(request)) {
                    NetUtil.requestNewTokenIfNeed(null);
                    NetUtil.executeServiceHttpRequest("urlIdent2", request, null, new UrlCacheCallBack());
                }
            }
        } catch (Throwable ignored) {
        } finally {
            synchronized (UrlPreviewService.class) {
                lastRefreshTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Upserts by the url column, stamping the current time. data must be non-null.
     */
    static void saveUrlPreview(String url, JSONObject data) {
        UrlPreview entity = new UrlPreview();
        entity.setUrl(url);
        entity.setData(data.toString());
        entity.setDate(System.currentTimeMillis());
        ContentValues values = entity.toContentValues();
        UrlPreview existing = UrlPreviewDao.getByUrl(url);
        if (existing != null) {
            UrlPreviewDao.update(values, "url=?", new String[]{url});
        } else {
            UrlPreviewDao.insert(values);
        }
    }

    /**
     * Builds {"urls":[url]}; if that fails it returns the empty string, which fetchUrlPreview
     * treats as nothing to send.
     */
    private static String buildUrlRequest(String url) {
        String result = "";
        try {
            JSONArray urls = new JSONArray();
            urls.put(url);
            JSONObject body = new JSONObject();
            body.put("urls", urls);
            result = body.toString();
        } catch (Exception ignored) {}
        return result;
    }
}
