// Stand-in for the SMS SDK's number lookup service on the SDK's server (the SDK's own part, not in the app).
package cn.com.xy.sms.sdk.service.number;

import cn.com.xy.sms.sdk.db.entity.NumberInfoManager;
import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Number infos: a memory cache keyed "phone:area" over NumberInfoManager's table, filled from the
 * SDK server ("numberInfo"). Results reach the caller as (101, JSONArray) from the cache or
 * table, (102, JSONArray) from the server, (100, message) on failure.
 */
public class PhoneNumServeService {

    static final Map<String, JSONObject> numInfoCache = new ConcurrentHashMap<String, JSONObject>();

    static void callBackQueryResult(List<JSONObject> results, SdkCallBack callBack) {
        XyUtil.doXycallBackResult(callBack, 101, new JSONArray(results));
    }

    static void netQueryNums(List<String> phoneNumbers, String area, SdkCallBack callBack) throws Exception {
        JSONObject request = new JSONObject();
        request.put("nums", new JSONArray(phoneNumbers));
        request.put("area", area);
        NetUtil.executeServiceHttpRequest("numberInfo", request.toString(), null, false, false, true,
                new NumberQueryCallback(area, callBack));
    }

    /** Type 1 drops the infos saved before the time from the memory cache, any other type also from the table. */
    static void clearExpiredCache(long savedBefore, int type) {
        for (String key : NumberInfoManager.expireNumInfos(savedBefore, type != 1)) {
            numInfoCache.remove(key);
        }
    }
}
