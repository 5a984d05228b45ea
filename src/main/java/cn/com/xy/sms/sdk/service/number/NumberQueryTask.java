/*
 * Resolves numbers for one area on a background thread. Hits from the shared cache and storage are
 * reported first. Only the numbers still unresolved go to a network query. The same callback is
 * handed to both steps.
 */
package cn.com.xy.sms.sdk.service.number;

import cn.com.xy.sms.sdk.db.entity.NumberInfoManager;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class NumberQueryTask implements Runnable {

private final List phoneNumbers; 
private final String area; 
private final SdkCallBack callBack; 

NumberQueryTask(List list, String str, SdkCallBack callBack) { 
this.phoneNumbers = list; 
this.area = str; 
this.callBack = callBack; 
} 

public final void run() { 
try { 
List unqueryNumList = new ArrayList(); 
unqueryNumList.addAll(this.phoneNumbers); 
List queriedNumList = new ArrayList(); 
for (Map.Entry entry : NumberInfoManager.queryNumInfos(this.phoneNumbers, this.area, PhoneNumServeService.numInfoCache).entrySet()) { 
JSONObject result = (JSONObject) entry.getValue(); 
queriedNumList.add(result); 
// Removes the hit by its "phone" value. For example, [A, B, C] with a hit for B leaves [A, C] for
// the network query.
unqueryNumList.remove(result.optString("phone")); 
} 
if (queriedNumList.size() > 0) { 
PhoneNumServeService.callBackQueryResult(queriedNumList, this.callBack); 
StringBuilder sb = new StringBuilder("netQueryNums:"); 
sb.append(unqueryNumList.toString()); 
} 
if (unqueryNumList.size() > 0) { 
PhoneNumServeService.netQueryNums(unqueryNumList, this.area, this.callBack); 
} 
} catch (Exception e) {
XyUtil.doXycallBackResult(this.callBack, 100, "exception error"); 	
}
}
}
