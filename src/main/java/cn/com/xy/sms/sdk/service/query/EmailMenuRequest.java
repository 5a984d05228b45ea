/*
 * Runnable for the email menu query. It merges the service header config for serviceType into the
 * caller's headers and posts {"emailAddress": address} to REQ_EMAIL_MENU. The raw result goes to
 * the callback, which QueryFacade supplies as a MenuCallback.
 */
package cn.com.xy.sms.sdk.service.query;

import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.Map;

import org.json.JSONObject;

final class EmailMenuRequest
  implements Runnable
{
  private final SdkCallBack callback;
  private final String emailAddress;
  private final Map headers;

  EmailMenuRequest(Map headers, String emailAddress, SdkCallBack callback)
  {
    this.headers = headers;
    this.emailAddress = emailAddress;
    this.callback = callback;
  }

  @Override
  public final void run()
  {
    try
    {
      Map requestHeaders = this.headers;
      if (requestHeaders == null)
        requestHeaders = NetUtil.getServiceHeaderConfig(QueryFacade.serviceType);
      else
        requestHeaders.putAll(NetUtil.getServiceHeaderConfig(QueryFacade.serviceType));
      String body =
        new JSONObject().put("emailAddress", this.emailAddress).toString();
      NetUtil.executeServiceHttpRequest(NetUtil.REQ_EMAIL_MENU, body, requestHeaders, false, false, true, this.callback);
    }
    catch (Throwable e)
    {
      // Failures while building headers or the body are reported as -10 with the exception
      // message.
      XyUtil.doXycallBackResult(this.callback, Integer.valueOf(-10), "error:" + e.getMessage());
    }
  }
}
