/*
 * Controls a bottom container holding a picture panel and a format panel. show sizes and reveals
 * the container, then chooses the visible child by mode. Hiding is either immediate or delayed by
 * one second through a runnable posted on EventBus, and show or hide cancels any pending delayed
 * hide. Picture grid clicks either open the camera or a file chooser, or insert the chosen image
 * as one undo step. attach must run first, because it also registers a lifecycle watcher that
 * stops picture loading and unregisters itself when the hosting activity is destroyed.
 */
package cn.norvavio.note.edit.ui.tool;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velberia.calendar.R;
import cn.norvavio.note.base.ActivityLifecycleAdapter;
import cn.norvavio.note.base.AppContext;
import com.velberia.analytics.Analytics;
import cn.norvavio.note.base.util.FileChooser;
import cn.norvavio.note.base.event.EventBus;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.core.UndoManager;
import cn.norvavio.note.edit.KInputView;
import cn.norvavio.note.edit.image.ImageFiles;
import cn.norvavio.note.edit.ui.pic.select.PickerItems;
import cn.norvavio.note.edit.ui.pic.select.PicturePanel;
import cn.norvavio.note.edit.ui.pic.select.PicturePickerLauncher;
import cn.norvavio.note.edit.ui.tool.format.BottomFormatPanel;

public class ToolPanelController {
    private View panelView;
    private PicturePanel picturePanel;
    private BottomFormatPanel formatPanel;
    private KInputView input;
    private LifecycleWatcher lifecycleWatcher;

    public void attach(KInputView inputView, View panel) {
        this.input = inputView;
        this.panelView = panel;
        picturePanel = (PicturePanel) panel.findViewById(R.id.bottom_picture);
        picturePanel.setOnItemClickListener(pictureClickListener);
        formatPanel = (BottomFormatPanel) panel.findViewById(R.id.bottom_format);
        lifecycleWatcher = new LifecycleWatcher(this);
        AppContext.getApplication().registerActivityLifecycleCallbacks(lifecycleWatcher);
    }

    /**
     * Rebinds the format panel to the input only while it is visible. It changes no visibility,
     * and it does nothing while the panel is hidden.
     */
    public void hideFormatPanel() {
        if (formatPanel.getVisibility() == View.VISIBLE) {
            formatPanel.bind(input);
        }
    }

    /**
     * Geometry is applied only while the container is hidden, so a visible container keeps its
     * first size. For example, show(2, 600, 400) followed by show(1, 500, 300) keeps margin 600
     * and height 400 and only switches to the picture panel. Any mode other than 1 or 2 shows the
     * container without changing which child is visible.
     */
    public void show(int mode, int topMargin, int height) {
        // Cancels a pending delayed hide, so the container is not collapsed right after it is
        // shown again.
        EventBus.getInstance().removeCallbacks(hideRunnable);
        if (panelView.getVisibility() != View.VISIBLE) {
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.topMargin = topMargin;
            panelView.setLayoutParams(layoutParams);
            panelView.setVisibility(View.VISIBLE);
        }
        if (mode == 1) {
            picturePanel.startLoading();
            picturePanel.setVisibility(View.VISIBLE);
            formatPanel.setVisibility(View.GONE);
        } else if (mode == 2) {
            formatPanel.bind(input);
            formatPanel.setVisibility(View.VISIBLE);
            picturePanel.setVisibility(View.GONE);
        }
    }

    public void scheduleHide() {
        // hide runs 1000 ms later unless show or hide removes the runnable first.
        EventBus.getInstance().postDelayed(hideRunnable, 1000);
    }

    public void hide() {
        EventBus.getInstance().removeCallbacks(hideRunnable);
        panelView.setVisibility(View.GONE);
    }

    public void openCamera() {
        // The camera opens only when the permission check returns true.
        if (PermissionHelper.checkPermission((Activity) panelView.getContext(),
                Manifest.permission.CAMERA, true)) {
            PicturePickerLauncher.launchCamera((Activity) input.getContext());
        }
    }

    AdapterView.OnItemClickListener pictureClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Negative ids are special entries: -1 does nothing, -2 opens the camera and -3 opens
            // a file chooser. Any other id is looked up as an image.
            long itemId = PickerItems.getItemIdAt(parent, position);
            if (itemId == -1) {
                // nothing to do for this item
            } else if (itemId == -2) {
                openCamera();
            } else if (itemId == -3) {
                Activity activity = (Activity) input.getContext();
                // Uses request code 1. If the first intent throws, the alternate intent is tried,
                // and if that also throws, nothing happens and the user sees no error.
                try {
                    activity.startActivityForResult(FileChooser.createPickIntent(), 1);
                } catch (Throwable t1) {
                    try {
                        activity.startActivityForResult(FileChooser.createAlternatePickIntent(), 1);
                    } catch (Throwable t2) {
                    }
                }
            } else {
                Uri uri = PickerItems.getImageUri(itemId);
                String file = FileChooser.getPath(input.getContext(), uri);
                // The insertion is wrapped in one PIC transaction so that a single undo removes
                // the whole image insertion.
                input.getNote().getUndoManager().beginTransaction(UndoManager.OperationType.PIC);
                ImageFiles.prepareImage(input.getNote(), file, input.getContext());
                input.getNote().getUndoManager().endTransaction();
                Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_insert_picture", "note_edit_insert_picture", "galley");
            }
        }
    };

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * A static class that keeps its controller only through the explicit owner field.
     */
    private static class LifecycleWatcher extends ActivityLifecycleAdapter {
        ToolPanelController owner;

        LifecycleWatcher(ToolPanelController owner) {
            this.owner = owner;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the destruction of the activity that hosts the panel counts. Unregistering then
            // stops the application from holding this watcher, and through it the controller.
            if (activity == owner.panelView.getContext()) {
                AppContext.getApplication().unregisterActivityLifecycleCallbacks(owner.lifecycleWatcher);
                if (owner != null) {
                    owner.picturePanel.stopLoading();
                }
            }
        }
    }
}
