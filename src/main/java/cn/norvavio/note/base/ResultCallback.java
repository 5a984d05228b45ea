/*
 * Callback interface that hands one result of type T to its receiver.
 */
package cn.norvavio.note.base;

public interface ResultCallback<T> {
    void onResult(T result);
}
