/*
 * Comparator that orders map entries holding Integer values from the largest value to the
 * smallest, for TagCache.sortMapByKey.
 */
package cn.com.xy.sms.sdk.tag;

import java.util.Comparator;
import java.util.Map.Entry;

/**
 * 
 * 比较短标题的使用次数大小进行排序
 *
 */
 final class TagCountComparator implements Comparator {

	private TagCache owner;

	 TagCountComparator(TagCache tagCache) {

	}

	private static int compare(Entry<String, Integer> a, Entry<String, Integer> b) {
		int i;
		int j;
		try {
			i = a.getValue();
			j = b.getValue();
		} catch (NumberFormatException numberformatexception) {
			i = 0;
			j = 0;
		}
		// The result is b minus a, so a larger count sorts first; with a=2 and b=5 the result is
		// 3, which places b ahead of a.
		return j - i;
	}

	/**
	 * 按使用次数降序比较
	 */
	public final int compare(Object a, Object b) {
		return compare((Entry<String, Integer>) a, (Entry<String, Integer>) b);
	}
}
