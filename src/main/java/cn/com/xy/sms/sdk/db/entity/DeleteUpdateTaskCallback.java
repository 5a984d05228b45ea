/*
 * Callback that, when executed, deletes one row from tb_update_task by the held task's id, then
 * starts pending update-pubinfo tasks whether or not the delete succeeded.
 */
package cn.com.xy.sms.sdk.db.entity;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.db.DBManager;

final class DeleteUpdateTaskCallback implements XyCallBack {
	private final UpdateTask task;

	DeleteUpdateTaskCallback(UpdateTask paramUpdateTask) {
		this.task = paramUpdateTask;
	}

	@Override
	public final void execute(Object... args) {
		long taskId = task.id;
		try {
			DBManager.delete("tb_update_task", "id = ?",new String[] { String.valueOf(taskId) });
		} catch (Throwable e) {
			
		}
		PubinfoTaskHelper.runTasks(PubinfoTaskType.UPDATE_PUBINFO);
	}
}
