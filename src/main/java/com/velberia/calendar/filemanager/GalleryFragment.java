/*
 * Shows a grid of the image files in the one directory named by the "cwd" argument. onCreate
 * builds a GalleryAdapter whose selector is the hosting activity, points a GallerySystem at that
 * directory and starts loader 2. onCreateLoader passes that same system to a GalleryLoader, which
 * reads its current directory when it loads. onLoadFinished replaces the adapter contents, or
 * shows the empty container when the list is null.
 */
package com.velberia.calendar.filemanager;

import android.os.Bundle;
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

public class GalleryFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<FileEntry>> {
    private static final String TAG = "GalleryFragment";

    private XSystem mSystem;

    private GridView mGalleryView;
    private GalleryAdapter mGalleryAdapter;
    private LinearLayout mEmptyGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String cwd = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments or no "cwd" key, cwd stays null. chdir then returns -1, getcwd
            // gives null and the loader returns an empty list.
            cwd = bundle.getString("cwd");
        }
        // The activity is cast to FileManager, so only that activity can host this fragment, and
        // it acts as the adapter's IFileSelector.
        mGalleryAdapter = new GalleryAdapter(getActivity(),
                R.layout.file_manager_gallery_item_view,
                (FileManager) getActivity());

        mSystem = new GallerySystem();
        mSystem.connect(null);
        // chdir has to run before initLoader, because the loader reads getcwd when it loads.
        mSystem.chdir(cwd);

        getLoaderManager().initLoader(2, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView");

        final View view = inflater.inflate(
                R.layout.file_manager_gallery_fragment, container, false);

        mGalleryView = (GridView) view.findViewById(R.id.grid_view);
        mGalleryView.setAdapter(mGalleryAdapter);

        mEmptyGroup = (LinearLayout) view.findViewById(R.id.empty_container);
        mEmptyGroup.setVisibility(View.GONE);

        return view;
    }

    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        return new GalleryLoader(getActivity(), args, mSystem);
    }

    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> fileInfo) {
        mGalleryAdapter.clear();

        if (fileInfo != null) {
            mGalleryAdapter.addAll(fileInfo);
        } else {
            mEmptyGroup.setVisibility(View.VISIBLE);
            mGalleryView.setEmptyView(mEmptyGroup);
        }

        // Running the filter with a null constraint keeps every item and ends by notifying the
        // grid that its data changed.
        mGalleryAdapter.getFilter().filter(null);
    }

    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        mGalleryAdapter.clear();
    }

    @Override
    public void onDestroy() {
        if (mSystem != null) {
            mSystem.disconnect();
            mSystem = null;
        }

        mGalleryAdapter.clear();

        getActivity().getLoaderManager().destroyLoader(2);

        super.onDestroy();
    }
}
