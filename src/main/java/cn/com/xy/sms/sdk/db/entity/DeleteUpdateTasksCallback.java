/*
 * Callback that, when executed, deletes a batch of tb_update_task rows whose ids are joined into
 * an IN list, then runs tasks of its stored type even if the delete failed.
 */
package cn.com.xy.sms.sdk.db.entity;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.db.DBManager;

import java.util.List;

final class DeleteUpdateTasksCallback implements XyCallBack {
	private final List ids;
	private final PubinfoTaskType type;

	DeleteUpdateTasksCallback(List paramList, PubinfoTaskType paramPubinfoTaskType) {
		this.ids = paramList;
		this.type = paramPubinfoTaskType;
	}

	@Override
	public final void execute(Object... args) {
		String id = PubinfoTaskHelper.joinIds(ids);
		try {
			DBManager.delete("tb_update_task", "id IN (" + id + ")",null);
		} catch (Throwable e) {
			
		}
		PubinfoTaskHelper.runTasks(type);
	}
}
