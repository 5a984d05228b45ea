/*
 * Handles the reply of a batch number lookup. For result code 3 it parses objArr[1] as a JSON
 * array, caches each entry in memory under a "phone:area" key, saves it to storage, and then
 * stamps the query time. Any exception is swallowed.
 */
package cn.com.xy.sms.sdk.service.number;

import cn.com.xy.sms.sdk.db.entity.NumberInfoManager;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BatchResultCallback implements SdkCallBack{
	private final List phoneNumbers;

	BatchResultCallback(List list) {
		this.phoneNumbers = list;
	}

	public void execute(Object... objArr) {
		try {		
			JSONArray jsonArray = null;
			if(objArr == null || objArr.length <= 1) {
				return;
			}
			if(((Integer)objArr[0]).intValue() == 3)  {
				jsonArray = new JSONArray((String)objArr[1]);
				int count = jsonArray.length();
				if(count > 0) {
					for(int i = 0; i < count; i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String phone = jsonObject.getString("phone");
						String area = jsonObject.getString("area");
						String key = String.format("%s:%s", new Object[] { phone,area });
						PhoneNumServeService.numInfoCache.put(key,jsonObject);
						NumberInfoManager.saveNumInfo(phone, area, jsonObject, System.currentTimeMillis());
					}
				}
				// Stamps every number in the original request, so numbers missing from the reply
				// are also marked as queried.
				NumberInfoManager.updateQueryTime(this.phoneNumbers, System.currentTimeMillis());
			}
		}catch(Throwable e) {			
		}
	}
}
