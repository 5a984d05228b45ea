package cn.com.xy.sms.sdk.tag;

import cn.com.xy.sms.sdk.util.ExecutorPools;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.List;

/**
 * 
 * 描述信息  ：
 *      1.根据场景获取短标题集合。
 *      2.根据短标题获取程序标识集合。
 *      3.下载短标题。
 *      4.根据短标题获取程序标识集合（异步）。
 *      5.根据场景获取短标题集合（异步）。
 */
public final class TagFacade {
	
	/**
	 * 1.根据场景获取短标题集合
	 * @param sceneName  场景（即标题）
	 * @return
	 */
	public static  List<String> getTagsByScene(String sceneName) {
		//如果标题为空，则直接返回，否则查询该标题下对应的短标题
		if (StringUtils.isNull(sceneName)){
			// Null or empty scene names return null without touching the cache.
			return null;
		}
		return TagCache.getInstance().findTagNames(sceneName);
	}

	/**
	 * 2.根据短标题获取程序标识集合
	 * @param sbts  短标题集合
	 * @return
	 */
	public static  List<String> getTagsByNames(List<String> sbts) {
		return TagCache.getInstance().getSbtList(sbts);
	}
	/**
	 * 3.下载短标题
	 */
	public static void refreshTags() {
		// Starts a refresh; the task itself checks its update interval.
		TagUpdateTask executeTask = new TagUpdateTask();
		executeTask.start();
	}
	
	
	/**
	 * 4.根据场景获取短标题集合（异步）
	 * @param sceneName
	 * @param callBack
	 */
	  private static void  asyncGetTagsByScene(final String sceneName, final SdkCallBack callBack) {
		    ExecutorPools.networkExecutor.execute(new TagsBySceneTask(sceneName, callBack));
	  }
	
	/**
	 * 5.根据短标题获取程序标识集合（异步）
	 * @param sbts
	 * @param callBack
	 */
	  private static void asyncGetTagsByNames(final List<String> sbts, final SdkCallBack callBack) {
		  ExecutorPools.networkExecutor.execute(new MatchTagsTask(sbts, callBack));
	  }
	
	
	/**
	  * 根据sbname获取场景id
	 * @param sbname
	 * @return
	 */
	public static  List<String> getSceneIdList(String sbname) {
		
		// Null or empty names give null.
		if (StringUtils.isNull(sbname)){
			return null;
		}
		return TagCache.getInstance().getSceneIds(sbname);
	}
	
	/**
	* @Description : 异步获取sceneId列表
	* @param sbname
	* @param callback
	 */
	private static void asyncGetSceneIdList(final String sbname, final SdkCallBack callback) {
		ExecutorPools.networkExecutor.execute(new SceneIdsTask(sbname, callback));
	}
}
