/*
 * Runnable that matches a list of short titles against the root tags through TagCache.getSbtList
 * and passes the resulting name list to the callback on the thread that runs it.
 */
package cn.com.xy.sms.sdk.tag;

import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.List;

final class MatchTagsTask implements Runnable {

	private final SdkCallBack callback;
	private final List names;

	MatchTagsTask(List names, SdkCallBack callback) {
		this.names = names;
		this.callback = callback;
	}

	public final void run() {
		List list=names;
		TagCache cache = TagCache.getInstance();
		list = cache.getSbtList(list);
		XyUtil.doXycallBackResult(callback, list);
	}
}
