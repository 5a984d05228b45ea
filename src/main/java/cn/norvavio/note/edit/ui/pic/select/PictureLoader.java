/*
 * Runs the picture query through the activity's LoaderManager and hands each resulting cursor to a
 * CursorLoadListener. The activity is held through a weak reference, and results are dropped once
 * it has been collected. Also defines the placeholder ids, names and projection shared with
 * PictureCursorLoader and PickerItems.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;

public class PictureLoader implements LoaderManager.LoaderCallbacks {

    /**
     * Negative values so they cannot match a row id from the query.
     */
    public static final long ID_MORE = -3;
    public static final long ID_CAMERA = -2;

    public static final String NAME_MORE = "NAME_MORE";
    public static final String NAME_CAMERA = "NAME_CAMERA";
    private WeakReference<Activity> activityRef;
    /**
     * Column order must match the id-then-name rows that PictureCursorLoader adds.
     */
    public static final String[] PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};

    private LoaderManager loaderManager;
    private PictureLoader.CursorLoadListener callback;

    public PictureLoader(Activity activity, CursorLoadListener callback) {
        this.activityRef = new WeakReference(activity);
        this.callback = callback;
        loaderManager = activity.getLoaderManager();
    }

    public void startLoading() {
        // Must match the id used in stopLoading; initLoader reuses an existing loader with this id
        // rather than creating a new one.
        final int MEDIA_LOADER_ID = 2;
        Bundle args = new Bundle();
        loaderManager.initLoader(MEDIA_LOADER_ID, args, this);
    }

    public void stopLoading() {
        final int MEDIA_LOADER_ID = 2;
        loaderManager.destroyLoader(MEDIA_LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Stays null if the activity has already been collected.
        PictureCursorLoader loader = null;
        Context ctx = (Context) this.activityRef.get();
        if (ctx != null) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Asks the provider for at most 22 rows through a "limit" query parameter.
            uri = uri.buildUpon().appendQueryParameter("limit", "22").build();
            // Keeps rows whose size is above 0 or unknown, newest first by descending id; the
            // Video.Media constants name columns shared with images.
            loader = new PictureCursorLoader(ctx, uri, PictureLoader.PROJECTION, MediaStore.Video.Media.SIZE + " > ? or " + MediaStore.Video.Media.SIZE + " is null", new String[]{"0"}, MediaStore.Video.Media._ID + " DESC");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        Cursor cursor = (Cursor) object;
        deliverCursor(loader, cursor);
    }

    /**
     * The callback runs only while the activity is still reachable.
     */
    public void deliverCursor(Loader<Cursor> loader, Cursor cursor) {
        Activity activity = this.activityRef.get();
        if (activity != null) {
            this.callback.onCursorLoaded(cursor);
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
        Activity activity = this.activityRef.get();
        if (activity != null) {
            // Passing null lets the adapter let go of the cursor the loader is about to release.
            this.callback.onCursorLoaded(null);
        }

    }

    public interface CursorLoadListener {
        void onCursorLoaded(Cursor cursor);
    }
}
