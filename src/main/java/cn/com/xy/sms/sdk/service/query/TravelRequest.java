/*
 * Runnable that posts one travel lookup:
 * {"reqDatas":[{"reqData":destination,"city":""}],"type":"airport" or "train","allData":"0"} goes
 * to REQ_TRAVEL. The raw result goes to the callback, and an exception is reported as -10 with its
 * message.
 */
package cn.com.xy.sms.sdk.service.query;

import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TravelRequest
  implements Runnable
{
  private final SdkCallBack callback;
  private final String destination;
  private final Map headers;
  private final int travelType;

  TravelRequest(String destination, int travelType, Map headers, SdkCallBack callback)
  {
    this.destination = destination;
    this.travelType = travelType;
    this.headers = headers;
    this.callback = callback;
  }

  @Override
  public final void run()
  {
    try
    {
      JSONObject request = new JSONObject();
      JSONArray reqDatas = new JSONArray();
      reqDatas.put(new JSONObject().put("reqData", this.destination).put("city", ""));
      request.put("reqDatas", reqDatas);
      // 0 maps to "airport" and any other value to "train"; QueryFacade passes only 0 or 1.
      request.put("type", this.travelType == 0 ? "airport" : "train");
      request.put("allData", "0");
      // Headers are passed exactly as given, possibly null; unlike the email menu request, no
      // service headers are added here.
      NetUtil.executeServiceHttpRequest(NetUtil.REQ_TRAVEL, request.toString(), this.headers, false, false, true, this.callback);
      return;
    }
    catch (Throwable e)
    {
      XyUtil.doXycallBackResult(this.callback, Integer.valueOf(-10), "error:" + e.getMessage());
    }
  }
}
