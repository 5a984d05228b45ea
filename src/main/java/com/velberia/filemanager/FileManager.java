/*
 * Hosts the file picker: onCreate reads the loaderId, mkdir and single_mode extras and builds one
 * browser fragment (local files, document categories, gallery or folder grid) for
 * fragment_container, while onNewIntent builds a further browser from a new intent and records it
 * with addToBackStack. Browsers report choices through the FileSelector methods, which keep
 * selectedPaths and refresh the bottom bar's size summary and Done button. Done returns the chosen
 * paths as the "selectedFiles" string list with RESULT_OK, and in single mode each addSelection
 * presses Done at once. Back consults the document browser's child manager and the activity's
 * fragment manager before it finishes or offers to save a non-empty selection.
 */
package com.velberia.filemanager;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velberia.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** 文件管理器，目前已支持本地文件系统和图片系统等 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class FileManager extends android.support.v4.app.FragmentActivity implements FileSelector {
    private static final String TAG = "FileManager";

    private TextView         titleView;
    private TextView         selectedInfoView;
    private TextView         doneButton;
    private ActionBar        actionBar;
    /**
     * Custom action bar layout, set by setupActionBar; it stays null when the window has no action
     * bar.
     */
    public View              actionBarView;
    /**
     * Chosen file paths as given by the browsers; being a set, selecting the same path twice
     * counts once.
     */
    private Set<String>      selectedPaths = new HashSet<String>();
    /**
     * Counted together with selectedPaths in the Done label and in the back-press check.
     */
    private Set<Long>        selectedIds   = new HashSet<Long>();

    private Fragment         currentFragment;
    /**
     * Comes from the single_mode extra; isSelecting returns it, so when true addSelection submits
     * the result right away.
     */
    private boolean          singleMode    = false;
    private int              loaderId;
    /**
     * Comes from the mkdir extra and is forwarded to FileEntryFragment, and to each FileFragment
     * that onNewIntent creates.
     */
    private boolean          mkdirFlag;

    /**
     * Starts this activity for a result, so the result comes back to whichever object starts it:
     * the activity when fragment is null, otherwise the platform fragment. single_mode is put only
     * when true, because onCreate reads false when the extra is absent.
     */
    public static void launchPicker(Activity activity, android.app.Fragment fragment, int loaderId,
            boolean singleMode, int requestCode) {
        Intent intent = new Intent(activity, FileManager.class);
        intent.putExtra("loaderId", loaderId);
        if (singleMode) {
            intent.putExtra("single_mode", true);
        }
        intent.setType("*/*");
        if (fragment == null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Swaps the stock action bar contents for file_manager_action_bar, whose ic_home view acts as
     * Back, and hides the stock title and home icon so only the custom view shows. It must run
     * before setActionBarTitle, which writes into titleView; with no action bar, titleView is
     * never set.
     */
    public void setupActionBar() {
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBarView = getLayoutInflater().inflate(R.layout.file_manager_action_bar, null);
            titleView = (TextView) actionBarView.findViewById(R.id.ab_title);
            View homeView = actionBarView.findViewById(R.id.ic_home);
            if (homeView != null) {
                homeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Builds a browser from the new intent's loaderId: 2 (gallery) and 4 (documents) receive cwd,
     * 1 (local files) also receives mkdir and catalog (default 0), and 5 (folders) takes no
     * arguments. An unknown id is logged and nothing is committed. The transaction is recorded
     * with addToBackStack, so a back press can return to the earlier browser.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            FragmentTransaction transaction = getSupportFragmentManager().a();
            int loaderId = intent.getIntExtra("loaderId", -1);
            String cwd = intent.getStringExtra("cwd");
            int catalog = intent.getIntExtra("catalog", 0);
            if (loaderId == 2) {
                currentFragment = new GalleryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("cwd", cwd);
                currentFragment.setArguments(bundle);
            } else if (loaderId == 5) {
                currentFragment = new FolderFragment();
            } else if (loaderId == 1) {
                currentFragment = new FileFragment();
                Bundle bundle = new Bundle();
                bundle.putString("cwd", cwd);
                bundle.putBoolean("mkdir", mkdirFlag);
                bundle.putInt("catalog", catalog);
                currentFragment.setArguments(bundle);
            } else if (loaderId == 4) {
                currentFragment = new WpsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("cwd", cwd);
                currentFragment.setArguments(bundle);
            } else {
                LogUtils.warn(TAG, "unknown loader id: " + loaderId);
                return;
            }
            transaction.a(R.id.fragment_container, currentFragment);
            transaction.addToBackStack((String) null);
            transaction.c();
        } else {
            LogUtils.warn(TAG, "intent is null");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate");
        // The window feature has to be requested before setContentView below and before
        // setupActionBar asks for the action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setupActionBar();

        // Used only when there is no intent; an intent without the loaderId extra reads 3 instead,
        // which matches no case.
        loaderId = 5;
        mkdirFlag = false;
        String fragmentTag = null;
        FragmentTransaction transaction = getSupportFragmentManager().a();
        Intent intent = getIntent();
        if (intent != null) {
            loaderId = intent.getIntExtra("loaderId", 3);
            mkdirFlag = intent.getBooleanExtra("mkdir", false);
            singleMode = intent.getBooleanExtra("single_mode", false);
            // Each case sets the title and builds the starting browser. An unmatched id is logged,
            // and the method returns before setContentView and before the Done button is wired.
            switch (loaderId) {
                case 1: {
                    setActionBarTitle(R.string.file_manager);
                    currentFragment = new FileEntryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("mkdir", mkdirFlag);
                    currentFragment.setArguments(bundle);
                }
                    break;
                case 4: {
                    setActionBarTitle(R.string.file_manager_wps);
                    currentFragment = new WpsFragment();
                    // onBackPressed looks up this tag to reach the document browser's child
                    // manager.
                    fragmentTag = "WpsEntryFragment";
                }
                    break;
                case 2: {
                    setActionBarTitle(R.string.file_manager_gallery);
                    currentFragment = new GalleryFragment();
                }
                    break;
                case 5: {
                    setActionBarTitle(R.string.file_manager_gallery);
                    currentFragment = new FolderFragment();
                }
                    break;
                default:
                    LogUtils.error(TAG, "unknown loader id: " + loaderId);
                    return;
            }
        }
        setContentView(R.layout.file_manager_activity_file_manager);

        selectedInfoView = (TextView) findViewById(R.id.selected_file_info);
        doneButton = (TextView) findViewById(R.id.selected_file_done);
        // The set is copied into an ArrayList because putStringArrayListExtra needs one, so the
        // order follows HashSet iteration and not the order of selection.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> list = new ArrayList<String>();
                Intent intent = new Intent();
                list.addAll(selectedPaths);
                intent.putStringArrayListExtra("selectedFiles", list);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // Stays disabled until updateSelectionUi sees at least one selection.
        doneButton.setClickable(false);
        doneButton.setEnabled(false);

        transaction.b(R.id.fragment_container, currentFragment, fragmentTag);
        transaction.b();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void setActionBarTitle(int titleId) {
        titleView.setText(titleId);
    }

    /**
     * 更新bottom view的选中文件数和大小
     */
    private void updateSelectionUi() {
        int loaderId = this.loaderId;
        long totalBytes = 0;
        for (String path : selectedPaths) {
            File file = new File(path);
            if (file != null && file.exists()) {
                totalBytes += file.length();
            }
        }
        int count = selectedPaths.size() + selectedIds.size();
        if (count == 0) {
            selectedInfoView.setText("");
            doneButton.setEnabled(false);
            doneButton.setClickable(false);
            doneButton.setText(R.string.done);
        } else {
            String formatedSize = getResources().getString(R.string.selected_files_info,
                    FileUtils2.formatFileSize(this, totalBytes));
            selectedInfoView.setText(formatedSize);
            doneButton.setEnabled(true);
            doneButton.setClickable(true);
            doneButton.setText(getString(R.string.done) + "(" + count + ")");

        }
    }

    /**
     * A path that does not exist is logged and not added, but the bar is still refreshed. In
     * single mode each call presses Done at once, which ends the activity.
     */
    @Override
    public void addSelection(String path) {
        File file = new File(path);
        if (file != null && file.exists()) {
            selectedPaths.add(path);
        } else {
            LogUtils.warn(TAG, "invalid file path: " + path);
        }
        updateSelectionUi();
        if (isSelecting()) {
            doneButton.performClick();
        }
    }

    @Override
    public void removeSelection(String path) {
        // Removing a path that was never selected changes nothing except the refresh.
        selectedPaths.remove(path);
        updateSelectionUi();
    }

    @Override
    public boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    @Override
    public void clearSelection() {
        selectedPaths.clear();
        updateSelectionUi();
    }

    /**
     * Returns the single-mode flag, not whether anything is currently selected.
     */
    @Override
    public boolean isSelecting() {
        return singleMode;
    }

    /**
     * First, when the fragment tagged WpsEntryFragment exists and its child manager reports a
     * positive count, that child manager is called. Otherwise, when the activity's fragment
     * manager call returns false, an empty selection finishes the activity and a non-empty one
     * opens the save dialog.
     */
    @Override
    public void onBackPressed() {
        Fragment entry = getSupportFragmentManager().findFragmentByTag("WpsEntryFragment");
        if (entry != null && entry.getChildFragmentManager().e() > 0) {
            entry.getChildFragmentManager().c();
        } else if (!getSupportFragmentManager().d()) {
            if (selectedIds.isEmpty() && selectedPaths.isEmpty()) {
                finish();
            } else {
                showSaveDialog();
            }
        }
    }

    /**
     * The dialog is not shown once the activity is finishing.
     */
    private void showSaveDialog() {
        SaveDialogCallback callback = new SaveDialogCallback();
        FilemanagerDialogFactory factory = FilemanagerDialogFactory.getInstance();
        DialogFragment dialog = factory.createSaveDialog(callback);
        if (!isFinishing()) {
            dialog.show(getSupportFragmentManager(), "save_selected_files");
        }
    }

    /**
     * Save reuses the Done handler, so the result is built exactly as a tap on Done builds it;
     * Discard finishes without setting a result.
     */
    private class SaveDialogCallback implements FilemanagerDialogFactory.SaveDialogListener {

        @Override
        public void onSave() {
            doneButton.callOnClick();
        }

        @Override
        public void onDiscard() {
            finish();
        }
    }

}
