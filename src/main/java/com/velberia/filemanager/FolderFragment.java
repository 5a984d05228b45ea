/*
 * Shows a grid of image folders. onCreate builds the FolderAdapter, opens a GalleryFileSystem and
 * passes id 5 with this object as callbacks to the loader manager, and the FolderLoader result
 * then fills the grid. A null result reveals the empty container, and the grid's scroll state is
 * saved on pause and restored on resume.
 */
package com.velberia.filemanager;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.velberia.analytics.BaseFragmentV4;
import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

import java.util.List;

public class FolderFragment extends BaseFragmentV4 implements LoaderManager.LoaderCallbacks<List<FileItem>> {
    private static final String TAG = "FolderFragment";

    private GridView      gridView;
    /**
     * Opened in onCreate and disconnected in onDestroy; it is not handed to the FolderLoader.
     */
    private FileSystem    adapter;
    private FolderAdapter folderAdapter;
    private LinearLayout   emptyContainer;
    /**
     * Holds the saved grid state; it is null until the first onPause.
     */
    private Parcelable    gridState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderAdapter = new FolderAdapter(getActivity(), R.layout.file_manager_folder_item_view);
        adapter = new GalleryFileSystem();
        adapter.open(null);
        adapter.setDirectory(null);
        getLoaderManager().a(5, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.file_manager_folder_fragment, container, false);
        gridView = (GridView) view.findViewById(R.id.folder_view);
        gridView.setAdapter(folderAdapter);
        emptyContainer = (LinearLayout) view.findViewById(R.id.empty_container);
        // Stays hidden until a load returns null.
        emptyContainer.setVisibility(View.GONE);
        return view;
    }

    @Override
    public Loader<List<FileItem>> onCreateLoader(int loaderId, Bundle args) {
        // Whatever the id, a FolderLoader is returned, and it takes no arguments from args.
        return new FolderLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
        folderAdapter.clear();
        if (data != null) {
            folderAdapter.addAll(data);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            gridView.setEmptyView(emptyContainer);
        }
        folderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<FileItem>> loader) {
        folderAdapter.clear();
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.disconnect();
            adapter = null;
        }
        getActivity().getLoaderManager().destroyLoader(1);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gridState != null) {
            gridView.onRestoreInstanceState(gridState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captures the grid position so onResume can restore it when the fragment comes back.
        gridState = gridView.onSaveInstanceState();
    }
}
