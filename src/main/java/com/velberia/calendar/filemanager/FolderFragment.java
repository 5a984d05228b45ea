/*
 * Shows a grid of the folders that hold images. onCreate builds the adapter and starts a
 * FolderLoader, and onCreateView attaches that adapter to the grid. onLoadFinished then refills
 * the adapter with the loader's list, or shows the empty container when the list is null. The
 * grid's scroll state is captured on pause and put back on resume.
 */
package com.velberia.calendar.filemanager;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.velberia.calendar.R;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

import java.util.List;

public class FolderFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<FileEntry>> {
    private static final String TAG = "FolderFragment";

    private XSystem mSystem;

    private GridView mFolderGridView;
    private FolderAdapter mFolderAdapter;
    private LinearLayout mEmptyGroup;

    /**
     * Grid state taken in onPause and reapplied in onResume. It is held only in this field, not in
     * the saved-instance Bundle, so it lasts across pause and resume but not across recreation of
     * the fragment.
     */
    private Parcelable mParcelable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here, before the loader starts, because onLoadFinished writes
        // straight into it.
        mFolderAdapter = new FolderAdapter(getActivity(), R.layout.file_manager_folder_item_view);

        // Connecting with no account selects the local connection type. chdir(null) logs a
        // warning, returns -1 and leaves the current directory unset. The system is not passed to
        // FolderLoader, so the folder list does not depend on it.
        mSystem = new GallerySystem();
        mSystem.connect(null);
        mSystem.chdir(null);

        getLoaderManager().initLoader(5, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.file_manager_folder_fragment, container, false);

        mFolderGridView = (GridView) view.findViewById(R.id.folder_view);
        mFolderGridView.setAdapter(mFolderAdapter);

        mEmptyGroup = (LinearLayout) view.findViewById(R.id.empty_container);
        mEmptyGroup.setVisibility(View.GONE);

        return view;
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle arg1) {
        return new FolderLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> fileInfo) {
        // Clearing first makes each delivery replace the grid contents rather than append to them.
        // A null list leaves the adapter empty and switches the grid to the empty container.
        mFolderAdapter.clear();

        if (fileInfo != null) {
            mFolderAdapter.addAll(fileInfo);
        } else {
            mEmptyGroup.setVisibility(View.VISIBLE);
            mFolderGridView.setEmptyView(mEmptyGroup);
        }

        mFolderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        mFolderAdapter.clear();
    }

    @Override
    public void onDestroy() {
        if (mSystem != null) {
            mSystem.disconnect();
            mSystem = null;
        }

        getActivity().getLoaderManager().destroyLoader(1);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mParcelable != null) {
            mFolderGridView.onRestoreInstanceState(mParcelable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mParcelable = mFolderGridView.onSaveInstanceState();
    }
}
