/*
 * Looks up express numbers, caching results per package in SmsDataCache. queryExpressInfo answers
 * from configJson when it can and refuses keys already in the configKeys pending set; otherwise it
 * marks the key and runs ExpressQueryTask. A cache hit may also start a throttled
 * ExpressLookupTask refresh. Both request paths record lastRequestTime, which requestIfDue reads
 * under the class lock.
 */
package cn.com.xy.sms.sdk.service.express;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.util.SmsDataCache;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressService {
	private static final String SERVICE_NAME = "ExpressInfoService";
	private static final long RETRY_INTERVAL_MS = 60000L;

	/**
	 * Holds the time of the last lookup attempt. It is written in finally blocks even when sending
	 * fails, and is guarded by the ExpressService.class lock.
	 */
	static long lastRequestTime = 0L;

	private static void runOnPool(Runnable task) {
		UpdateJobTask.poolExecutor.execute(task);
	}

	/**
	 * Wraps one number as a data array; for example, "A1" gives {"data":["A1"]}. It returns an
	 * empty string if building fails, and queryExpress then stops.
	 */
	private static String buildRequestJson(String expressNo) {
		String ret = "";
		try {
			JSONArray data = new JSONArray();
			data.put(expressNo);
			JSONObject root = new JSONObject();
			root.put("data", data);
			ret = root.toString();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Builds the same body as buildRequestJson inline and sends it without the token check
	 * queryExpress makes; ExpressResponseCallBack later clears the pending mark.
	 */
	static void sendExpressRequest(String key, String number, SmsDataCache queue, String param, SdkCallBack callBack) {
		try {
			XyCallBack xyCallBack = new ExpressResponseCallBack(callBack, key, queue, param);
			JSONObject object = new JSONObject();
			JSONArray data = new JSONArray();
			data.put(number);
			object.put("data", data);
			String ret = object.toString();
			NetUtil.executeServiceHttpRequest("express", ret, null, xyCallBack);
		} catch (Throwable e) {
		} finally {
			synchronized (ExpressService.class) {
				lastRequestTime = System.currentTimeMillis();
			}
		}
		return;
	}

	public static void queryExpress(String key, String content, SmsDataCache queue, String param, SdkCallBack callBack) {
		if (StringUtils.isNull(content)) {
			return;
		}
		try {
			String reqString = buildRequestJson(content);
			if (StringUtils.isNull(reqString)) {
				return;
			}
			NetUtil.requestNewTokenIfNeed(null);
			XyCallBack xyCallBack = new ExpressParseCallBack(content, queue, param, callBack, key);
			NetUtil.executeServiceHttpRequest("express", reqString, null, xyCallBack);
		} catch (Throwable e) {
		} finally {
			synchronized (ExpressService.class) {
				lastRequestTime = System.currentTimeMillis();
			}
		}
		return;
	}

	public static void queryExpressInfo(String imei, String mPackage, String content, SdkCallBack callBack,
			boolean needDelay) {
		try {
			if (StringUtils.isNull(imei) || StringUtils.isNull(mPackage) || StringUtils.isNull(content)) {
				XyUtil.doXycallBackResult(callBack, -1, " param error", imei, 36);
				return;
			}
			// The cache key joins imei and content, so the same number queried under two imei
			// values is cached twice.
			String key = imei + content;
			SmsDataCache queue = SmsDataCache.getOrCreate(mPackage);
			JSONObject json = queue.configJson.get(key);
			if (json != null) {
				XyUtil.doXycallBackResult(callBack, 0, json, imei, 36);
				// A hit is answered with code 0 first; a refresh of the cached value may then be
				// queued.
				requestIfDue(imei, content, queue, key, callBack);
				return;
			}
			if (queue.configKeys.contains(key)) {
				XyUtil.doXycallBackResult(callBack, -1, " inQueueExpressInfoData", imei, 36);
				return;
			}
			if (needDelay) {
				XyUtil.doXycallBackResult(callBack, -4, " is scrolling", imei, 36);
				return;
			}
			// Marking before the task is queued makes later calls for the same key get the
			// in-queue answer instead of sending a second request.
			queue.configKeys.add(key);
			XyUtil.doXycallBackResult(callBack, -2, " need parse", imei, 36);
			UpdateJobTask.getParseExecutor().execute(new ExpressQueryTask(imei, content, queue, key, callBack));
		} catch (Throwable e) {
		}
	}

	private static synchronized void requestIfDue(String key, String content, SmsDataCache queue, String param,
			SdkCallBack callBack) {
		// For example, with lastRequestTime at 100000, a hit at 150000 is skipped and one at
		// 160000 queues ExpressLookupTask.
		if (System.currentTimeMillis() >= lastRequestTime + RETRY_INTERVAL_MS) {
			runOnPool(new ExpressLookupTask(key, content, queue, param, callBack));
		}
	}
}
