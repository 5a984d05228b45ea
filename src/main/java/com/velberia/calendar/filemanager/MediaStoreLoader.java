/*
 * Chooses what to load from the MediaStore using the current directory of the shared XSystem, and
 * feeds the result to a cursor adapter. The directory string must equal the external images, video
 * or audio content URI, compared case-insensitively; that URI is then queried for all columns and
 * all rows. A finished cursor is swapped into the adapter, and a reset swaps in null.
 */
package com.velberia.calendar.filemanager;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.CursorAdapter;

import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

class MediaStoreLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "MediaStoreLoader";
    private CursorAdapter mAdapter;
    private Context mContext;
    private XSystem mSystem;

    public MediaStoreLoader(Context context, CursorAdapter adapter, XSystem system) {
        mContext = context;
        mAdapter = adapter;
        mSystem = system;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // With no context or system, no loader is built and null is returned.
        if (mContext != null && mSystem != null) {
            String cwd = mSystem.getcwd();
            // For example, a cwd equal to the images content URI string, in any letter case,
            // queries the images table.
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().equalsIgnoreCase(cwd)) {
                loader = new CursorLoader(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            } else if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString().equalsIgnoreCase(cwd)) {
                loader = new CursorLoader(mContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            } else if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString().equalsIgnoreCase(cwd)) {
                loader = new CursorLoader(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            } else {
                LogUtils.w(TAG, "unknown content uri: " + cwd);
            }
        }
        // Null is returned when the cwd matches none of the three URIs.
        return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter != null) {
            // swapCursor hands back the old cursor without closing it; the loader keeps
            // responsibility for closing cursors it delivered.
            mAdapter.swapCursor(cursor);
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Detaches the adapter from a cursor the loader is about to release.
            mAdapter.swapCursor(null);
        }
	}

}
