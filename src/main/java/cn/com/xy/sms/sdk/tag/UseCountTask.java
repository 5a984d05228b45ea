/*
 * Runnable that increments the stored use count of tag name t and sets its last-use time through
 * TagDao.
 */
package cn.com.xy.sms.sdk.tag;

 final class UseCountTask implements Runnable {

	private TagCache owner;
	private final String t;

	 UseCountTask(TagCache tagCache, String t) {
		this.t=t;
	}

	public final void run() {
		TagDao dao = TagDao.getInstance();
		dao.updateMsgtagUseCountByName(t);
	}
}
