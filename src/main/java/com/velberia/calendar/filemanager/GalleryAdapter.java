/*
 * Binds image FileEntry items to grid cells, each with a thumbnail and a selection overlay. Every
 * selection change goes to the IFileSelector given at construction, which holds the chosen paths.
 * Tapping a cell's image toggles its path through addPath or removePath. In single mode, addPath
 * first clears the selector and hides the overlay of the last selected cell, which is tracked in
 * mMarkView and mSelectedView. Each bind redraws the overlay from contains(), so recycled cells
 * show the state of the item they now hold.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velberia.calendar.R;
import com.velberia.filemanager.thumbnail.ThumbnailUtility;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter<FileEntry> {
    private static final String TAG = "GalleryAdapter";

    private Context mContext;
    private LayoutInflater mInflater;

    private ArrayList<String> mSelectedFiles = new ArrayList<String>();

    private IFileSelector mFileSelector;

    /**
     * Mask and check-mark views of the most recently selected cell, remembered so single mode can
     * hide them when another image is picked.
     */
    private View mMarkView;
    private View mSelectedView;

    public GalleryAdapter(Context context, int resource, IFileSelector fileSelector) {
        super(context, resource);

        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFileSelector = fileSelector;
    }

    public void addPath(String path) {
        if (mFileSelector != null) {
            // In single mode the selector is cleared first, so after onAdd it holds only this
            // path.
            if (mFileSelector.isSingleMode()) {
                mFileSelector.onClear();
                if (mSelectedView != null) {
                    mSelectedView.setVisibility(View.GONE);
                }
                if (mMarkView != null) {
                    mMarkView.setVisibility(View.GONE);
                }
            }

            mFileSelector.onAdd(path);
        } else {
            LogUtils.w(TAG, "Invalid file selector!");
        }
    }

    public void removePath(String path) {
        if (mFileSelector != null) {
            mFileSelector.onDelete(path);
        }
    }

    /**
     * Without a selector every path reads as unselected.
     */
    public boolean contains(String path) {
        if (mFileSelector != null) {
            return mFileSelector.contains(path);
        }

        return false;
    }

    @Override
    public void clear() {
        super.clear();
    }

    public ArrayList<String> getSelectedFile() {
        return mSelectedFiles;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rl;
        ViewHolder vh;
        // New cells store a ViewHolder as their tag, so recycled cells skip the findViewById
        // lookups.
        if (convertView == null) {
            rl = (RelativeLayout) mInflater.inflate(R.layout.file_manager_gallery_item_view, parent, false);
            vh = new ViewHolder();
            vh.mImage = (ImageView) rl.findViewById(R.id.data);
            vh.mImageMask = (ImageView) rl.findViewById(R.id.data_mask);
            vh.mSelected = (ImageView) rl.findViewById(R.id.selected);
            vh.mUnselected = (ImageView) rl.findViewById(R.id.unselected);
            rl.setTag(vh);
        } else {
            rl = (RelativeLayout) convertView;
            vh = (ViewHolder) rl.getTag();
        }

        final FileEntry item = getItem(position);

        // Requests a 200 by 200 thumbnail on a pool thread; the loading drawable shows until the
        // thumbnail arrives.
        ThumbnailUtility.loadThumbnailOnThreadPool(item.mPath, vh.mImage, 200, 200, R.drawable.file_manager_gallery_loading,  mContext);

        final ViewHolder holder = vh;
        // The listener is replaced on every bind, so a recycled cell acts on its current item and
        // not on the one it showed before.
        vh.mImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!contains(item.mPath)) {
                    addPath(item.mPath);
                    holder.mSelected.setVisibility(View.VISIBLE);
                    holder.mImageMask.setVisibility(View.VISIBLE);

                    // Records this cell's overlays so that a later single-mode pick can hide them.
                    mMarkView = holder.mImageMask;
                    mSelectedView = holder.mSelected;
                } else {
                    removePath(item.mPath);
                    holder.mSelected.setVisibility(View.GONE);
                    holder.mImageMask.setVisibility(View.GONE);
                }
            }
        });

        // The overlay is reset from the selector on each bind, because a recycled cell may still
        // show the previous item's state.
        if (contains(item.mPath)) {
            vh.mSelected.setVisibility(View.VISIBLE);
            vh.mImageMask.setVisibility(View.VISIBLE);
        } else {
            vh.mSelected.setVisibility(View.GONE);
            vh.mImageMask.setVisibility(View.GONE);
        }

        return rl;
    }

    static class ViewHolder {
        ImageView mImage;
        ImageView mImageMask;
        ImageView mSelected;
        ImageView mUnselected;
    }
}
