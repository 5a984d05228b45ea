/*
 * Builds domain-list requests, posts them and stores the records that come back. Mode 1, set by
 * requestDomain, asks for one key at version "0" and reports the first record's data to a
 * callback. Any other mode, used by requestRefresh, sends every key and version held by
 * DomainWhiteListManager. execute turns the version map into a JSON array and posts it.
 * RequestCallback stamps the request time, filters the reply with parseResponse and passes
 * accepted replies to handleResponse, which saves all records.
 */
package cn.com.xy.sms.sdk.service.domain;

import android.text.TextUtils;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.entity.DomainWhiteListManager;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;
import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.util.BaseRunnable;
import cn.com.xy.sms.sdk.util.ExecutorPools;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DomainRequest extends BaseRunnable
{
  private SdkCallBack callback;
  private String cacheKey;
  private String domainKey;
  private String lastRequestTag;
  private int mode;
  private int retryCount;
  private int timeout;
  private String requestUrl;

  /**
   * Example: {"a":"3"} becomes [{"pubId":"a","version":"3"}]. A null or empty map, or any JSON
   * error, gives null, so execute posts nothing.
   */
  private static String buildRequestJson(Map<String, String> versions)
  {
    String json = null;
    if ((versions == null) || (versions.isEmpty()))
      return json;
    try
    {
      JSONArray pubArray = new JSONArray();
      // Walks a copy of the key set rather than the caller's map view.
      Iterator keyIterator = new ArrayList(versions.keySet()).iterator();
      while (keyIterator.hasNext())
      {
        String tempDomainKey = (String)keyIterator.next();
        JSONObject pubObject = new JSONObject();
        pubObject.put("pubId", tempDomainKey);
        pubObject.put("version", versions.get(tempDomainKey));
        pubArray.put(pubObject);
      }
      json = pubArray.toString();
    }
    catch (Throwable ignored)
    {
    }
    return json;
  }

  public static JSONObject parseResponse(Object... response)
    throws JSONException
  {
    // response[0] is the network status and response[1] the body. Only status 3 with a code of
    // 90001 or 90004 yields an object; anything else gives null. A body that is not valid JSON
    // throws to the caller.
    if ((response == null) || (response.length <= 1))
      return null;
    new StringBuilder().append("req data").append(response[1].toString());
    if (((Integer)response[0]).intValue() != 3)
      return null;
    String body = response[1].toString();
    if (TextUtils.isEmpty(body))
      return null;
    JSONObject json = new JSONObject(body);
    if ((json.has("code")) && (("90001".equals(json.optString("code"))) || ("90004".equals(json.optString("code")))))
      return json;
    return null;
  }

  private void requestDomains(String requestJson)
  {
    NetUtil.executeServiceHttpRequest("domainData", requestJson, null, new RequestCallback(this));
  }

  @Override
  public final void execute()
  {
    Map versions;
    // Mode 1 asks for one domain key from scratch, otherwise every stored version is refreshed.
    if (this.mode == 1)
    {
      versions = new HashMap();
      versions.put(this.domainKey, "0");
    }
    else
    {
      versions = DomainWhiteListManager.getInstance().getVersionMap();
    }
    String requestJson = buildRequestJson(versions);
    if (!StringUtils.isNull(requestJson))
      requestDomains(requestJson);
  }

  @Override
  protected final boolean inQueryInterval()
  {
    // A single-key request is never held back. For others this is true while the last reply time
    // plus the update cycle of type 47 (default 86400000 ms, one day) is not yet past, or when the
    // network check fails. Example: last reply at T and now T plus one hour gives true.
    return (this.mode != 1) && ((SysParamEntityManager.getLongParam("domain_request_last_time", 0L, Constant.getContext()) + DexUtil.getUpdateCycleByType(47, 86400000L) >= System.currentTimeMillis()) || (!NetUtil.checkAccessNetWork(2)));
  }

  public final void requestDomain(String domainKey, SdkCallBack callback)
  {
    // The fields are set before the task is queued, because execute reads mode and domainKey when
    // it runs.
    this.mode = 1;
    this.callback = callback;
    this.domainKey = domainKey;
    ExecutorPools.miscExecutor.execute(this);
  }

  public final void requestRefresh()
  {
    ExecutorPools.miscExecutor.execute(this);
    this.mode = 2;
  }

  public final void handleResponse(JSONObject response)
  {
    // A reply without pubRespDtoList saves nothing and never calls the callback.
    if (response.has("pubRespDtoList"))
    {
      JSONArray pubArray = response.optJSONArray("pubRespDtoList");
      ArrayList domainList = new ArrayList();
      for (int i = 0; i < pubArray.length(); i++)
      {
        JSONObject pubObject = pubArray.optJSONObject(i);
        DomainInfo domainInfo = new DomainInfo();
        domainInfo.setData(pubObject.optString("data"));
        domainInfo.setVersion(pubObject.optString("version"));
        domainInfo.setPubId(pubObject.optString("pubId"));
        domainList.add(domainInfo);
      }
      // Only the first record's data reaches the callback, and that happens before all records are
      // saved.
      if ((this.callback != null) && (domainList.size() > 0))
        this.callback.execute(new Object[] { ((DomainInfo)domainList.get(0)).getData() });
      DomainWhiteListManager.getInstance().saveDomains(domainList);
    }
  }
}
