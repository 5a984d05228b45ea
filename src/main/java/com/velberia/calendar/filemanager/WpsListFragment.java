/*
 * Shows the scanned documents one type at a time, using the adapter and WpsSystem owned by the
 * parent WpsFragment. A header row of six text tabs picks the type: a click moves the shared
 * system's current directory to a FolderType name and refilters the adapter by it. Filtering runs
 * only once the parent reports its data ready, either at creation or later when the parent's
 * onLoadFinished calls onParentLoadFinish; onFilterComplete then hides the loading indicator.
 * Tapping a row toggles that file's path in the adapter's selection.
 */
package com.velberia.calendar.filemanager;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

import java.io.File;

public class WpsListFragment extends Fragment implements View.OnClickListener, Filter.FilterListener {
    private static final String TAG = "WPSListFragment";
    /**
     * Indices into the header arrays; each equals the ordinal of the matching FolderType constant,
     * which is how mCurrentFolderType links the two.
     */
    private static final int DOC_INDEX = 0;
    private static final int PPT_INDEX = 1;
    private static final int XLS_INDEX = 2;
    private static final int PDF_INDEX = 3;
    private static final int TXT_INDEX = 4;
    private static final int OTHER_INDEX = 5;
    private static final int DOC_TYPE_COUNT = 6;

    /**
     * Every indicator gets this color; only the selected one is made opaque.
     */
    private static final ColorDrawable HEADER_SELECTED_DRAWABLE = new ColorDrawable(0xff00bdc1);
    private static final int HEADER_SELECTED_COLOR_FG = 0xff00bdc1;
    private XSystem mSystem;
    private WpsAdatper mWpsAdapter;
    private ListView mWpsListView ;
    private ImageView[] mImageSet = new ImageView[DOC_TYPE_COUNT];
    private TextView[] mTextSet = new TextView[DOC_TYPE_COUNT];
    /**
     * Ordinal of the current FolderType, used directly as an index into mImageSet and mTextSet.
     */
    private int mCurrentFolderType = 0;

    private   LinearLayout mEmptyGroup;
    private WpsFragment mParentFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parentFrag = getParentFragment();
        if (null != parentFrag) {
            if (parentFrag instanceof WpsFragment) {
                mParentFragment = (WpsFragment) parentFrag;
            }
        }
        if (mParentFragment != null) {
            mSystem = mParentFragment.getWpsSystem();
            // The parent's cwd is a FolderType name, so valueOf plus ordinal gives the tab index,
            // for example 0 for WPS_TYPE_DOC.
            String cwd = mSystem.getcwd();
            mCurrentFolderType = WpsSystem.FolderType.valueOf(cwd).ordinal();
            mWpsAdapter = mParentFragment.getWpsAdapter(cwd);
            // Filters now if cached items exist or the parent has finished; otherwise the parent's
            // onLoadFinished calls onParentLoadFinish later.
            if (mWpsAdapter.getOriginCount() > 0
                    || mParentFragment.isLoadFinished()) {
                onParentLoadFinish();
            }
        }
    }


    public void onParentLoadFinish() {
        // Filters by the system's current type, not by mCurrentFolderType, so onClick must call
        // chdir first; passing this fragment routes completion to onFilterComplete.
        mWpsAdapter.doFiltering(WpsSystem.FolderType.valueOf(mSystem.getcwd()), this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.file_manager_file_fragment, container, false);
        mWpsListView = (ListView) view.findViewById(R.id.file_list);
        mWpsListView .setAdapter(mWpsAdapter);

        mWpsListView .setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                FileEntry fe = mWpsAdapter.getItem(pos);
                File f = new File(fe.mPath);
                // Only regular files toggle: a selected path is removed, an unselected one is
                // added, and the list is redrawn to show the change.
                if (f.isFile()) {
                    if (mWpsAdapter.contains(fe.mPath)) {
                        mWpsAdapter.removePath(fe.mPath);
                    } else {
                        mWpsAdapter.addPath(fe.mPath);
                    }

                    mWpsAdapter.notifyDataSetChanged();
                }
            }

        });
        mEmptyGroup = (LinearLayout) view.findViewById(R.id.empty_container);
        // The loading indicator stays visible in the empty view until onFilterComplete hides it.
        mEmptyGroup.findViewById(R.id.wps_loading).setVisibility(View.VISIBLE);
        mWpsListView.setEmptyView(mEmptyGroup);

        view.findViewById(R.id.header).setVisibility(View.VISIBLE);
        mImageSet[DOC_INDEX] = (ImageView) view.findViewById(R.id.doc_indicator);
        mImageSet[PPT_INDEX] = (ImageView) view.findViewById(R.id.ppt_indicator);
        mImageSet[XLS_INDEX] = (ImageView) view.findViewById(R.id.xls_indicator);
        mImageSet[PDF_INDEX] = (ImageView) view.findViewById(R.id.pdf_indicator);
        mImageSet[TXT_INDEX] = (ImageView) view.findViewById(R.id.txt_indicator);
        mImageSet[OTHER_INDEX] = (ImageView) view.findViewById(R.id.other_indicator);
        for (ImageView iv : mImageSet) {
            iv.setImageDrawable(HEADER_SELECTED_DRAWABLE);
        }
        mTextSet[DOC_INDEX] = (TextView) view.findViewById(R.id.doc);
        mTextSet[PPT_INDEX] = (TextView) view.findViewById(R.id.ppt);
        mTextSet[XLS_INDEX] = (TextView) view.findViewById(R.id.xls);
        mTextSet[PDF_INDEX] = (TextView) view.findViewById(R.id.pdf);
        mTextSet[TXT_INDEX] = (TextView) view.findViewById(R.id.txt);
        mTextSet[OTHER_INDEX] = (TextView) view.findViewById(R.id.other);
        for (TextView tv : mTextSet) {
            tv.setOnClickListener(this);
        }

        // Marks the tab restored in onCreate as selected.
        mImageSet[mCurrentFolderType].setAlpha(1.0f);
        mTextSet[mCurrentFolderType].setTextColor(HEADER_SELECTED_COLOR_FG);

        return view;


    }
    @Override
    public void onClick(View v) {
        // Stays 0 if the clicked view is none of the six tabs.
        int newIndex = 0;
        for (int i = 0; i<DOC_TYPE_COUNT; ++i) {
            if (mTextSet[i] == v) {
                newIndex = i;
                break;
            }
        }

        if (newIndex == mCurrentFolderType) {
            LogUtils.d(TAG, "select the same type document: " + mCurrentFolderType);
            return;
        }

        // Unselects the old tab by hiding its indicator and turning its label black, then selects
        // the new one.
        mImageSet[mCurrentFolderType].setAlpha(0.0f);
        mTextSet[mCurrentFolderType].setTextColor(getResources().getColor(android.R.color.black));

        mCurrentFolderType = newIndex;
        mImageSet[mCurrentFolderType].setAlpha(1.0f);
        mTextSet[mCurrentFolderType].setTextColor(HEADER_SELECTED_COLOR_FG);

        // Moves the shared system to the clicked type, which onParentLoadFinish then reads; for
        // example, tapping pdf sets WPS_TYPE_PDF, whose index is 3.
        switch (v.getId()) {
            case R.id.doc:
                mSystem.chdir(WpsSystem.FolderType.WPS_TYPE_DOC.name());
                break;
            case R.id.ppt:
                mSystem.chdir(WpsSystem.FolderType.WPS_TYPE_PPT.name());
                break;
            case R.id.xls:
                mSystem.chdir(WpsSystem.FolderType.WPS_TYPE_XLS.name());
                break;
            case R.id.pdf:
                mSystem.chdir(WpsSystem.FolderType.WPS_TYPE_PDF.name());
                break;
            case R.id.txt:
                mSystem.chdir(WpsSystem.FolderType.WPS_TYPE_TXT.name());
                break;
            case R.id.other:
                mSystem.chdir(WpsSystem.FolderType.WPS_TYPE_OTHER.name());
                break;
            default:
                LogUtils.w(TAG, "invaid view id: " + v.getId());
                break;
        }
        // Before the parent has data, filtering is skipped; the parent's onLoadFinished later
        // filters with the cwd set here.
        if (null != mParentFragment && mParentFragment.isLoadFinished()) {
            onParentLoadFinish();
        } else {
            LogUtils.d(TAG, "data is not ready yet!");
        }

    }
    @Override
    public void onFilterComplete(int count) {
        // Runs when the filtering started with this listener completes; the empty view then shows
        // without the loading indicator.
        mEmptyGroup.findViewById(R.id.wps_loading).setVisibility(View.GONE);
    }
}
