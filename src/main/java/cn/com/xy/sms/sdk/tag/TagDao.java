/*
 * Stores short-title tags in the SQLite table tb_scene_tag through DbHelper and answers the
 * lookups TagCache needs. A tag whose tag_parent_id is empty is a root tag, and a child tag lists
 * its parent ids in that column, which getChildTags matches with a LIKE pattern of the form ;id;.
 * saveTags applies a server batch inside one transaction, deleting, updating or inserting by
 * tag_id, and saves the batch's last version so that getMaxTagVersion can supply it for the next
 * request. The query methods swallow every exception and return null, an empty map or -1 instead.
 */
package cn.com.xy.sms.sdk.tag;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.tag.TagPair;
import cn.com.xy.sms.sdk.db.XyCursor;
import cn.com.xy.sms.sdk.db.base.DbHelper;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 短标题的数据库工具
 */

public final class TagDao {
	private String lastKey;
	private String lastValue;
	/**---------------------------创建数据库------------------------*/ 
	
	 private static String table = "tb_scene_tag"; 
	 private static String id = "_id"; 
	 private static final String tagId ="tag_id";
	 private static final String tagName ="tag_name";
	 private static final String tagParentId ="tag_parent_id";
	 private static final String tagSceneIds ="scene_ids";
	 
	 private static final String oftenStatus="often_status";
	 private static final String tagUseCount ="use_count";
	 private static final String version ="version";
	 private static final String priority ="priority";
	 private static final String lastTime ="last_time";
	 
		private static String drop_table = " DROP TABLE IF EXISTS "+ table;
		
		/**
		 * _id is the row key, while tag_id holds the id parsed from the server data; tag_parent_id
		 * defaults to an empty string, which marks a root tag, and use_count starts at 0.
		 */
		public static String create_table = "create table if not exists "
				+ table
				+ " ("
				+ id
				+ " INTEGER PRIMARY KEY,"
				+ tagId
				+ " Integer,"
				+ tagName
				+" VARCHAR Default '',"
				+ tagParentId
				+ " VARCHAR Default '',"
				+ tagSceneIds
				+ " TEXT,"
				+oftenStatus
				+ " INTEGER ,"
				+ version
				+ " VARCHAR,"
				+ priority
				+ " INTEGER,"
				+ lastTime
				+ " VARCHAR,"
				+ tagUseCount
				+ " INTEGER Default 0"
				+ ")";

		/** 实例化变量 */
		private static TagDao instance = null;
		
		/**构造函数*/
		private TagDao(){
			
		}
		
		/** 获取 本类实例 */
		public static synchronized TagDao getInstance() {
			if (instance==null) {
				instance=new TagDao();
				
			}
			return instance;
		}
		/**
		 * 删除指定id的短标题
		 * @param t
		 * @return
		 */
		private static int deleteTag(int t) {
			// Deletes the rows whose tag_id equals t and returns DbHelper's result, or -1 if the
			// delete throws.
			int result = -1;
			try {
				String whereClause = tagId +" =?";					
				String[] whereArgs = new String[] { String.valueOf(t)};					
				result = DbHelper.delete(table, whereClause, whereArgs);
				
			} catch (Throwable e) {
				
			}
			
			return result;
		}
		
		/**
		 * 封装短标题的信息到contentvalues中
		 * @param entity
		 * @return
		 */
		private static ContentValues toContentValues(TagEntity entity) {

			// use_count and last_time are not put here, so an update from the server keeps the
			// local usage count and time.
			ContentValues values = new ContentValues();
			values.put(tagId, entity.getTagId());
			values.put(tagName, entity.getTagName());
			// A null parent list is stored as an empty string, which makes the tag a root tag in
			// getRootTags.
			String sbs="";
			if(entity.getParentLabelIds()==null){
				sbs="";
			}else{
				sbs=entity.getParentLabelIds();
			}
			values.put(tagParentId,sbs);
			values.put(tagSceneIds, entity.getSceneIds());
			values.put(priority, entity.getPriority());
			values.put(oftenStatus,entity.getOftenStatus());
			values.put(version, entity.getVersion());
			return values;
		}
		
		
		/**
		 * 获取当前数据中的的子短标题的所有对象的id名称和场景名称
		 * @param parentId
		 * @return
		 */
		public static Map<String, TagPair> getChildTags(String parentId){
			XyCursor cursor=null;
			Map<String, TagPair> map=new HashMap<String, TagPair>();
			try {
				// The pattern needs the id wrapped in semicolons: parent 7 matches ";3;7;" but not
				// "7" or ";17;". Rows come back with the most recently used first.
				cursor=DbHelper.query(table,new String[]{tagId,tagName,tagSceneIds},tagParentId+" like '%;"+parentId+";%'", null, null, null,lastTime+" desc",null);
				if(cursor!=null){
					int m1=cursor.getColumnIndex(tagName);
					int m2=cursor.getColumnIndex(tagId);
					int m3=cursor.getColumnIndex(tagSceneIds);
					while(cursor.moveToNext()){
						String b1=cursor.getString(m1);
						String b2=cursor.getString(m2);
						String b3=cursor.getString(m3);
						TagPair vt=new TagPair(b2, b3);
						// The map is keyed by tag name, so when rows share a name only the last
						// row read is kept.
						map.put(b1,vt);
					}
				}
			} catch (Throwable e) {
				
			}finally{
				XyCursor.closeCursor(cursor, true);
			}
			return map;
		}
		
		/**
		 * 获取当前短标题名称对应的id
		 * @param name
		 * @return
		 */
		public static String getTagIdByName(String name){
			String result=null;
			XyCursor cursor=null;
			try {
				// Only the id from the first matching row is returned.
				cursor=DbHelper.query(table,new String[]{tagId},tagName+" =?",new String[]{name});
				if(cursor!=null&&cursor.moveToFirst()){
					int index=cursor.getColumnIndex(tagId);
					result=cursor.getString(index);
				}
			} catch (Throwable e) {
				
			}finally{
				XyCursor.closeCursor(cursor, true);
			}
			return result;
		}
		
		/**
		 * 获取根目录短标题列表
		 * @return
		 */
		
		public static Map<String, TagPair> getRootTags(){
			XyCursor cursor=null;
			Map<String, TagPair> rootmap=new HashMap<String, TagPair>();
			try {
				// Root tags are the rows whose tag_parent_id is exactly the empty string.
				cursor=DbHelper.query(table,new String[]{tagId,tagName,tagSceneIds},tagParentId+"=''",null, null, null,lastTime+" desc",null);
				if(cursor!=null){
					int m1=cursor.getColumnIndex(tagName);
					int m2=cursor.getColumnIndex(tagId);
					int m3=cursor.getColumnIndex(tagSceneIds);
					while(cursor.moveToNext()){
						String b2=cursor.getString(m2);
						String b1=cursor.getString(m1);
						String b3=cursor.getString(m3);
						TagPair vt=new TagPair(b2, b3);
						rootmap.put(b1,vt);
					}
				}
			} catch (Throwable e) {
				
			}finally{
				XyCursor.closeCursor(cursor, true);
			}
			return rootmap;
			
		}
		
		
		/**
		 * 								  数据库表中最大版本更新号
		 */
		
		private static final  String MAX_TAG_VERSION = "max_tag_version";
		public static String getMaxTagVersion(){
			String maxVersion= SysParamEntityManager.getStringParam(Constant.getContext(), MAX_TAG_VERSION);
			// When no version has been saved, "1" is returned.
			if(maxVersion==null||maxVersion.isEmpty()){
				maxVersion="1";
			}
			return maxVersion;
		}
		/**
		 * Reads the current use_count for the name, adds one, and writes it back together with the
		 * current time in last_time, which the root and child queries sort by.
		 */
		public static void updateMsgtagUseCountByName(String name) {
			XyCursor cursor=null;
			int useCount=0;
			try {								
					cursor=DbHelper.query(table,new String[]{tagUseCount}, tagName+" =?",new String[]{name});
					if(cursor!=null){
						if(cursor.moveToFirst()){
							int useCountIndex = cursor.getColumnIndex(tagUseCount);
							useCount=cursor.getInt(useCountIndex);
						}
						// This also runs when no row matched; useCount is then 1, but the update
						// below changes no row.
						++useCount;	
						ContentValues values=new ContentValues();
						values.put(tagUseCount, useCount);
						values.put(lastTime,System.currentTimeMillis());
						DbHelper.update(table, values,"tag_name=?",new String[]{name});
					}	
			} catch (Throwable e) {
			
			}finally{
				XyCursor.closeCursor(cursor, true);
			}
		}
		/**
		 * 获取短标题对应的场景内容
		 * @param name
		 * @return
		 */
		public static String getSceneIdsByName(String name){
			String result=null;
			XyCursor cursor=null;
			try {
				cursor=DbHelper.query(table,new String[]{tagSceneIds},tagName+" =?",new String[]{name});
				// Only the first matching row is read.
				if(cursor!=null&&cursor.moveToFirst()){
					int index=cursor.getColumnIndex(tagSceneIds);
					result=cursor.getString(index);
				}
			} catch (Throwable e) {
				
			}finally{
				XyCursor.closeCursor(cursor, true);
			}
			return result;
		}
		/**
		* @Description : 清空所有的短标题
		 */
		private static void delAllTags(){
			try {
				DbHelper.delete(table, null, null);
			} catch (Throwable e) {
				
			}
		}
		/**
		* @Description : 查询指定id的短标题是否存在
		* @param templateId
		* @return boolean
		 */
		private static boolean isTagExists(String templateId) {
			boolean b = false;
			XyCursor cursor=null;
			try {
					cursor = DbHelper.query(table, null,
							tagId + "=? ", new String[] { templateId });
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							b = true;
						}
					}
				}
				catch(Throwable e){
				}finally{
					XyCursor.closeCursor(cursor, true);
				}
				return b;
		
		}
		/**
		 * 存储短标题
		 * @param arrayList
		 */
		public final void saveTags(List<TagEntity> arrayList) {
			// The list must be non-null; an empty list returns before the database is opened.
			if(arrayList.size()==0){
				return;
			}
			SQLiteDatabase mSqLiteDatabase=null;
			try {
				//获取数据库
				mSqLiteDatabase = DbHelper.getDatabase();
				//开启事务
				mSqLiteDatabase.beginTransaction();
				for(TagEntity entity:arrayList){
					/**
					 * 软删除机制 状态为-1为删除，其余为更新
					 */
					int status = entity.getStatus();
					// Status -1 deletes the tag and skips the update and insert.
					if (status == -1) {// 删除
						deleteTag(entity.getTagId());
						continue;
					}
					String whereClause = tagId + "=? ";					
					String[] whereArgs = new String[] { String
							.valueOf(entity.getTagId()) };
					// The row is updated by tag_id first, and zero affected rows means the tag is
					// new and is inserted.
					int update = mSqLiteDatabase.update(
							table, TagDao.toContentValues(entity), whereClause,
							whereArgs);
					/**
					 * 更新失败说明是一个新分类，应该插入
					 */	
					if(update<=0){
						mSqLiteDatabase.insert(table, null, toContentValues(entity));
					}
				}
				//获取最后一条的版本号
				String	maxTagVersion = arrayList.get(arrayList.size() - 1).getVersion();
				//添加到缓存
				SysParamEntityManager.setParam(MAX_TAG_VERSION,maxTagVersion);
				// This is reached only when every row and the version write succeeded.
				mSqLiteDatabase.setTransactionSuccessful();
			} catch (Throwable e) {			
			}finally{
				// After an exception the transaction ends unmarked, so the batch is rolled back.
				if (mSqLiteDatabase != null&& mSqLiteDatabase.inTransaction()) {
					mSqLiteDatabase.endTransaction();					
				}
				DbHelper.closeDatabase(mSqLiteDatabase);
			}
		}

}
