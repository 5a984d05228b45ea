/*
 * Hosts the document browser by restoring a cached file list into one shared adapter, starting a
 * background scan whose results are merged in, and embedding a child fragment for the chosen
 * document type. A single WpsSystem instance holds the current document type and is handed to the
 * loader, to the child entry fragment and, through getWpsSystem, to WpsListFragment. The cache
 * must be parsed before the loader starts, because parsing sets WpsLoader.mLastCachedTime, which
 * the scan uses to skip folders not modified since then. mLoadFinish tells child lists whether the
 * data is ready to filter.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.calendar.R;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.email.jni.DESUtil;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WpsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<FileEntry>>{
    private static final String TAG = "WPSFragment";

    private XSystem mSystem;
    private WpsAdatper mWpsAdapter;
    /**
     * Folder type passed by name to the child entry fragment under WpsSystem.WPS_FOLDER_TYPE; it
     * starts at the document type.
     */
    WpsSystem.FolderType mChildFolderType = WpsSystem.FolderType.WPS_TYPE_DOC;
    /**
     * Set once cached items are restored or a scan has finished; WpsListFragment checks it before
     * filtering.
     */
    private boolean mLoadFinish = false;
    /**
     * All adapters should be provide to the activity
     */
    public WpsAdatper getWpsAdapter(String wpsType) {
        // The argument is not consulted, so every caller gets the same adapter.
        return mWpsAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String cwd = null;
        Bundle args = getArguments();
        if (null != args) {
            cwd = args.getString("cwd");
        }
        mWpsAdapter = new WpsAdatper(getActivity(), R.layout.file_manager_file_fragment,
                (FileManager)getActivity());
        // A null cwd argument makes chdir select WPS_TYPE_ALL.
        mSystem = new WpsSystem();
        mSystem.connect(null);
        mSystem.chdir(cwd);

        // Must run before initLoader so the scan sees the cached time and only collects files from
        // folders changed after it.
        getCachedWpsList();
        getLoaderManager().initLoader(4, null, this);
    }
    /**
     * Synchronous load the cached list for {@link WpsEntryFragment} obtain the lastCachedTime
     */
    private void getCachedWpsList() {
        // The stored string is trimmed and passed through DESUtil.decode before it is parsed as
        // JSON.
        String cachedJson = DESUtil.decode(getActivity().getSharedPreferences(
                "wps_all_documents", Context.MODE_PRIVATE).getString(
                        "wps_all_documents", "").trim(), null);
        praseJson(cachedJson);
    }
    /**
     * Parse the json to get cached wps list and cached time
     */
    private void praseJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                // optLong yields 0 when cache_time is missing, so no cached items are restored and
                // the scan treats every folder as changed.
                WpsLoader.mLastCachedTime = jsonObj.optLong("cache_time");
                if (WpsLoader.mLastCachedTime > 0) {
                    List<FileEntry> wpsList =  new ArrayList<FileEntry>();
                    JSONArray jsonArray = jsonObj.getJSONArray("wps_list");
                    // An empty array returns before mLoadFinish is set, so readiness then waits
                    // for the scan.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return;
                    }
                    int size = jsonArray.length();
                    for (int i = 0; i< size; ++i) {
                        String path = jsonArray.getString(i);
                        File f = new File(path);
                        // Entries whose file was deleted, or is now a directory, since caching are
                        // dropped.
                        if (!f.exists() || f.isDirectory()) {
                            continue;
                        }
                        FileEntry file = new FileEntry(f);
                        wpsList.add(file);
                    }
                    mWpsAdapter.setOriginItem(wpsList);
                    mLoadFinish = true;
                }
            }
            catch (Exception e) {
                // Malformed JSON or a missing wps_list array lands here, and the adapter gets no
                // cached items.
                e.printStackTrace();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.file_manager_wps_fragment_container, container, false);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment mEntryFragment = new WpsEntryFragment();

        ((WpsEntryFragment)mEntryFragment).setSystem(mSystem);
        Bundle b = new Bundle();
        // The child reads its folder type from its arguments under this key.
        b.putString(WpsSystem.WPS_FOLDER_TYPE, mChildFolderType.name());
        mEntryFragment.setArguments(b);

        ft.replace(R.id.child_fragment_container,  mEntryFragment);
        ft.commitAllowingStateLoss();
        // Runs the replacement now so the child exists before the view is returned.
        getChildFragmentManager().executePendingTransactions();

        return view;
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        return new WpsLoader(getActivity(), args, mSystem);
    }

    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> wpsNew) {
        if (null != wpsNew  && wpsNew.size() > 0) {
            // Scanned entries are merged into the adapter's origin list, sorted by FileEntry's
            // natural order (the null comparator), and then passed to CalendarPreference for
            // caching.
            List<FileEntry> wpsList = mWpsAdapter.getOriginItems();
            mergeNewFile2List(wpsNew, wpsList);
            Collections.sort(wpsList, null);
            CalendarPreference.get(getActivity()).cacheWpsFileList(wpsList);
        }
        // Also when the scan found nothing, so a list already showing stops waiting.
        WpsListFragment fm = (WpsListFragment) getChildFragmentManager().findFragmentByTag(
                WpsListFragment.class.getSimpleName());
        if (fm != null) {
            fm.onParentLoadFinish();
        }
        mLoadFinish = true;
    }
    /**
     * Merge new found file to the current wps list
     */
    private void mergeNewFile2List(List<FileEntry> wpsNew, List<FileEntry> wpsList) {
        // With an empty list, every scanned entry is added without the equals check.
        if (wpsList.isEmpty()) {
            wpsList.addAll(wpsNew);
            return;
        }

        // Only entries not already present by equals are appended: cached [a, b] plus scanned [b,
        // c] gives [a, b, c] before sorting.
        for (FileEntry f : wpsNew) {
            if (!wpsList.contains(f)) {
                wpsList.add(f);
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        mWpsAdapter.clear();
    }

    @Override
    public void onDestroy() {
        if (mSystem != null) {
            mSystem.disconnect();
            mSystem = null;
        }
        mWpsAdapter.clear();
        getActivity().getLoaderManager().destroyLoader(4);
        super.onDestroy();
    }

    public XSystem getWpsSystem() {
        return mSystem;
    }

    public boolean isLoadFinished() {
        return mLoadFinish;
    }
}
