/*
 * Hosts the document browser. onCreate opens a WpsFileSystem on the cwd argument, fills the
 * FileListAdapter from a list cached in preferences, and passes id 4 to the loader manager so that
 * a WpsFileLoader runs over the same file system. onCreateView nests a WpsEntryFragment that is
 * given that file system. When a scan finishes with files, the new ones are merged into the
 * adapter's list, sorted and saved through DocumentCache, and an open WpsListFragment reloads.
 */
package com.velberia.filemanager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.analytics.BaseFragmentV4;
import com.velberia.crypto.StringEncryptor;
import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WpsFragment extends BaseFragmentV4 implements LoaderManager.LoaderCallbacks<List<FileItem>> {
    private static final String TAG = "WPSFragment";

    private FileSystem   wpsAdapter;
    private FileListAdapter wpsFileAdapter;
    WpsFileSystem.FileType wpsType = WpsFileSystem.FileType.WPS_TYPE_DOC;
    /**
     * Becomes true after a cache parse that yields a list or after any finished load, including an
     * empty one.
     */
    private boolean loaded = false;

    /**
     * The path is ignored, so every caller gets the one adapter shared by all categories.
     */
    public FileListAdapter getFileAdapter(String path) {
        return wpsFileAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cwd = null;
        Bundle bundle = getArguments();
        if (null != bundle) {
            cwd = bundle.getString("cwd");
        }
        wpsFileAdapter = new FileListAdapter(getActivity(),
                R.layout.file_manager_file_fragment, (FileManager) getActivity());
        wpsAdapter = new WpsFileSystem();
        wpsAdapter.open(null);
        wpsAdapter.setDirectory(cwd);

        loadCachedList();
        getLoaderManager().a(4, null, this);
    }

    /**
     * The stored text is passed through StringEncryptor.decryptIfMatches before it is parsed.
     */
    private void loadCachedList() {
        String list = getActivity().getSharedPreferences("wps_all_documents", 0)
                .getString("wps_all_documents", "").trim();
        String json = StringEncryptor.decryptIfMatches(list, null);
        parseCachedList(json);
    }

    /**
     * Expects an object holding cache_time and a wps_list array of paths, and cache_time also sets
     * the WpsFileLoader.lastScanTime shared with the loader. A zero or missing time skips the
     * list. Paths that no longer exist or are directories are dropped: a cache of three paths with
     * one file deleted yields two items. A JSON error is printed and the adapter is left
     * unchanged.
     */
    private void parseCachedList(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject doc = new JSONObject(json);
                WpsFileLoader.lastScanTime = doc.optLong("cache_time");
                if (WpsFileLoader.lastScanTime > 0) {
                    List<FileItem> docList = new ArrayList<FileItem>();
                    JSONArray array = doc.getJSONArray("wps_list");
                    // An empty array returns here with loaded still false.
                    if (array == null || array.length() == 0) {
                        return;
                    } else {
                        int length = array.length();
                        String path;
                        File file;
                        for (int i = 0; i < length; ++i) {
                            path = array.getString(i);
                            file = new File(path);
                            if (file.exists() && !file.isDirectory()) {
                                docList.add(new FileItem(file));
                            }
                        }
                        wpsFileAdapter.setItems(docList);
                        loaded = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.file_manager_wps_fragment_container,
                container, false);
        // The entry fragment gets wpsAdapter before it is attached, so its category clicks reach
        // this fragment's file system, and its folderTypeKey argument carries the default
        // WPS_TYPE_DOC.
        FragmentTransaction transaction = getChildFragmentManager().a();
        Fragment currentFragment = new WpsEntryFragment();
        ((WpsEntryFragment) currentFragment).setPathListener(wpsAdapter);
        Bundle bundle = new Bundle();
        bundle.putString(WpsFileSystem.folderTypeKey, wpsType.name());
        currentFragment.setArguments(bundle);
        transaction.a(R.id.child_fragment_container, currentFragment);
        transaction.c();
        getChildFragmentManager().b();
        return view;
    }

    @Override
    public Loader<List<FileItem>> onCreateLoader(int loaderId, Bundle args) {
        return new WpsFileLoader(getActivity(), args, wpsAdapter);
    }

    @Override
    public void onLoadFinished(Loader<List<FileItem>> loader,
            List<FileItem> data) {
        // A null or empty scan leaves the list and the cache untouched, but still marks the
        // fragment loaded and refreshes a list already showing.
        if (data != null && data.size() > 0) {
            // The merge and the sort change the list returned by getItems in place, and that same
            // list is what gets cached.
            List<FileItem> list = wpsFileAdapter.getItems();
            // 合并新加载的文件，跳过已有的项
            mergeLists(data, list);
            // With a null comparator, Collections.sort uses FileItem's natural ordering, so
            // FileItem has to be Comparable.
            Collections.sort(list, null);
            // 缓存到本地
            Activity context = getActivity();
            // Caching is skipped when the fragment is detached and getActivity returns null.
            if (context != null) {
                DocumentCache docCache = new DocumentCache(context);
                docCache.saveFileList(list);
            }
        }
        // This finds a list only after the user has opened a category; before that, nothing is
        // refreshed.
        WpsListFragment wpsListFragment = (WpsListFragment) getChildFragmentManager()
                .findFragmentByTag("WpsListFragment");
        if(wpsListFragment != null){
            wpsListFragment.loadFiles();
        }
        loaded = true;
    }

    /**
     * An empty target takes every item of from, including repeats inside from. Otherwise an item
     * is added only when contains, which uses FileItem.equals, finds no match. Example: to=[a,b]
     * and from=[b,c] give [a,b,c].
     */
    private void mergeLists(List<FileItem> from, List<FileItem> to) {
        if (to.isEmpty()) {
            to.addAll(from);
        } else{
            for(FileItem item : from){
                if (!to.contains(item)) {// 判断是否有重复项
                    to.add(item);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileItem>> loader) {
        wpsFileAdapter.clear();
    }

    @Override
    public void onDestroy() {
        if (wpsAdapter != null) {
            wpsAdapter.disconnect();
            wpsAdapter = null;
        }
        wpsFileAdapter.clear();
        getActivity().getLoaderManager().destroyLoader(4);
        super.onDestroy();
    }

    public boolean isLoaded(){
        return loaded;
    }

    /**
     * Returns the same file system that was given to the entry fragment.
     */
    public FileSystem getPathListener(){
        return wpsAdapter;
    }

}
