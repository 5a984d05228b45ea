package cn.com.xy.sms.sdk.tag;

/**
 * 短标题实体
 */

public final class TagEntity {
	
	/**
	 * 短标题id
	 */
	private int tagId;
	/**
	 * 短标题名称
	 */
	private String tagName;
	/**
	 * 短标题父标识列表
	 */
	private String parentLabelIds ="";
	/**
	 * 场景标识列表
	 */
	private String sceneIds;
	/**
	 * 短标题状态(-1--删除,其余--更新)
	 */
	private int status;
	/**
	 * 短标题版本号
	 */
	private String version;
	
	/**
	 * 优先级别
	 */
	private int priority;
	
	/**
	 * 常用场景字段
	 */
	private int oftenStatus;
	
	/**
	 * 获取短标题id
	 * @return
	 */
	public final int getTagId() {
		return tagId;
	}

	/**
	 * 设置短标题id
	 * @param tagId
	 */
	public final void setTagId(int tagId) {
		this.tagId = tagId;
	}

	/**
	 * 设置短标题名称
	 * @param tagName
	 */
	public final void setTagName(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * 获取短标题名称
	 * @return
	 */
	public final String getTagName() {
		return tagName;
	}

	/**
	 * 设置父id
	 * @param parentLabelIds
	 */
	public final void setParentLabelIds(String parentLabelIds) {
		this.parentLabelIds = parentLabelIds;
	}
	/**
	 * 设置常用场景字段
	 * @param oftenStatus
	 */

	public final void setOftenStatus(int oftenStatus) {
		this.oftenStatus = oftenStatus;
	}
	/**
	 * 获取父id
	 * @return
	 */
	public final String getParentLabelIds() {
		return parentLabelIds;
	}

	/**
	 * 设置版本号
	 * @param version
	 */
	public final void setVersion(String version) {
		this.version = version;
	}
	/**
	 * 设置优先级
	 * @param priority
	 */

	public final void setPriority(int priority) {
		this.priority = priority;
	}
	/**
	 * 获取常用场景字段
	 * @return
	 */

	public final int getOftenStatus() {
		return oftenStatus;
	}

	/**
	 * 设置场景标识
	 * @param sceneIds
	 */
	public final void setSceneIds(String sceneIds) {
		this.sceneIds = sceneIds;
	}

	/**
	 * 设置状态
	 * @param status
	 */
	public final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 获取优先级
	 * @return
	 */
	public final int getPriority() {
		return priority;
	}

	/**
	 * 获取状态
	 * @return
	 */

	public final int getStatus() {
		return status;
	}

	/**
	 * 获取版本号
	 * @return
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * 获取场景标识
	 * @return
	 */
	public final String getSceneIds() {
		return sceneIds;
	}
}
