/*
 * Shows the entry screen for document categories, with six buttons. A tap maps the button to a
 * WpsSystem.FolderType, moves the XSystem into a directory named after that type, and opens a
 * WpsListFragment that receives the same name as an argument. The list replaces the content of the
 * parent fragment's child container and goes on the back stack. onClick relies on onCreate having
 * found a parent fragment, since the transaction uses that parent's child fragment manager.
 */
package com.velberia.calendar.filemanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.calendar.R;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

/**
 * 显示Wps文档入口界面。
 */
public class WpsEntryFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "WpsEntryFragment";
    /**
     * Starts as the document type; a click on an unknown view keeps whatever type was chosen last.
     */
    WpsSystem.FolderType mChildFolderType = WpsSystem.FolderType.WPS_TYPE_DOC;
	private FragmentManager mChildFragmentManager;
    private XSystem mSystem;

    /**
     * Call before any click; with no system set, clicks still open the list but skip the chdir.
     */
    public void setSystem(XSystem system) {
        mSystem = system;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Uses the parent's child manager because the container being replaced belongs to the
        // parent, and this fragment is itself swapped out of it.
        Fragment frament = getParentFragment();
        if (frament != null) {
			mChildFragmentManager = frament.getChildFragmentManager();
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
        view.findViewById(R.id.wps_other).setOnClickListener(this);
        return view;
    }

    @Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.wps_doc:
			this.mChildFolderType = WpsSystem.FolderType.WPS_TYPE_DOC;
			break;
		case R.id.wps_ppt:
			this.mChildFolderType = WpsSystem.FolderType.WPS_TYPE_PPT;
			break;
		case R.id.wps_xls:
            this.mChildFolderType = WpsSystem.FolderType.WPS_TYPE_XLS;
			break;
		case R.id.wps_pdf:
            this.mChildFolderType = WpsSystem.FolderType.WPS_TYPE_PDF;
			break;
		case R.id.wps_txt:
            this.mChildFolderType = WpsSystem.FolderType.WPS_TYPE_TXT;
			break;
		case R.id.wps_other:
            this.mChildFolderType = WpsSystem.FolderType.WPS_TYPE_OTHER;
			break;
		default:
			break;
		}
        if (mSystem != null) {
            // The directory name is the enum constant's name, for example "WPS_TYPE_PDF" after the
            // PDF button.
            mSystem.chdir(mChildFolderType.name());
        }
        LogUtils.d(TAG, "onClick" + mChildFolderType.name());
        FragmentTransaction ft = mChildFragmentManager.beginTransaction();
        Fragment listFragment = new WpsListFragment();
        Bundle args = new Bundle();
        // The list gets the same type name the system was moved to, so both agree on the category.
        args.putString(WpsSystem.WPS_FOLDER_TYPE, mChildFolderType.name());
        listFragment.setArguments(args);
        ft.replace(R.id.child_fragment_container,listFragment, "WpsListFragment");
        // The back stack entry lets Back return from the list to this entry screen.
        ft.addToBackStack("WpsListFragment");
        // Commits even if the state has already been saved, so the change may be lost if the
        // activity is restored.
        ft.commitAllowingStateLoss();
        // Runs the transaction now, so the list fragment is attached before onClick returns.
        mChildFragmentManager.executePendingTransactions();
	}

}
