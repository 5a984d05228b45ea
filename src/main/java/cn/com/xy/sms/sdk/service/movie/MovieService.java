/*
 * Looks up movies through two layers of caching. The first is an in-memory SmsDataCache bucket per
 * movieName, with results in templateJson and pending keys in templateKeys; the second is a local
 * table of UrlMessageMovie rows keyed by movie name. queryMovie answers from memory or queues
 * MovieQueryTask, which reads the table or calls sendMovieRequest. Table hits also call syncMovie,
 * which runs MovieSyncTask once CACHE_TTL_MS has passed since the last refresh attempt; that task
 * refreshes a stored row through requestMovie and MovieSyncCallBack.
 */
package cn.com.xy.sms.sdk.service.movie;

import android.content.ContentValues;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.sdk.db.entity.UrlMessageMovie;
import cn.com.xy.sms.sdk.db.entity.UrlMessageMovieManager;
import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieService {
    private static final String SERVICE_NAME = "MovieMessageService";
    /**
     * Ten minutes (600000 ms) between refresh attempts, as checked by syncMovie.
     */
    private static final long CACHE_TTL_MS = 10 * 60 * 1000L;

    /**
     * Set in requestMovie's finally block and read by syncMovie, both under the MovieService.class
     * lock.
     */
    private static long lastSyncTime = 0L;

    private static void runOnPool(Runnable task) {
        UpdateJobTask.poolExecutor.execute(task);
    }

    private static String buildMovieJson(String movieName) {
        String ret = "";
        try {
            JSONArray data = new JSONArray();
            data.put(movieName);
            JSONObject root = new JSONObject();
            root.put("movies", data);
            ret = root.toString();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Sends {"movies":[movieName]} without a token check; the response callback uses movieName as
     * its key, which becomes the saved row's name.
     */
    static void sendMovieRequest(String key, String movieName, SmsDataCache queue, String param, SdkCallBack callBack) {
        try {
            XyCallBack xyCallBack = new MovieResponseCallBack(movieName, queue, param, callBack, key);
            JSONObject object = new JSONObject();
            JSONArray data = new JSONArray();
            data.put(movieName);
            object.put("movies", data);
            String ret = object.toString();
            NetUtil.executeServiceHttpRequest("messagemovie", ret, null, xyCallBack);
        } catch (Throwable e) {
        }
    }

    /**
     * Upserts the row for key: if queryByName finds one it is updated by movie_name, otherwise a
     * row is inserted, holding the JSON text and the current time.
     */
    static void saveMovie(String key, JSONObject object) {
        try {
            UrlMessageMovie movie = new UrlMessageMovie();
            movie.setMovieName(key);
            // An entry with status is stored with hasData 1 after name and a fixed dec text are
            // put into the passed object itself, so callers see those fields too; any other entry
            // gets hasData 0.
            if (object.has("status")) {
                movie.setHasData(1L);
                object.put("name", key);
                object.put("dec", "暂无数据");
            } else {
                movie.setHasData(0L);
            }
            movie.setData(object.toString());
            movie.setDate(System.currentTimeMillis());
            ContentValues values = movie.toContentValues();
            UrlMessageMovie old = UrlMessageMovieManager.queryByName(key);
            if (old != null) {
                UrlMessageMovieManager.update(values, "movie_name=?", new String[] { key });
            } else {
                UrlMessageMovieManager.insert(values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the saved entry named content. It returns null when either argument is empty, no row
     * or data exists, or the data is not valid JSON.
     */
    static JSONObject getCachedMovie(String key, String content) {
        if (StringUtils.isNull(key) || StringUtils.isNull(content)) {
            return null;
        }
        UrlMessageMovie cached = UrlMessageMovieManager.queryByName(content);
        if (cached != null && !StringUtils.isNull(cached.getData())) {
            try {
                return new JSONObject(cached.getData());
            } catch (Throwable e) {
            }
        }
        return null;
    }

    public static void requestMovie(String movieName) {
        if (StringUtils.isNull(movieName)) {
            // This return is outside the try, so an empty name leaves lastSyncTime unchanged and a
            // later syncMovie may try again.
            return;
        }
        try {
            String reqString = buildMovieJson(movieName);
            if (StringUtils.isNull(reqString)) {
                return;
            }
            NetUtil.requestNewTokenIfNeed(null);
            XyCallBack xyCallBack = new MovieSyncCallBack(movieName);
            NetUtil.executeServiceHttpRequest("messagemovie", reqString, null, xyCallBack);
        } catch (Throwable e) {
        } finally {
            synchronized (MovieService.class) {
                lastSyncTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Unlike queryExpressInfo, a cache hit here answers code 0 with no refresh. Otherwise the
     * order is: in-queue -1, scrolling -4, then mark the key pending, report -2 and queue
     * MovieQueryTask.
     */
    public static void queryMovie(String key, String movieName, String content, SdkCallBack callBack, boolean needDelay) {
        try {
            if (StringUtils.isNull(key) || StringUtils.isNull(movieName) || StringUtils.isNull(content)) {
                XyUtil.doXycallBackResult(callBack, -1, " param error", key, 32);
                return;
            }
            String param = key + content;
            // The cache bucket is chosen by movieName, and entries within it by key plus content.
            SmsDataCache queue = SmsDataCache.getOrCreate(movieName);
            JSONObject json = queue.templateJson.get(param);
            if (json != null) {
                XyUtil.doXycallBackResult(callBack, 0, json, key, 32);
                return;
            }
            if (queue.templateKeys.contains(param)) {
                XyUtil.doXycallBackResult(callBack, -1, " inQueueMovieMessageData", key, 32);
                return;
            }
            if (needDelay) {
                XyUtil.doXycallBackResult(callBack, -4, " is scrolling", key, 32);
                return;
            }
            queue.templateKeys.add(param);
            XyUtil.doXycallBackResult(callBack, -2, " need parse", key, 32);
            UpdateJobTask.getParseExecutor().execute(new MovieQueryTask(key, movieName, content, queue, param, callBack));
        } catch (Throwable e) {
        }
    }

    /**
     * This only decides whether to queue MovieSyncTask; lastSyncTime changes when that task's
     * requestMovie finishes, not here.
     */
    public static synchronized void syncMovie(String name) {
        if (System.currentTimeMillis() >= lastSyncTime + CACHE_TTL_MS) {
            runOnPool(new MovieSyncTask(name));
        }
    }
}
