// Stand-in for the SMS SDK's enhanced public-info query on the SDK's server.
package cn.com.xy.sms.sdk.service.pubinfo;

import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONObject;

/**
 * Asks the SDK server who sent a message, from its number, text and signature.
 */
public class EnhanceQueryService {

    public static void query(boolean cached, String number, String content, String sender, String signature,
                             String pubId, SdkCallBack callBack, int type, boolean scan, boolean needEnhance,
                             boolean async) {
        try {
            JSONObject request = new JSONObject();
            request.put("num", number);
            request.put("content", content);
            request.put("sender", sender);
            request.put("sign", signature);
            request.put("pubId", pubId);
            request.put("type", type);
            request.put("enhance", needEnhance);
            NetUtil.executeServiceHttpRequest("enhance", request.toString(), null, false, false, async, callBack);
        } catch (Exception e) {
        }
    }
}
