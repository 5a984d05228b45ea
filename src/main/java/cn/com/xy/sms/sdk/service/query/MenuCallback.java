/*
 * Wraps a caller's callback for email menu queries and reduces the raw network result to a single
 * call: errorCode with a message, or successCode with the menu array. The checks run in order:
 * network status 3, non-empty body, status equal to okStatus, a non-empty body object, then a
 * non-empty menuRelationList. The first one that fails decides the message.
 */
package cn.com.xy.sms.sdk.service.query;

import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

final class MenuCallback
  implements SdkCallBack
{
  private final SdkCallBack callback;

  MenuCallback(SdkCallBack callback)
  {
    this.callback = callback;
  }

  @Override
  public final void execute(Object... result)
  {
    try
    {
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
      int status = response.optInt("status");
      String desc = response.optString("desc");
      // Example: a reply with no status reads as 0, which is not okStatus (2), so it becomes an
      // error carrying "desc".
      if (status != QueryFacade.okStatus)
      {
        XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), desc);
        return;
      }
      JSONObject body = response.optJSONObject("body");
      if ((body == null) || (body.length() == 0))
      {
        XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), "no body content");
        return;
      }
      JSONArray menuRelationList = body.optJSONArray("menuRelationList");
      if ((menuRelationList == null) || (menuRelationList.length() == 0))
      {
        XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), "no menu data");
        return;
      }
      // On success the JSONArray object itself is passed on, not its text.
      XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.successCode), menuRelationList);
    }
    catch (Throwable e)
    {
      XyUtil.doXycallBackResult(this.callback, Integer.valueOf(QueryFacade.errorCode), "error:" + e.getMessage());
    }
  }
}
