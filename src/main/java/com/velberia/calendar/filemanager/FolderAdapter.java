/*
 * Supplies grid cells for FileEntry items in a folder, each with a thumbnail loaded from the
 * entry's path and the last segment of the path as its name. Tapping the thumbnail opens
 * FileManager at that entry's path. Apart from the items, it keeps a list of selected path strings
 * that callers add to, remove from and query; getView does not read it.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.filemanager.thumbnail.ThumbnailUtility;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends ArrayAdapter<FileEntry> {
    private static final String TAG = "FolderAdapter";

    /**
     * Caches a cell's icon and name views, so a recycled cell skips the findViewById lookups.
     */
    static class ViewHolder {
        public ImageView mFormatIcon;
        public TextView mName;
    }

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * Plain list of selected paths: addPath allows duplicates, and removePath removes only the
     * first match.
     */
    private ArrayList<String> mSelectedFiles;

    /**
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView
     *            to use when instantiating views.
     */
    public FolderAdapter(Context context, int resource) {
        super(context, resource);
        LogUtils.d(TAG, "FolderAdapter", new Object[0]);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedFiles = new ArrayList<String>();
    }

    public void addPath(String pos) {
        mSelectedFiles.add(pos);
    }

    public void removePath(String pos) {
        mSelectedFiles.remove(pos);
    }

    public boolean contains(String pos) {
        return mSelectedFiles.contains(pos);
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made by the caller change the
     * selection.
     */
    public ArrayList<String> getSelectedFiles() {
        return mSelectedFiles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        RelativeLayout itemView;
        // A new cell is inflated only when there is no recycled view; otherwise the holder comes
        // from the view's tag.
        if (convertView == null) {
            itemView = (RelativeLayout) mInflater.inflate(
                    R.layout.file_manager_folder_item_view, parent, false);

            holder = new ViewHolder();
            holder.mFormatIcon = (ImageView) itemView.findViewById(R.id.data);
            holder.mName = (TextView) itemView.findViewById(R.id.name);

            itemView.setTag(holder);
        } else {
            itemView = (RelativeLayout) convertView;
            holder = (ViewHolder) itemView.getTag();
        }

        final FileEntry fileEntry = getItem(position);
        // The listener is set again on every bind, so a recycled cell opens its current entry and
        // not the one it showed before.
        holder.mFormatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FileManager.class);
                // Starts FileManager with loaderId 2 and the entry's path as "cwd".
                intent.putExtra("loaderId", 2);
                intent.putExtra("cwd", fileEntry.mPath);
                mContext.startActivity(intent);
            }
        });
        
        // Requests a 200 by 200 thumbnail and shows the loading drawable while it loads or if it
        // fails.
        ThumbnailUtility.loadThumbnailWithFallback(fileEntry.mPath, holder.mFormatIcon, 200, 200, 
                R.drawable.file_manager_gallery_loading, mContext);

        String pathname = fileEntry.mPath;
        // Shows the text after the last separator; a path with no separator has lastIndexOf -1, so
        // the whole path is shown.
        holder.mName.setText(pathname.substring(pathname.lastIndexOf(File.separator) + 1));

        return itemView;
    }
}
