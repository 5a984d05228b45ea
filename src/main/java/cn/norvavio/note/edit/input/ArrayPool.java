/*
 * Hands out zero-length arrays of a given component type, cached in 73 slots chosen from the
 * class's identity hash; a slot holding another type is overwritten. Object.class gets one shared
 * empty array.
 */
package cn.norvavio.note.edit.input;

import java.lang.reflect.Array;

public class ArrayPool {

    private static Object[] EMPTY_ARRAY = new Object[0];
    private static Object[] pool = new Object[73];

    public static <T> T[] obtain(Class<T> clazz) {
        if (clazz == Object.class) {
            return (T[]) EMPTY_ARRAY;
        }
        // For example, identityHashCode 1000 gives 1000/8 = 125, and 125 % 73 = 52.
        int index = (System.identityHashCode(clazz) / 8 & 0x7FFFFFFF) % pool.length;
        Object holder = pool[index];

        if (holder == null || holder.getClass().getComponentType() != clazz) {
            Object[] array = (Object[]) Array.newInstance(clazz, 0);
            pool[index] = array;
            return (T[]) array;
        }
        return (T[]) holder;
    }
}
