/*
 * Offers one button per document category. A click records the category on the shared FileSystem
 * through setDirectory, then builds a WpsListFragment for it in child_fragment_container and
 * records that with addToBackStack. The fragment manager it uses is taken in onCreate from the
 * parent fragment, so this fragment must be nested inside one.
 */
package com.velberia.filemanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.analytics.BaseFragmentV4;
import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

// 文档类型入口，点击后打开对应类型的文件列表
public class WpsEntryFragment extends BaseFragmentV4 implements View.OnClickListener {
    private static final String TAG = "WpsEntryFragment";

    /**
     * Holds the last category chosen; a click on an unknown view keeps the previous value.
     */
    WpsFileSystem.FileType               wpsType = WpsFileSystem.FileType.WPS_TYPE_DOC;
    /**
     * The parent's file system, given by WpsFragment before this fragment is added; when it is
     * null, a click does not change the directory.
     */
    private FileSystem              pathListener;
    /**
     * This is the parent's child manager rather than this fragment's own, so the list goes into
     * the parent's container.
     */
    private FragmentManager childFragmentManager;

    public void setPathListener(FileSystem pathListener){
        this.pathListener = pathListener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parent = getParentFragment();
        if (parent != null) {
            childFragmentManager = parent.getChildFragmentManager();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_manager_wps_entry_fragment, container, false);
        view.findViewById(R.id.wps_doc).setOnClickListener(this);
        view.findViewById(R.id.wps_ppt).setOnClickListener(this);
        view.findViewById(R.id.wps_xls).setOnClickListener(this);
        view.findViewById(R.id.wps_pdf).setOnClickListener(this);
        view.findViewById(R.id.wps_txt).setOnClickListener(this);
        //“其它”文档入口
        view.findViewById(R.id.wps_other).setOnClickListener(this);

        return view;
    }

    /**
     * The category's enum name serves both as the directory set on the file system and as the
     * folderTypeKey argument, so the two match. Example: tapping wps_pdf picks WPS_TYPE_PDF and
     * passes "WPS_TYPE_PDF".
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wps_doc) {
            wpsType = WpsFileSystem.FileType.WPS_TYPE_DOC;
        } else if (v.getId() == R.id.wps_ppt) {
            wpsType = WpsFileSystem.FileType.WPS_TYPE_PPT;
        } else if (v.getId() == R.id.wps_xls) {
            wpsType = WpsFileSystem.FileType.WPS_TYPE_XLS;
        } else if (v.getId() == R.id.wps_pdf) {
            wpsType = WpsFileSystem.FileType.WPS_TYPE_PDF;
        } else if (v.getId() == R.id.wps_txt) {
            wpsType = WpsFileSystem.FileType.WPS_TYPE_TXT;
        } else if (v.getId() == R.id.wps_other){
            wpsType = WpsFileSystem.FileType.WPS_TYPE_OTHER;
        }else {
            LogUtils.warn(TAG, "invaid view id: " + v.getId());
        }
        if (pathListener != null){
            pathListener.setDirectory(wpsType.name());
        }
        LogUtils.debug(TAG, "onClick" + wpsType.name());
        FragmentTransaction transaction = childFragmentManager.a();
        Fragment currentFragment = new WpsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(WpsFileSystem.folderTypeKey, wpsType.name());
        currentFragment.setArguments(bundle);
        // WpsFragment looks up this tag to refresh the list after a scan.
        transaction.b(R.id.child_fragment_container, currentFragment, "WpsListFragment");
        // The entry is recorded on the child manager of the fragment that FileManager tags
        // WpsEntryFragment, which FileManager.onBackPressed checks first.
        transaction.addToBackStack("WpsListFragment");
        transaction.c();
        childFragmentManager.b();
    }

}
