/*
 * Plain holder for one update task's id, status, retries, name, content and type.
 */
package cn.com.xy.sms.sdk.db.entity;

public final class UpdateTaskInfo {
	public long taskId;
	private long createTime;
	public int status;
	public int retryCount;
	public String name;
	public String content;
	public int taskType;

}
