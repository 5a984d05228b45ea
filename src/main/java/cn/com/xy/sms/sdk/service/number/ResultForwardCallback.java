/*
 * Adapts a lookup reply for an XyCallBack, tagging it with the batch of numbers it covers. Result
 * code 3 is converted to a JSONArray and delivered as code 4. Any other code passes through with
 * its raw data, and a failure is reported as code -10 with the exception message.
 */
package cn.com.xy.sms.sdk.service.number;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.Set;

import org.json.JSONArray;

final class ResultForwardCallback implements SdkCallBack {
private final XyCallBack callBack;
private final Set batchNumbers;

ResultForwardCallback(XyCallBack callBack, Set batchNumbers) {
this.callBack = callBack;
this.batchNumbers = batchNumbers;
}

public final void execute(Object... objArr) {
try {
int resultType = (Integer) objArr[0]; 
Object resultData = objArr[1]; 
if (resultType != 3) {
XyUtil.doXycallBackResult(this.callBack, resultType, this.batchNumbers, resultData);
return;
}
JSONArray resultArray = ResponseParser.toJsonArray(resultData);
XyUtil.doXycallBackResult(this.callBack, 4, this.batchNumbers, resultArray);
} catch (Throwable th) {
XyUtil.doXycallBackResult(this.callBack, -10, this.batchNumbers, th.getMessage()); 
}
}
}
