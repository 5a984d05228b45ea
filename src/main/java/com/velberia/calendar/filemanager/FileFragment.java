/*
 * Lists one directory, taken from the "cwd" argument, through a FileLoader that reads the current
 * directory of the XSystem set up in onCreate. The result is shown by a FileAdatper whose
 * selection is kept by the host FileManager activity. Tapping a directory starts another
 * FileManager activity for it and appends a breadcrumb to the activity's path bar; tapping a file
 * toggles its selection unless "mkdir" is set. Breadcrumbs and the catalog label go back by
 * popping the fragment back stack, and the list's scroll position is saved in onPause and restored
 * in onResume.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.List;

public class FileFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<FileEntry>> {

    /**
     * Catalog codes choose the label at the start of the path bar; any other value falls back to
     * the internal storage label.
     */
    public final static int FILEPATH_CATALOG_SDCARD0 = 0;
    public final static int FILEPATH_CATALOG_SDCARD1 = 1;
    public final static int FILEPATH_CATALOG_DEVICE = 2;
    int mCatalog = FILEPATH_CATALOG_SDCARD0;
    private static final String TAG = "FileFragment";
    private ListView mFileListView;
    private LinearLayout mEmptyGroup;
    private FileAdatper mFileAdapter;
    private XSystem mSystem;
    private String mCwd;
    private TextView mCatalogPathname;
    private HorizontalScrollView mScrollView;
    private LinearLayout mFilePathContainer;
    private FragmentManager mFragmentManager;
    private View mFilePathsBar;
    private Parcelable mParcelable;
    private View mMkdir;
    private boolean mIsMkdir;

    public FileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            mCwd = b.getString("cwd");
            mCatalog = b.getInt("catalog");
            mIsMkdir = b.getBoolean("mkdir");
        }

        mFragmentManager = getFragmentManager();
        // The host activity must be a FileManager because it is cast to act as the selector.
        // getView inflates its own row layout, so the layout id given here does not shape the
        // rows.
        mFileAdapter = new FileAdatper(getActivity(), R.layout.file_manager_file_fragment, (FileManager) getActivity());
        mSystem = new FileSystem();
        // The system is connected and moved to mCwd before initLoader, because the loader reads
        // getcwd when it runs.
        mSystem.connect(null);
        mSystem.chdir(mCwd);

        getLoaderManager().initLoader(1, null, this);
    }


    private void initPathBar() {
        mFilePathsBar = getActivity().findViewById(R.id.filemanager_path_bar);
        mFilePathsBar.setVisibility(View.VISIBLE);
        mCatalogPathname = (TextView) getActivity().findViewById(R.id.filemanager_catalog_pathname);
        mScrollView = (HorizontalScrollView) getActivity().findViewById(R.id.filemanager_scroll);
        mFilePathContainer = (LinearLayout) getActivity().findViewById(R.id.file_path_container);

        mCatalogPathname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops once per breadcrumb: with 3 breadcrumbs, 3 back-stack entries are popped.
                int stackCount = mFilePathContainer.getChildCount();
                pathBarBackSteps(stackCount);
            }
        });

        switch (mCatalog) {
            case FILEPATH_CATALOG_SDCARD0:
                mCatalogPathname.setText(R.string.sdcard);
                break;
            case FILEPATH_CATALOG_SDCARD1:
                mCatalogPathname.setText(R.string.sdcard1);
                break;
            case FILEPATH_CATALOG_DEVICE:
                mCatalogPathname.setText(R.string.root_dir);
                break;
            default:
                mCatalogPathname.setText(R.string.sdcard);
        }
    }

    private void pathBarBackSteps(int steps) {
        for (int i = 0; i < steps; i++) {
            // Each pop runs synchronously; on an empty stack popBackStackImmediate returns false
            // and the loop simply continues.
            mFragmentManager.popBackStackImmediate();
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.file_manager_file_fragment, container, false);
        mFileListView = (ListView) v.findViewById(R.id.file_list);
        mFileListView.setAdapter(mFileAdapter);
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                FileEntry entry = mFileAdapter.getItem(pos);
                File file = new File(entry.mPath);
                // The type is checked on disk rather than taken from the entry's flags, so a
                // change made since loading decides the action.
                if (file.isDirectory()) {
                    Context context = getActivity();
                    Intent intent = new Intent(context, FileManager.class);
                    intent.putExtra("loaderId", 1);
                    intent.putExtra("cwd", entry.mPath);
                    intent.putExtra("catalog", mCatalog);
                    getActivity().startActivity(intent);
                    updateAttPath(entry.mPath);
                } else if (!mIsMkdir) {
                    if (file.isFile()) {
                        if (mFileAdapter.contains(entry.mPath)) {
                            mFileAdapter.removePath(entry.mPath);
                        } else {
                            mFileAdapter.addPath(entry.mPath);
                        }
                        // Redrawing makes getView ask contains again, which updates the selector
                        // icon.
                        mFileAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        mEmptyGroup = (LinearLayout) v.findViewById(R.id.empty_container);
        mFileListView.setEmptyView(mEmptyGroup);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initPathBar looks up the activity's views, so it runs only once the activity has been
        // created.
        initPathBar();
        super.onActivityCreated(savedInstanceState);
    }

    private void updateAttPath(String path) {
        int index = path.lastIndexOf(File.separator);
        String lastPath = index < 0 ? path : path.substring(index + 1, path.length());

        // oldPosition is the 1-based slot the new breadcrumb takes, and jump pops the difference
        // from the current count. A crumb added when 2 existed gets 3, so with 5 crumbs present a
        // jump pops 2; when the count is at or below oldPosition, nothing is popped.
        final int oldPosition = mFilePathContainer.getChildCount() + 1;
        FileManagerPathSelectorView fileManagerPathSelectorView = null;

        PathCallback callback = new PathCallback() {
            @Override
            public void jump() {
                int currentPostion = mFilePathContainer.getChildCount();
                if (currentPostion != oldPosition) {
                    int back = currentPostion - oldPosition;
                    pathBarBackSteps(back);
                }
            }
        };

        fileManagerPathSelectorView = new FileManagerPathSelectorView(getActivity(), callback);
        fileManagerPathSelectorView.setText(lastPath);
        mFilePathContainer.setVisibility(View.VISIBLE);
        mFilePathContainer.addView(fileManagerPathSelectorView);

        // The scroll is posted so that it runs after the current work, when the breadcrumb added
        // above is in place at the right end.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        return new FileLoader(getActivity(), args, mSystem);
    }

    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> fileInfo) {
        // The old rows are cleared first; a null result leaves the list empty, which brings up the
        // empty view.
        mFileAdapter.clear();
        if (fileInfo != null) {
            mFileAdapter.addAll(fileInfo);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        mFileAdapter.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mParcelable != null) {
            mFileListView.onRestoreInstanceState(mParcelable);
        }
    }

    @Override
    public void onDestroy() {
        // Besides releasing mSystem, each destroyed fragment removes the last breadcrumb, so the
        // crumbs shrink one at a time.
        if (mSystem != null) {
            mSystem.disconnect();
            mSystem = null;
        }

        mFileAdapter.clear();
        if (mFilePathContainer.getChildCount() > 0) {
            mFilePathContainer.removeViewAt(mFilePathContainer.getChildCount() - 1);
        }
        getActivity().getLoaderManager().destroyLoader(2);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here for onResume, so coming back keeps the scroll position.
        mParcelable = mFileListView.onSaveInstanceState();
    }

    public interface PathCallback {
        public void jump();
    }
}
