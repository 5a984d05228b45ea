/*
 * Shows media rows from a cursor as gallery tiles and keeps a list of the file paths the user has
 * selected. getView binds each row itself: it reads the row's Media.DATA path, records that path's
 * parent folder in mFolder, and attaches a tap listener that adds or removes the path and shows or
 * hides the tile's selector overlay. The selection list is shared by the tap listeners, the
 * overlay check and callers of getSelectedFile.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import com.velberia.calendar.R;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MediaStoreAdapter extends SimpleCursorAdapter {
    private static final String TAG = "MediaStoreAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Paths are kept in tap order; the tap handler checks contains first, so each path appears at
     * most once.
     */
    private ArrayList<String> mSelectedFiles = new ArrayList<String>();
    /**
     * Parent directories of every row bound so far; the set drops repeats when rows are rebound
     * while scrolling.
     */
    private Set<String> mFolder = new HashSet<String>();
    private static final int THUMBNAIL_WIDTH = 100;
    private static final int THUMBNAIL_HEIGHT = 100;
    public MediaStoreAdapter(Context context, int layout, Cursor c, String[] from,
              int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addPath(String path) {
        mSelectedFiles.add(path);
    }

    public void removePath(String path) {
        // Removes only the first equal entry and does nothing if the path is absent.
        mSelectedFiles.remove(path);
    }

    public boolean contains(String path) {
        return mSelectedFiles.contains(path);
    }

    public ArrayList<String> getSelectedFile() {
        // Returns the adapter's own list rather than a copy, so later taps change what the caller
        // holds.
        return mSelectedFiles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rl;
        ViewHolder vh;
        // Inflates and caches the two ImageViews only for a new tile; a recycled tile reuses the
        // holder stored in its tag.
        if (convertView == null) {
            rl = (RelativeLayout) mInflater.inflate(R.layout.file_manager_gallery_item_view, parent, false);
            vh = new ViewHolder();
            vh.mImage = (ImageView) rl.findViewById(R.id.data);
            vh.mSelector = (ImageView) rl.findViewById(R.id.selected);
            rl.setTag(vh);
        } else {
            rl = (RelativeLayout) convertView;
            vh = (ViewHolder) rl.getTag();
        }

        Cursor c = getCursor();
        // Positions the cursor manually because this override does not call the parent's binding.
        c.moveToPosition(position);
        int idxData = c.getColumnIndexOrThrow(Media.DATA);
        final String path = c.getString(idxData);
        if (path != null){
            // For "/sdcard/DCIM/a.jpg" this records "/sdcard/DCIM"; a path without a separator
            // adds no folder.
            int separatorIndex = path.lastIndexOf(File.separator);
            if (separatorIndex != -1) {
                mFolder.add(path.substring(0, separatorIndex));
                LogUtils.d(TAG, "mFolder.size: " + mFolder.size());
            }
        }
        // The listener is replaced on every bind, so a recycled tile toggles the path of the row
        // it now shows, not an earlier one.
        final ViewHolder holder = vh;
        holder.mImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, path);
                if (!contains(path)) {
                    addPath(path);
                    holder.mSelector.setVisibility(View.VISIBLE);
                } else {
                    removePath(path);
                    holder.mSelector.setVisibility(View.GONE);
                }
            }
        });

        // Resets the overlay from the selection list because a recycled tile may still show the
        // previous row's state.
        if (contains(path)) {
            vh.mSelector.setVisibility(View.VISIBLE);
        } else {
            vh.mSelector.setVisibility(View.GONE);
        }

        return rl;
    }

    static class ViewHolder {
        ImageView mImage;
        ImageView mSelector;
    }

}
