/*
 * Shows the storage roots that can be browsed: internal storage, a secondary SD card when one is
 * usable, and the device root "/". A single click listener, built in onCreate before onCreateView
 * attaches it, maps the tapped view to a path and a catalog constant. It then starts the
 * FileManager activity with these as the "cwd" and "catalog" extras. The "mkdir" argument hides
 * the activity's bottom bar on resume and the SD card row on KitKat and later; creating the view
 * also hides the activity's path bar.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.calendar.R;

import java.io.File;

public class FileEntryFragment extends Fragment {
    private static final String TAG = "FileEntryFragment";
    /**
     * Root paths are resolved once in onCreate; mSDcard1Path stays null when SECONDARY_STORAGE is
     * unset.
     */
    String mSDCard0Path = null;
    String mSDcard1Path = null;
    String mDevicesRootPath = null;
    View.OnClickListener mClickListener;
    private boolean mIsMkdir;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSDCard0Path = getInternalDirectoryPath();
        mSDcard1Path = getSDcardDirectoryPath();
        mDevicesRootPath = "/";
        Bundle b = getArguments();
        if (b != null) {
            mIsMkdir = b.getBoolean("mkdir");
        }
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = null;
                // An unrecognised view id leaves the path null and the catalog at SDCARD0.
                int catalog = FileFragment.FILEPATH_CATALOG_SDCARD0;
                switch (v.getId()) {
                    case R.id.sdcard0:
                        path = mSDCard0Path;
                        catalog = FileFragment.FILEPATH_CATALOG_SDCARD0;
                        break;
                    case R.id.sdcard1:
                        path = mSDcard1Path;
                        catalog = FileFragment.FILEPATH_CATALOG_SDCARD1;
                        break;
                    case R.id.device_root:
                        path = mDevicesRootPath;
                        catalog = FileFragment.FILEPATH_CATALOG_DEVICE;
                        break;
                    default:
                        break;
                }
                Context context = getActivity();
                Intent intent = new Intent(context, FileManager.class);
                intent.putExtra("loaderId", 1);
                intent.putExtra("cwd", path);
                intent.putExtra("catalog", catalog);
                context.startActivity(intent);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsMkdir) {
            getActivity().findViewById(R.id.filemanager_bottom_bar).setVisibility(View.GONE);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The path bar belongs to the host activity, so the activity's layout must contain
        // filemanager_path_bar.
        getActivity().findViewById(R.id.filemanager_path_bar).setVisibility(View.GONE);

        View v = inflater.inflate(R.layout.file_manager_file_entry_fragment, container, false);
        v.findViewById(R.id.sdcard0).setOnClickListener(mClickListener);

        // The SD card row stays visible only when a path was found, folder creation on KitKat or
        // later is not requested, and the path is an existing, readable and writable directory. In
        // every other case the row is hidden and gets no listener.
        if (mSDcard1Path == null) {
            v.findViewById(R.id.sdcard1).setVisibility(View.GONE);
        } else {
            if (mIsMkdir && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // folder creation hides the external SD card on KitKat and later
                v.findViewById(R.id.sdcard1).setVisibility(View.GONE);
            } else {
                File sdcard1File = new File(mSDcard1Path);
                if (sdcard1File.exists() && sdcard1File.canWrite() && sdcard1File.canRead() && sdcard1File.isDirectory()) {
                    v.findViewById(R.id.sdcard1).setOnClickListener(mClickListener);
                } else {
                    v.findViewById(R.id.sdcard1).setVisibility(View.GONE);
                }
            }
        }

        v.findViewById(R.id.device_root).setOnClickListener(mClickListener);

        return v;
    }

    private String getInternalDirectoryPath() {
        // Return the built-in SD card path
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private String getSDcardDirectoryPath() {
        // Return the external SD card path
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        return secondaryStorage;
    }

}
