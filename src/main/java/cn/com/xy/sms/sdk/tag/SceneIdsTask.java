/*
 * Runnable that looks up the scene ids of one tag name through TagCache.getSceneIds and hands the
 * list to the callback.
 */
package cn.com.xy.sms.sdk.tag;

import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.List;

final class SceneIdsTask implements Runnable {

	private final String tagName;
	private final SdkCallBack callback;

	SceneIdsTask(String tagName, SdkCallBack callback) {
		this.tagName = tagName;
		this.callback = callback;
	}

	public final void run() {
		String sbname = tagName;
		// A blank name skips the lookup and the callback receives null; getSceneIds also returns
		// null when no scene string is found.
		List<String> list = StringUtils.isNull(sbname) ? null : TagCache.getInstance().getSceneIds(sbname);
		XyUtil.doXycallBackResult(callback, list);
	}
}
