/*
 * Receives the raw network result for a DomainRequest and stamps domain_request_last_time whenever
 * parseResponse does not throw. It then hands accepted replies to handleResponse. Exceptions are
 * swallowed, so a body that fails to parse leaves the stamp unchanged.
 */
package cn.com.xy.sms.sdk.service.domain;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;

import org.json.JSONObject;

final class RequestCallback
  implements XyCallBack
{
  private DomainRequest request;

  RequestCallback(DomainRequest request)
  {
    this.request = request;
  }

  @Override
  public final void execute(Object... result)
  {
    try
    {
      JSONObject response = DomainRequest.parseResponse(result);
      SysParamEntityManager.setParam("domain_request_last_time", String.valueOf(System.currentTimeMillis()));
      if (response != null)
        this.request.handleResponse(response);
    }
    catch (Throwable ignored)
    {
    }
  }
}
