/*
 * Null-safe emptiness checks: each isNotEmpty returns true only for a non-null container with at
 * least one element, and each isEmpty is its negation, so null counts as empty.
 */
package com.android.calendar.state;

import android.util.SparseArray;

import java.util.List;
import java.util.Map;

/**
 * 集合工具类
 */
public class CollectionUtils {

    /**
     * 判断集合是否非空
     */
    public static <T> boolean isNotEmpty(List<T> collection) {
        return collection != null && collection.size() > 0;
    }

    /**
     * 判断集合是否非空
     */
    public static <T> boolean isNotEmpty(SparseArray<T> collection) {
        return collection != null && collection.size() > 0;
    }

    /**
     * 判断集合是否为空
     */
    public static <T> boolean isEmpty(SparseArray<T> collection) {
        return !isNotEmpty(collection);
    }

    /**
     * 判断集合是否为空
     */
    public static <T> boolean isEmpty(List<T> collection) {
        return !isNotEmpty(collection);
    }

    /**
     * 判断集合是否非空
     */
    public static <K, V> boolean isNotEmpty(Map<K, V> collection) {
        return collection != null && collection.size() > 0;
    }

    /**
     * 判断集合是否为空
     */
    public static <K, V> boolean isEmpty(Map<K, V> collection) {
        return !isNotEmpty(collection);
    }



    /**
     * 判断数组是否非空
     */
    public static <T> boolean isNotEmpty(T... collection) {
        // Called with no arguments it gets an empty array and returns false; an int[] argument
        // goes to the int[] overload, and a String[] goes to the more specific String[] overload.
        return collection != null && collection.length > 0;
    }

    /**
     * 判断数组是否非空
     */
    public static boolean isNotEmpty(int[] collection) {
        return collection != null && collection.length > 0;
    }

    /**
     * 判断数组是否非空
     */
    public static boolean isNotEmpty(String[] collection) {
        return collection != null && collection.length > 0;
    }
}
