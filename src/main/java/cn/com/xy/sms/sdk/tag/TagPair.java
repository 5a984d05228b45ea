package cn.com.xy.sms.sdk.tag;

/**
 * 短标题和场景的对应关系
 */

public final class TagPair {
	/**
	 * 短标题id
	 */
	private String tagId;
	/**
	 * 场景标识
	 */
	private String sceneIds;
	
	/**
	 * 构造器
	 * @param tagId
	 * @param sceneIds
	 */
	public TagPair(String tagId,String sceneIds){
		this.tagId=tagId;
		this.sceneIds=sceneIds;
	}
	
	/**
	 * 获取短标题id
	 * @return
	 */
	public final String getTagId(){
		return this.tagId;
	}
	/**
	 * 获取场景标识
	 * @return
	 */
	public final String getSceneIds(){
		return this.sceneIds;
	}
}
