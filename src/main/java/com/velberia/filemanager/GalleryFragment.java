/*
 * Shows a grid of pictures from the folder named by the cwd argument. onCreate opens a
 * GalleryFileSystem on that directory and passes id 2 to the loader manager, and onCreateLoader
 * hands that same file system to a PictureLoader. Each result replaces the contents of the
 * GalleryAdapter, which uses the hosting FileManager as its selection host.
 */
package com.velberia.filemanager;

import android.os.Bundle;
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

public class GalleryFragment extends BaseFragmentV4 implements LoaderManager.LoaderCallbacks<List<FileItem>> {
    private static final String TAG = "GalleryFragment";

    private GridView       gridView;
    private FileSystem     adapter;
    private GalleryAdapter galleryAdapter;
    private LinearLayout   emptyContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cwd = null;
        Bundle bundle = getArguments();
        if (null != bundle) {
            cwd = bundle.getString("cwd");
        }
        galleryAdapter = new GalleryAdapter(getActivity(), R.layout.file_manager_gallery_item_view,
                (FileManager) getActivity());
        adapter = new GalleryFileSystem();
        adapter.open(null);
        // When there is no bundle or no cwd, the directory is set to null.
        adapter.setDirectory(cwd);
        getLoaderManager().a(2, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.file_manager_gallery_fragment, container, false);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        gridView.setAdapter(galleryAdapter);
        emptyContainer = (LinearLayout) view.findViewById(R.id.empty_container);
        emptyContainer.setVisibility(View.GONE);
        return view;
    }

    @Override
    public Loader<List<FileItem>> onCreateLoader(int loaderId, Bundle args) {
        // The loader reads from the file system set up in onCreate, so that setup has to happen
        // before the loader is requested.
        return new PictureLoader(getActivity(), args, adapter);
    }

    @Override
    public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
        galleryAdapter.clear();
        if (data != null) {
            galleryAdapter.addAll(data);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            gridView.setEmptyView(emptyContainer);
        }
        // The list is refreshed through the adapter's filter with a null constraint, rather than
        // with notifyDataSetChanged.
        galleryAdapter.getFilter().filter(null);
    }

    @Override
    public void onLoaderReset(Loader<List<FileItem>> loader) {
        galleryAdapter.clear();
    }

    @Override
    public void onDestroy() {
        // Disconnects the file system and empties the adapter before the fragment is destroyed.
        if (adapter != null) {
            adapter.disconnect();
            adapter = null;
        }
        galleryAdapter.clear();
        getActivity().getLoaderManager().destroyLoader(2);
        super.onDestroy();
    }
}
