// Stand-in for the SMS SDK's public-info (sender identity) lookups on the SDK's server.
package cn.com.xy.sms.sdk.service.pubinfo;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.net.NetUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the SDK server who a number or a message signature belongs to.
 */
public class PubInfoService {

    public static void queryPublicInfo(String num, int type, String areaCode, Map<String, String> extend,
                                       XyCallBack callBack) {
        try {
            JSONObject request = new JSONObject();
            request.put("num", num);
            request.put("type", type);
            request.put("areaCode", areaCode);
            if (extend != null) {
                request.put("extend", new JSONObject(extend));
            }
            NetUtil.executeServiceHttpRequest("pubinfo", request.toString(), null, callBack);
        } catch (Exception e) {
        }
    }

    public static void queryBySign(String sender, String signature) {
        try {
            JSONObject request = new JSONObject();
            request.put("num", sender);
            request.put("sign", signature);
            NetUtil.executeServiceHttpRequest("pubinfoSign", request.toString(), null, null);
        } catch (Exception e) {
        }
    }
}
