/*
 * Wraps a caller's callback for travel queries and reduces the raw network result to a single
 * call: either errorCode with a message or successCode with the city_short value. The checks run
 * in order: network status 3, non-empty body, code equal to okCode, a non-empty dataList, then
 * city_short. The first one that fails decides the message.
 */
package cn.com.xy.sms.sdk.service.query;

import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

final class CityCallback
  implements SdkCallBack
{
  private final SdkCallBack callback;

  CityCallback(SdkCallBack callback)
  {
    this.callback = callback;
  }

  @Override
  public final void execute(Object... result)
  {
    try
    {
      // result[0] is the status and result[1] the body text; a short array or wrong types throw
      // and end in the catch.
      int resultCode = ((Integer)result[0]).intValue();
      String data = (String)result[1];
      if (3 != resultCode)
      {
        // On a network failure, the raw body is forwarded as the error message.
        XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), data);
        return;
      }
      if (StringUtils.isNull(data))
      {
        XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), "data is null");
        return;
      }
      JSONObject response = new JSONObject(data);
      String code = response.optString("code");
      String content = response.optString("content");
      if (!QueryFacade.okCode.equals(code))
      {
        // On a server-side failure, the "content" field is forwarded as the message.
        XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), content);
        return;
      }
      JSONArray dataList = response.optJSONArray("dataList");
      if ((dataList == null) || (dataList.length() == 0))
      {
        XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), "no data");
        return;
      }
      // The first entry's "json" field is itself JSON text and is parsed again. Example: a json
      // field of {"city_short":"X"} yields "X".
      JSONObject cityJson = new JSONObject(dataList.getJSONObject(0).optString("json"));
      String cityShort = cityJson.optString("city_short");
      if (StringUtils.isNull(cityShort))
      {
        XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), "no city data");
        return;
      }
      XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.successCode), cityShort);
    }
    catch (Throwable e)
    {
      XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), "error:" + e.getMessage());
    }
  }
}
