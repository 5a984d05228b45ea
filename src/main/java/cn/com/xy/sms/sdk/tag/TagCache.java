/*
 * Keeps the process-wide in-memory copy of short-title tags: a root map loaded from TagDao, the
 * child map of the last scene queried, and the last list of short titles passed to getSbtList.
 * getSbtList loads or reloads the root map, stores its input in modsBT and matches it against the
 * root tags. findTagNames later matches modsBT against the children of a named tag, so its result
 * depends on an earlier getSbtList call. setMark makes the next getSbtList reload the root map,
 * and the fields are read and written without locks by whichever thread makes the call.
 */
package cn.com.xy.sms.sdk.tag;

import android.text.TextUtils;

import cn.com.xy.sms.sdk.tag.TagPair;
import cn.com.xy.sms.sdk.util.ExecutorPools;
import cn.com.xy.sms.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 
 * 短标题管理类 缓存加载以及查询
 *
 */
public class TagCache {
	
	/**
	 * 短标题数据更新后需要重新加载根目录缓存的标记
	 */
	private boolean marked;
	/**
	 * 最近一次传入的短标题
	 */
	private  List<String> modsBT = new ArrayList<String>();
	/**
	 * 场景层级中的某级的短标题集合
	 */
	private  Map<String, TagPair> childTagsMap =null;
	/**
	 * 根目录短标题集合
	 */
	private  Map<String, TagPair> rootTagsMap =new HashMap<String, TagPair>();
	private  String rootId;
	/**
	 * 实例
	 */
	private static TagCache instance = null;
	
	/**
	 * 私有化
	 */
	private TagCache(){
		
	}
	/**
	 * 获取实例
	 * @return
	 */
	public static TagCache getInstance() {
		// Doing the null check and the creation inside one lock makes concurrent first calls share
		// a single instance.
		synchronized (TagCache.class) {
			if (instance == null) {
				instance = new TagCache();
			}
		}
		return instance;
	}
	/**
	 * 获取某个场景标题下的所有匹配的场景内对应场景标题集合
	 * @param tagsCache
	 * @param sky
	 * @return
	 */
	private static List<String> getTagBySky(Map<String, TagPair> tagsCache,
			List<String> sky) {
		// For each entry of sky, the first tag name in key-set order that is not yet in the result
		// and whose sceneIds string contains that entry as a substring is added, and then the
		// inner loop stops. Each sky value therefore adds at most one name; for example, sky
		// ["ab"] against A ("x;ab;") and B ("ab") adds only whichever of A or B is iterated first.
		List<String> ls = new ArrayList<String>();
		List<String> names = new ArrayList<String>(tagsCache.keySet());
		if (sky != null) {
			for (String sbt : sky) {
				for (String mbt : names) {
					TagPair t = tagsCache.get(mbt);
					if (t != null) {
						String sceneIds = t.getSceneIds();
						if (sceneIds != null
								&& !TextUtils.isEmpty(sbt)
								&& sceneIds.contains(sbt) && !ls.contains(mbt)) {
							ls.add(mbt);
							break;
						}
					}
				}
			}
		}
		return ls;
	}
	
	/**
	 * 把map中的内容以一定的规则排序(降序，使用次数大的在前)
	 */
	private Map<String, Integer> sortMapByKey(Map<String, Integer> map) {

		if (map == null || map.isEmpty()) {
			return new LinkedHashMap<String, Integer>();
		}

		// Entries are sorted by value, largest first, and copied into a LinkedHashMap so that
		// iteration keeps that order; for example, {a=2, b=5} comes out as b, a.
		Map<String, Integer> sortMap = new LinkedHashMap<String, Integer>();
		List<Entry<String, Integer>> entryList = new ArrayList<Entry<String, Integer>>(
				map.entrySet());
		Collections.sort(entryList, new TagCountComparator(this));

		Iterator<Entry<String, Integer>> iter = entryList.iterator();
		@SuppressWarnings("rawtypes")
		Entry tmpEntry = null;
		while (iter.hasNext()) {
			tmpEntry = iter.next();
			sortMap.put((String) tmpEntry.getKey(),
					(Integer) tmpEntry.getValue());
		}
		return sortMap;
	}
	

	

	/**
	 * 清理缓存
	 */
	private void clear(){
		if(childTagsMap!=null){
			childTagsMap.clear();
		}
		if(rootTagsMap!=null){
			rootTagsMap.clear();
		}
		if(modsBT!=null){
			modsBT.clear();
		}
	}
	

	/**
	 * 使用次数子线程处理
	* @Description : 异步更新当前信息的使用次数以及编辑时间
	 */
	private void executeUseCountTask(String name2){
		UseCountTask useCountTask = new UseCountTask(this,name2);
		ExecutorPools.networkExecutor.execute(useCountTask);
	}

	/**
	 * Takes the tag id from the root cache or, failing that, from the database, loads that tag's
	 * children, and returns the child names that match modsBT. It also queues an asynchronous
	 * use-count increment for sbtname.
	 */
	public final List<String> findTagNames(String sbtname) {
		/**
		 * 查询当前的场景标题id
		 */
		String sbtId=null;
		if(rootTagsMap!=null){
			TagPair t=rootTagsMap.get(sbtname);
			if(t!=null){
				sbtId=t.getTagId();
			}
		}
		/**
		 * 缓存查询不到就数据库查询场景标识id
		 */
		if (StringUtils.isNull(sbtId)) {
			sbtId=TagDao.getInstance().getTagIdByName(sbtname);
		}
		/**
		 * 或者当前的场景标题下的所有子对象
		 */
		childTagsMap = TagDao.getInstance().getChildTags(sbtId);
		/**
		 * 返回场景匹配的短标题列表
		 */
		List<String> sorts=getTagBySky(childTagsMap,modsBT);
		/**
		 * 增加点击使用次数
		 */
		executeUseCountTask(sbtname);
		return sorts;
	}
	/**
	 * 获取根目录短标题名称列表，传入短标题时只返回与其匹配的名称
	 * @param sbts
	 * @return
	 */
	public final List<String> getSbtList(List<String> sbts) {
		// The map reloads when it is empty or when setMark was called; an empty database result
		// keeps it empty, so each later call loads again.
		if (rootTagsMap.size()==0||marked) {
			rootTagsMap=TagDao.getInstance().getRootTags();
			marked=false;
		}
		if(sbts!=null&&sbts.size()!=0){
			// The caller's list is kept by reference for findTagNames, so any later change the
			// caller makes to that list is visible here.
			modsBT=sbts;
			List<String> shortNames=new ArrayList<String>();
			for (String sb : sbts) {
				if(!TextUtils.isEmpty(sb)){
					// Each title is cut to its first five characters and duplicates are dropped
					// before matching; "abcdefg" and "abcdexy" both become "abcde" and are matched
					// once.
					if(sb.length()>5){
						sb=sb.substring(0, 5);
					}
					if(!shortNames.contains(sb)){
						shortNames.add(sb);
					}
				}
			}
			List<String> sbt=getTagBySky(rootTagsMap,shortNames);
			/**
			 * 异步更新短标题数据
			 */
			TagUpdateTask executeTask = new TagUpdateTask();
			executeTask.start();
			return sbt;
		}
		/**
		 * 根目录短标题列表
		 */
		else{
			// With no input titles, all root tag names are returned in HashMap order.
			List<String> sbt=new ArrayList<String>(rootTagsMap.keySet());
			return sbt;
		}
		
	}
	
	public final  List<String> getSceneIds(String sbtname){
		/**
		 * 热门场景
		 */
		String sceneIds=null;
		// Root tags take precedence over the current child map, and the database is queried only
		// when neither cache yields scene ids.
		if(rootTagsMap!=null&&rootTagsMap.containsKey(sbtname)){
			TagPair t=rootTagsMap.get(sbtname);
			if(t!=null){
				sceneIds=t.getSceneIds();
			}
		}
		/**
		 * 当前场景
		 */
		else if(childTagsMap!=null&&childTagsMap.containsKey(sbtname)){
			TagPair t=childTagsMap.get(sbtname);
			if(t!=null){
				sceneIds=t.getSceneIds();
			}
		}
		/**
		 * 查数据库
		 */
		if (StringUtils.isNull(sceneIds)) {
			sceneIds=TagDao.getInstance().getSceneIdsByName(sbtname);
		}
		if (!TextUtils.isEmpty(sceneIds)) {
			// Scene ids are stored as one semicolon-separated string and empty pieces are dropped,
			// so ";12;34;" yields [12, 34].
			String[] split = sceneIds.split(";");
			List<String> ls=new ArrayList<String>();
			if(split!=null){
				for (String string : split) {
					if(!TextUtils.isEmpty(string)){
						ls.add(string);
					}
				}
			}
			return ls;
		}
		// The result is null, not an empty list, when no scene string is found.
		return null;
	}
	
	/**
	 * 标记根目录缓存需要重新加载
	 */
	public final void setMark(){
		this.marked=true;
	}
}
