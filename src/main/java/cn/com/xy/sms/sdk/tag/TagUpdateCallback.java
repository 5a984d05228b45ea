/*
 * Handles the tag download response. It acts only when the first argument is 3 and the second
 * parses as JSON with code "90001". It then saves the data through TagUpdateTask.handleResponse,
 * marks the root cache for reload and stores the current time as tag_update_time. Errors inside
 * handleResponse are swallowed there, so the mark and the time are set even when nothing was
 * saved.
 */
package cn.com.xy.sms.sdk.tag;

import android.text.TextUtils;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;

import org.json.JSONObject;

/**  
* @Description :短标题更新请求的回调
*/
final class TagUpdateCallback implements XyCallBack {
	private TagUpdateTask sbr;
	TagUpdateCallback(TagUpdateTask sbr){
		this.sbr=sbr;
	}

	public final void execute(Object... param) {
		if(param==null||param.length<=1||((Integer) param[0]).intValue()!= 3){
			return;
		}
		String content = param[1].toString();
		try {
			if(TextUtils.isEmpty(content)){
				return;
			}
			JSONObject json = new JSONObject(content);
			if(json.has("code")&&"90001".equals(json.optString("code"))){
				sbr.handleResponse(json);
				TagCache.getInstance().setMark();
				String now=String.valueOf(System.currentTimeMillis());
				SysParamEntityManager.setParam("tag_update_time",now);
			}
		} catch (Throwable e) {
			return;
		}
	}

}
