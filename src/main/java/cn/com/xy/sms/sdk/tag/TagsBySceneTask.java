/*
 * Runnable that runs TagCache.findTagNames for one scene name and passes the matching short-title
 * names to the callback.
 */
package cn.com.xy.sms.sdk.tag;

import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.List;

final class TagsBySceneTask implements Runnable {

	private final String sceneName;
	private final SdkCallBack callback;

	 TagsBySceneTask(String sceneName, SdkCallBack callback) {
		this.sceneName = sceneName;
		this.callback = callback;
	}

	public final void run() {
		String scene = sceneName;
		// A blank scene name yields null without touching the cache; otherwise findTagNames also
		// queues a use-count update for that name.
		List<String> tags = StringUtils.isNull(scene) ? null : TagCache.getInstance().findTagNames(scene);
		XyUtil.doXycallBackResult(callback, tags);
	}
}
