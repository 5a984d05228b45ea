/*
 * Handle for one image load; load registers a listener and may start the work.
 */
package cn.norvavio.note.edit.image;

public abstract class LoadRequest<T> {
    public abstract void load(AsyncImageLoader.LoadListener<T> loadListener);
}
