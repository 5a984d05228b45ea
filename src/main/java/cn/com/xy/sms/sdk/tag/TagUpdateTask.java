/*
 * Downloads short-title updates and stores them. start queues the task on the misc executor, and
 * execute posts the highest saved version on the tagData channel with a TagUpdateCallback. On
 * success that callback calls handleResponse, which parses the data array into TagEntity objects
 * for TagDao.saveTags. inQueryInterval reports whether less than one update cycle has passed since
 * tag_update_time.
 */
package cn.com.xy.sms.sdk.tag;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;
import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.util.BaseRunnable;
import cn.com.xy.sms.sdk.util.ExecutorPools;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 短标题数据更新 
 *
 */
public final class TagUpdateTask extends BaseRunnable {
	
	/**------------- service---------------*/

	/**
	 * 默认更新周期，24小时
	 */
	private static final long DEFAULT_UPDATE_CYCLE =  24 * 60* 60 * 1000;
	private  String base;
	
	private String qv;

	private String content;
	
	/**
	* @Description : 创建请求体
	* @param map
	* @return String
	 */
	private static String buildRequestBody(Map<String, String> map) {
		 // Only the version entry is copied into the JSON body; a null or empty map, or a JSON
		 // error, returns null.
		 String str = null;
		if (map != null && !map.isEmpty()) {
			try {
				JSONObject object = new JSONObject();
				object.put("version", map.get("version"));
				str= object.toString();
			} catch (Throwable e) {
			}
		}
		return str;
	}
	/**
	 * 发送服务请求
	 * @param rom 请求内容
	 * @param parameter 请求参数
	 * @param uiCallBack 回调
	 */
	private static void postTagRequest(Map<String, String> rom, final Map<String, String> parameter, final XyCallBack uiCallBack) {
		// Each failure is reported through the callback with a negative code: -10 for an empty map
		// or a null body, and -11 when the request call throws.
		if (!rom.isEmpty()) {
			String requestContent = buildRequestBody(rom);
			if (StringUtils.isNull(requestContent)) {
				XyUtil.doXycallBackResult(uiCallBack, -10,"reqeustContent null");
			} else {
				try {
					String channel="tagData";
						NetUtil.executeServiceHttpRequest(channel, requestContent,parameter, uiCallBack);
				} catch (Throwable e) {
					XyUtil.doXycallBackResult(uiCallBack, -11, e.getMessage());
				}
			}
			return;
		}else {
			XyUtil.doXycallBackResult(uiCallBack, -10, "map is null");
		}
				
	}

	/**
	 * 解析短标题数据
	 * @param content
	 * @return
	 */
	private static TagEntity parseTagEntity(JSONObject content){
		// Missing fields fall back to optInt's 0 and optString's empty string, so a missing status
		// means update rather than delete.
		TagEntity tagEntity = new TagEntity();
		tagEntity.setTagId(content.optInt("labelId"));
		tagEntity.setTagName(content.optString("labelName"));
		tagEntity.setParentLabelIds(content.optString("parentLabelIds"));
		tagEntity.setSceneIds(content.optString("sceneIds"));
		tagEntity.setStatus(content.optInt("status"));
		tagEntity.setVersion(content.optString("version"));
		tagEntity.setPriority(content.optInt("priority"));
		tagEntity.setOftenStatus(content.optInt("oftenStatus"));
		return tagEntity;
	}

	/**
	 * 开启短标题数据线程操作
	 */
	public final synchronized void start() {
		// The task runs on the misc executor, so the caller returns at once.
		ExecutorPools.miscExecutor.execute(this);
	}
	
	/**
	* @Description :请求服务端更新短标题数据
	 */
	@Override
	public final void execute(){
		Map<String, String> map=new HashMap<String, String>();
		// The request carries the saved version, or "1" when none has been saved.
		map.put("version", TagDao.getInstance().getMaxTagVersion());
		Map<String, String> headers=new HashMap<String, String>();
		XyCallBack callBack=new TagUpdateCallback(this);
		postTagRequest(map, headers, callBack);
	}
    
	 /**
	  * Without a data key nothing is saved. Every element is cast to JSONObject, so a non-object
	  * element or a missing array throws before saveTags and the whole batch is dropped without
	  * error.
	  */
	 public final void handleResponse(JSONObject result) {
        JSONArray array = null;
        try {
        	
            if (result.has("data")) {
                array = result.optJSONArray("data");

                List<TagEntity> arrayList = new ArrayList<TagEntity>();
                TagEntity tagEntity = null;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject content = (JSONObject) array.opt(i);
                    tagEntity = parseTagEntity(content);
                    arrayList.add(tagEntity);
                }
                TagDao dao = TagDao.getInstance();
                dao.saveTags(arrayList);
            } else {
	        	result.optString("content");
            }
         } catch (Throwable e) {
         }
       
    	
    }

	@Override
	protected final boolean inQueryInterval() {
		// With no saved time the default is 0, so the first check falls outside the interval.
		long lastQueryTime = SysParamEntityManager.getLongParam("tag_update_time", 0L, Constant.getContext());
		// DexUtil may supply the update cycle; otherwise the cycle is 24 hours, or 86,400,000 ms.
		long update = DexUtil.getUpdateCycleByType(46,DEFAULT_UPDATE_CYCLE);
		long nextQueryTime = lastQueryTime + update;
		// True while now is at or before the last update plus the cycle; a last update at 1,000 ms
		// with a 24-hour cycle stays inside the interval until 86,401,000 ms.
		return nextQueryTime >= System.currentTimeMillis() ? true : false;
	}
}
