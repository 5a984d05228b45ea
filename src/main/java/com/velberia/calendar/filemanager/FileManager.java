/*
 * Lets the user pick local files and attachment ids, then hands them back to the caller as an
 * activity result. onCreate reads the loader id, mkdir and single-mode extras, titles the custom
 * action bar and places the matching fragment in the container. onNewIntent pushes another
 * fragment onto the back stack. Fragments report picks through onAdd, onDelete, onClear and
 * onAttachmentAdd; these update two shared sets and then recompute the size line and the Done
 * button. Done packs both sets into the result and finishes, while Back unwinds fragment stacks
 * before it finishes or asks whether to keep the picks.
 */
package com.velberia.calendar.filemanager;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.utils.UiUtilities;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * TargetApi only silences lint API-level checks for this class; it adds no runtime guard.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class FileManager extends FragmentActivity implements IFileSelector {

    private static final String TAG = "FileManager";

    /**
     * Result extra key for the selected attachment ids, which the Done button sends as an
     * ArrayList of Long.
     */
    public static final String SELECTED_ATTACHMENTS = "com.velberia.calendar.filemanager.selectedAttachments";

    public static final String SELECTED_CLOUD_FILES = "com.velberia.calendar.filemanager.selectedCloudFiles";

    /**
     * Integer extra that onNewIntent forwards to FileFragment; it defaults to 0 when absent.
     */
    public static final String EXTRA_PATH_CATALOG = "catalog";

    public static final String EXTRA_CWD = "cwd";

    public static final String EXTRA_CONVERSATION_ID = "extraConversationId";

    public static final String EXTRA_ACCOUNT_ID = "extraAccountId";

    public static final String EXTRA_CWD_ACCOUNT = "cwd_account";

    public static final String EXTRA_LOADER_ID = "loaderId";

    public static final String EXTRA_SORT_CMD = "extraSortCmd";

    public static final String EXTRA_SEARCH_FILTER = "extraSearchFilter";

    /**
     * When true, onAdd presses Done right after a pick, so the activity returns after one
     * selection.
     */
    public static final String EXTRA_SINGLE_MODE = "single_mode";

    /**
     * Result extra key for the selected paths, which the Done button sends as an ArrayList of
     * String.
     */
    public static final String SELECTED_FILES = "selectedFiles";

    public static final int THUMBNAIL_WIDTH = 200;

    public static final int THUMBNAIL_HEIGHT = 200;

    /**
     * Boolean extra read in onCreate and forwarded in the arguments of FileEntryFragment and
     * FileFragment.
     */
    public static final String EXTRA_MKDIR = "mkdir";

    /**
     * Invalid <code>loader id</code> constant.
     */
    public static final int UNKNOWN_LOADER_ID = -1;

    /**
     * Used to load the files of a single directory. Extra data:
     * <code>EXTRA_CWD</code>
     */
    public static final int FILE_LOADER_ID = 1;

    /**
     * Used to load multiple files from same directory.
     */
    public static final int GALLERY_FILE_LOADER_ID = 2;

    /**
     * Used to load email attachments.
     */
    public static final int ATTACHMENT_LOADER_ID = 3;

    /**
     * Used to load multiple files, mostly used to load wps-able file only
     */
    public static final int WPS_LOADER_ID = 4;

    /**
     * Use to load multiple files, mostly used to load multiple folder.
     */
    public static final int GALLERY_FOLDER_LOADER_ID = 5;

    public static final int MAIL_BOX_LOADER_ID = 6;

    public static final int CLOUD_FILE_LOADER_ID = 7;

    public static final String FRAGMENT_TAG_WPS_ENTRY = "WpsEntryFragment";

    public static final String FRAGMENT_TAG_WPS_LIST = "WpsListFragment";

    private ActionBar mActionBar;

    /**
     * Custom action bar layout; it stays null if getActionBar returned null.
     */
    public View mActionBarView;

    private TextView mActionBarTitle;

    private TextView mSelectedFileInfo;

    private TextView mSelectedFilesDone;

    /**
     * Paths exactly as passed to onAdd; being a set, it drops a second pick of the same path.
     */
    private Set<String> mSelectedFiles = new HashSet<String>();

    /**
     * Ids from onAttachmentAdd; onClear leaves them in place.
     */
    private Set<Long> mSelectedAttachments = new HashSet<Long>();

    private boolean mSingleMode = false;

    /**
     * The most recently created fragment, replaced on each onCreate or onNewIntent.
     */
    private Fragment mFragment;

    /**
     * onCreate first sets this to GALLERY_FOLDER_LOADER_ID and then overwrites it from the intent
     * extra when one is present.
     */
    private int mLoaderId;

    private boolean mIsMkdir;

    /**
     * Installs the inflated layout as the action bar's custom view and hides the platform home
     * icon and title. setActionBarTitle depends on the title view found here, so it works only
     * after this has run and found an action bar. The layout's home icon acts as Back.
     */
    public void initActionBar() {

        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBarView = getLayoutInflater().inflate(
                    R.layout.file_manager_action_bar, null);
            mActionBarTitle = (TextView) mActionBarView
                    .findViewById(R.id.ab_title);
            UiUtilities.setOnClickListenerSafe(mActionBarView,
                    R.id.ic_home, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });

            // MATCH_PARENT in both directions lets the custom layout fill the whole bar.
            mActionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            mActionBar.setDisplayShowCustomEnabled(true);

            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Handles a later intent to the running activity by building a fragment for the requested
     * loader id and pushing it over the current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
             FragmentManager fm = getSupportFragmentManager();
             FragmentTransaction ft = fm.beginTransaction();
             // This local shadows the field, so the id stored by onCreate is left unchanged here.
             int mLoaderId = intent.getIntExtra(EXTRA_LOADER_ID, UNKNOWN_LOADER_ID);
             String cwd = intent.getStringExtra(EXTRA_CWD);
             int catalog = intent.getIntExtra(EXTRA_PATH_CATALOG, 0);
             if (mLoaderId == GALLERY_FILE_LOADER_ID) {
                 mFragment = new GalleryFragment();
                 Bundle args = new Bundle();
                 args.putString(FileManager.EXTRA_CWD, cwd);
                 mFragment.setArguments(args);
             } else if (mLoaderId == GALLERY_FOLDER_LOADER_ID) {
                 mFragment = new FolderFragment();
             } else if (mLoaderId == FILE_LOADER_ID) {
                 mFragment = new FileFragment();
                 Bundle args = new Bundle();
                 args.putString(FileManager.EXTRA_CWD, cwd);
                 // The mkdir flag comes from the field read in onCreate, not from this intent.
                 args.putBoolean(FileManager.EXTRA_MKDIR, mIsMkdir);
                 args.putInt(EXTRA_PATH_CATALOG, catalog);
                 mFragment.setArguments(args);
             } else if (mLoaderId == WPS_LOADER_ID) {
                 mFragment = new WpsFragment();
                 Bundle args = new Bundle();
                 args.putString(FileManager.EXTRA_CWD, cwd);
                 mFragment.setArguments(args);
             } else {
                 // The shown fragment stays; nothing is replaced.
                 LogUtils.w(TAG,"unknown loader id: " + mLoaderId);
                 return;
             }
             ft.replace(R.id.fragment_container, mFragment);
             // Adding to the back stack lets onBackPressed return to the previous fragment before
             // the activity closes.
             ft.addToBackStack(null);
             // Allows the commit even after the activity's state was saved, at the cost of
             // possibly losing this transaction if the activity is recreated.
             ft.commitAllowingStateLoss();
        } else {
            LogUtils.w(TAG, "intent is null");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "onCreate");
        // Window features must be requested before content is set, so this runs before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);


        initActionBar();
          // These defaults apply when there is no intent; an intent without a loader id also
          // opens the gallery folders.
          mLoaderId = GALLERY_FOLDER_LOADER_ID;
          mIsMkdir = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transacton = fragmentManager.beginTransaction();
        // Stays null except for WPS; onBackPressed looks up the WPS fragment by this tag to pop
        // its child stack.
        String tag = null;

        Intent intent = getIntent();
        if (intent != null) {
              // ATTACHMENT_LOADER_ID has no case in the switch below, so an intent with it logs
              // an error and returns before setContentView.
              mLoaderId = intent.getIntExtra(EXTRA_LOADER_ID, mLoaderId);
              mIsMkdir = intent.getBooleanExtra(EXTRA_MKDIR, false);
              mSingleMode = intent.getBooleanExtra(EXTRA_SINGLE_MODE, false);
             switch (mLoaderId) {
                 case GALLERY_FILE_LOADER_ID:
                     setActionBarTitle(R.string.file_manager_gallery);
                     mFragment = new GalleryFragment();
                     // falls through to the file entry setup
                 case FILE_LOADER_ID:
                     setActionBarTitle(R.string.file_manager);
                     mFragment = new FileEntryFragment();
                     Bundle fileLoaderArgs = new Bundle();
                     fileLoaderArgs.putBoolean(EXTRA_MKDIR, mIsMkdir);
                     mFragment.setArguments(fileLoaderArgs);
                     break;
                  case GALLERY_FOLDER_LOADER_ID:
                      setActionBarTitle(R.string.file_manager_gallery);
                      mFragment = new FolderFragment();
                      break;
                 case WPS_LOADER_ID:
                     setActionBarTitle(R.string.file_manager_wps);
                     mFragment = new WpsFragment();
                     tag = FRAGMENT_TAG_WPS_ENTRY;
                     break;
                 default:
                     LogUtils.e(TAG, "unknown loader id: " + mLoaderId);
                     return;
             }
        }

        // Reached only when the loader id matched a case, so the Done bar and container exist
        // before the fragment is added.
        setContentView(R.layout.file_manager_activity_file_manager);

        mSelectedFileInfo = (TextView) findViewById(R.id.selected_file_info);
        mSelectedFilesDone = (TextView) findViewById(R.id.selected_file_done);

        // Done collects every selected path and attachment id into the result and closes the
        // activity.
        mSelectedFilesDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The set is copied into a list because the intent extra needs an ArrayList; both
                // extras are sent even when one set is empty.
                ArrayList<String> allFiles = new ArrayList<String>();
                Intent data = new Intent();
                allFiles.addAll(mSelectedFiles);
                data.putStringArrayListExtra(FileManager.SELECTED_FILES, allFiles);
                data.putExtra(FileManager.SELECTED_ATTACHMENTS, new ArrayList<Long>(mSelectedAttachments));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        // Done starts inactive; updateSelectedFileInfo enables it once anything is selected.
        mSelectedFilesDone.setClickable(false);
        mSelectedFilesDone.setEnabled(false);

        transacton.replace(R.id.fragment_container, mFragment, tag);
        transacton.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Both overloads write to the title view from initActionBar, so that view must already exist.
     */
    public void setActionBarTitle(String title) {
        mActionBarTitle.setText(title);
    }

    public void setActionBarTitle(int resId) {
        mActionBarTitle.setText(resId);
    }

    /**
     * Sums the on-disk length of each selected path that still exists and counts paths plus
     * attachment ids. Attachment ids add to the count but not to the size. For example, two files
     * of 1000 and 2000 bytes plus one attachment give 3000 bytes, formatted by FileManagerUtils,
     * and a Done label of the done text followed by "(3)". Zero selections blank the info line and
     * disable Done.
     */
    private void updateSelectedFileInfo() {
        long totalSize = 0;
        int mLoaderId = this.mLoaderId;
        for (String path : mSelectedFiles) {
            File f = new File(path);
            // A path whose file was deleted after it was picked still counts toward the number but
            // adds no bytes.
            if (f != null && f.exists()) {
                totalSize += f.length();
            }
        }

        int numSeledted = mSelectedFiles.size() + mSelectedAttachments.size();

        if (numSeledted == 0) {
            mSelectedFileInfo.setText("");
            mSelectedFilesDone.setEnabled(false);
            mSelectedFilesDone.setClickable(false);
            mSelectedFilesDone.setText(R.string.done);
        } else {
            String info = getResources().getString(R.string.selected_files_info,
                    FileManagerUtils.convertToHumanReadableSize(this, totalSize));
            mSelectedFileInfo.setText(info);
            mSelectedFilesDone.setEnabled(true);
            mSelectedFilesDone.setClickable(true);
            mSelectedFilesDone.setText(getString(R.string.done) + "(" + numSeledted + ")");
        }
    }

    /**
     * Only paths that exist on disk enter the set; missing ones are logged and skipped, but the
     * display is refreshed either way.
     */
    @Override
    public void onAdd(String path) {
        File f = new File(path);
        if (f != null && f.exists()) {
            mSelectedFiles.add(path);
        } else {
            LogUtils.w(TAG, "invalid file path: " + path);
        }
        updateSelectedFileInfo();

        // performClick runs the Done listener even while Done is disabled, so single mode returns
        // at once, with an empty list if this path was rejected.
        if (isSingleMode()) {
            mSelectedFilesDone.performClick();
        }
    }

    /**
     * Removing a path that was never selected leaves the set unchanged but still refreshes the
     * display.
     */
    @Override
    public void onDelete(String path) {
        mSelectedFiles.remove(path);
        updateSelectedFileInfo();
    }

    @Override
    public boolean contains(String path) {
        return mSelectedFiles.contains(path);
    }

    /**
     * Clears only the file paths, so any attachment ids stay selected and counted.
     */
    @Override
    public void onClear() {
        mSelectedFiles.clear();
        updateSelectedFileInfo();
    }


    @Override
    public boolean isSingleMode() {
        return mSingleMode;
    }

    /**
     * Back is handled in three tiers. First it pops the child back stack of the fragment tagged as
     * the WPS entry, then the activity's own back stack. Only when both are empty does it leave:
     * with nothing selected it just finishes, and with a selection it shows the keep-or-discard
     * dialog.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_WPS_ENTRY);
        if (fragment != null && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getChildFragmentManager().popBackStack();
        } else {
            // popBackStackImmediate returns false when there is nothing to pop, which is the only
            // case that reaches the exit logic.
            if (!getSupportFragmentManager().popBackStackImmediate()) {

                if (mSelectedAttachments.isEmpty() && mSelectedFiles.isEmpty()) {
                    finish();
                } else {
                    showSaveSelectDoneDialog();
                }
            }
        }
    }

    /**
     * Attachment ids count toward the Done number and are included in the returned result.
     */
    public void onAttachmentAdd(long id) {
        mSelectedAttachments.add(id);
        updateSelectedFileInfo();
    }

    /**
     * Builds the dialog with a callback that either runs Done or finishes; the dialog is not shown
     * once the activity is finishing.
     */
    private void showSaveSelectDoneDialog() {
        SaveSelectDoneCallback callback = new SaveSelectDoneCallback();
        DialogFragment df = FilemanagerDialogFactory.getInstance().createSaveSelectDoneDlg(callback);
        if (!isFinishing()) {
            df.show(getSupportFragmentManager(), "save_selected_files");
        }
    }

    /**
     * Positive keeps the selection by running the same Done listener that builds the result.
     * Negative finishes without calling setResult, so the caller sees the default cancelled
     * result.
     */
    private class SaveSelectDoneCallback implements FilemanagerDialogFactory.DlgCallback{
        @Override
        public void onPositiveCallback() {
            mSelectedFilesDone.callOnClick();
        }

        @Override
        public void onNegativeCallback() {
            finish();
        }
    }
}
