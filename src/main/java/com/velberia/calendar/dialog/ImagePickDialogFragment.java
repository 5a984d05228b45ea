/*
 * Shows a title-less dialog with camera, gallery and cancel buttons. Any click first dismisses the
 * dialog. The camera and gallery buttons then start an activity for a result on the hosting
 * activity, not on the fragment, so the answer reaches that activity's onActivityResult. The
 * cancel button only dismisses.
 */
package com.velberia.calendar.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velberia.calendar.R;
import com.velberia.calendar.filemanager.FileManager;
import com.velberia.crypto.FileUriUtils;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;

import java.io.File;

/**
 * Asks where a new avatar comes from. The camera writes its photo to lighting_portrait_temp.jpg in
 * the app's picture folder and answers request 8; the gallery (the file manager's picture
 * folders, one picture) answers request 9 with "selectedFiles". Both answers go to the activity.
 */
public class ImagePickDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * The host activity tells the two answers apart by these codes, so they must not collide with
     * its other request codes.
     */
    public static final int REQUEST_CAMERA = 8;
    public static final int REQUEST_GALLERY = 9;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment sets the dialog's content only after onCreateView returns, and a window
        // feature cannot be requested once content is set, so this call belongs here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_image_pick, container, false);
        view.findViewById(R.id.pick_from_camera).setOnClickListener(this);
        view.findViewById(R.id.pick_from_gallery).setOnClickListener(this);
        view.findViewById(R.id.pick_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Taken before dismissing, so the starts below do not depend on the fragment still being
        // attached.
        Activity activity = getActivity();
        // The state-loss variant lets a click dismiss the dialog even after the activity has saved
        // its state, where plain dismiss would throw.
        dismissAllowingStateLoss();
        int id = v.getId();
        if (id == R.id.pick_from_camera) {
            // The directory string is joined to the name without a separator, so getImageDir must
            // end with one. Every capture overwrites this same file.
            File photo = new File(CommonUtil.getImageDir(activity) + "lighting_portrait_temp.jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full photo to this URI. The write-permission flag below
            // lets it open the URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriUtils.getFileUri(activity, photo));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                // No app handles image capture, so the user gets a toast and no result is
                // delivered.
                AppUtils.showToast(activity, R.string.activity_not_found);
            }
        } else if (id == R.id.pick_from_gallery) {
            Intent intent = new Intent(activity, FileManager.class);
            // The file manager opens on its picture-folder loader and accepts only one image.
            intent.putExtra(FileManager.EXTRA_LOADER_ID, FileManager.GALLERY_FOLDER_LOADER_ID);
            intent.putExtra(FileManager.EXTRA_SINGLE_MODE, true);
            intent.setType("image/*");
            activity.startActivityForResult(intent, REQUEST_GALLERY);
        }
    }
}
