/*
 * Handles the network reply for a lookup in one area. On result code 3 it parses the JSON array,
 * then caches and stores each entry keyed by its phone and the constructor's area. It forwards the
 * array to the wrapped callback with code 102. An empty, missing or non-3 reply gives code 100
 * "null error", and any exception gives code 100 "exception error".
 */
package cn.com.xy.sms.sdk.service.number;

import cn.com.xy.sms.sdk.db.entity.NumberInfoManager;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

final class NumberQueryCallback implements SdkCallBack {

private final String area; 
private final SdkCallBack callBack; 

NumberQueryCallback(String str, SdkCallBack callBack) { 
this.area = str; 
this.callBack = callBack; 
} 

public final void execute(Object... objArr) { 
try { 
JSONArray jsonArray; 
if (objArr != null && objArr.length > 1 && ((Integer) objArr[0]).intValue() == 3) {
String obj = (String) objArr[1]; 
jsonArray = new JSONArray(obj); 
if (jsonArray.length() > 0) { 
for (int i = 0; i < jsonArray.length(); i++) { 
JSONObject jsonObject = (JSONObject) jsonArray.get(i);
String phone = jsonObject.getString("phone"); 
PhoneNumServeService.numInfoCache.put(String.format("%s:%s", new Object[]{phone, this.area}), jsonObject); 
NumberInfoManager.saveNumInfo(phone, this.area, jsonObject, System.currentTimeMillis()); 
} 
} 
} else {
jsonArray = null; 
}
if (jsonArray == null || jsonArray.length() <= 0) {
XyUtil.doXycallBackResult(this.callBack, 100, "null error"); 
} else {
XyUtil.doXycallBackResult(this.callBack, 102, jsonArray); 
}
} catch (Throwable th) {
XyUtil.doXycallBackResult(this.callBack, 100, "exception error"); 
}
}

}
