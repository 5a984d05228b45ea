/*
 * Binds FileEntry items to list rows, filling each row with a format icon or thumbnail, the file
 * name, a modification date, a size or folder item count, and a selection indicator. Selection
 * state lives outside the adapter: addPath, removePath and contains forward to the IFileSelector
 * given at construction. getView asks contains for every row, so a toggle shows once the list is
 * redrawn.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.filemanager.thumbnail.ThumbnailUtility;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileAdatper extends ArrayAdapter<FileEntry> {

    private static final String TAG = "FileAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private IFileSelector mFileSelector;

    private int mFormatIconWidth;
    private int mFormatIconHeight;

    /**
     * Formats the row's modification time as year, month and day only, in the default time zone,
     * so the time of day is dropped.
     */
    SimpleDateFormat mDateFormatter;

    /**
     * Caches a row's child views; a recycled row carries its holder as its tag, so it is refilled
     * without repeated findViewById lookups.
     */
    static class ViewHolder {
        public ImageView mFormatIcon;
        public TextView mName;
        public TextView mDate;
        public TextView mSize;
        public ImageView mSelector;
    }

    public FileAdatper(Context context, int textViewResourceId, IFileSelector fileSelector) {
        super(context, textViewResourceId);
        LogUtils.d(TAG, "FileManagerAdapter");
        mContext = context;
        mDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Icon width and height are computed once from the thumbnail dimension resources and
        // reused for every thumbnail request in getView.
        mFormatIconWidth = Utility.dip2Px(mContext, mContext.getResources().getDimension(R.dimen.thumbnail_width));
        mFormatIconHeight = Utility.dip2Px(mContext, mContext.getResources().getDimension(R.dimen.thumbnail_height));
        mFileSelector = fileSelector;
    }

    public void addPath(String path) {
        if (mFileSelector != null) {
            mFileSelector.onAdd(path);
        } else {
            LogUtils.w(TAG, "path: " + path);
        }
    }

    public void removePath(String path) {
        if (mFileSelector != null) {
            mFileSelector.onDelete(path);
        } else {
            LogUtils.w(TAG, "remove path: " + path);
        }
    }

    /**
     * Reports false when no selector was supplied, so every row then draws as unselected.
     */
    public boolean contains(String path) {
        boolean isSelected = false;
        if (mFileSelector != null) {
            isSelected = mFileSelector.contains(path);
        } else {
            LogUtils.w(TAG, "path is selected: " + path);
        }
        return isSelected;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rl;
        ViewHolder vh;
        // A non-null convertView is assumed to come from this method and to carry a ViewHolder
        // tag; a row from any other layout would fail the cast.
        if (convertView == null) {
            rl = (RelativeLayout) mInflater.inflate(R.layout.file_manager_layout, parent, false);
            vh = new ViewHolder();
            vh.mFormatIcon = (ImageView) rl.findViewById(R.id.fm_format_image);
            vh.mName = (TextView) rl.findViewById(R.id.fm_name);
            vh.mDate = (TextView) rl.findViewById(R.id.fm_last_modified);
            vh.mSize = (TextView) rl.findViewById(R.id.fm_size);
            vh.mSelector = (ImageView) rl.findViewById(R.id.fm_selector);
            rl.setTag(vh);
        } else {
            rl = (RelativeLayout) convertView;
            vh = (ViewHolder) rl.getTag();
        }

        FileEntry fi = getItem(position);
        int fmtIcon;
        // Directories always use the folder drawable, and files get an icon chosen from their
        // path; that resource is handed to loadThumbnail with the icon size.
        if (fi.mIsDirectory) {
            fmtIcon = R.drawable.file_icon_folder;
        } else {
            fmtIcon = FileManagerUtils.getAttachmentFormatIcon(fi.mPath);
        }
        ThumbnailUtility.loadThumbnail(fi.mPath, vh.mFormatIcon, mFormatIconWidth, mFormatIconHeight, fmtIcon, mContext);

        String path = fi.mPath;
        // The name is the text after the last separator, so "/sdcard/notes.txt" yields
        // "notes.txt". With no separator, lastIndexOf gives -1, the substring starts at 0 and the
        // whole path is shown.
        vh.mName.setText(path.substring(path.lastIndexOf(File.separator) + 1));
        // mDate is read as milliseconds since the epoch, the unit File.lastModified returns.
        Date nowTime = new Date(fi.mDate);
        vh.mDate.setText(mDateFormatter.format(nowTime));

        if (fi.mIsDirectory) {
            // the folder may not exist, so check before counting its items
            File folder = new File(fi.mPath);
            if (folder.exists()) {
                // File.list returns null when the folder cannot be listed, and that case is shown
                // as zero items.
                if (folder.list() != null) {
                    int count = folder.list().length;
                    vh.mSize.setText(getContext().getResources().getQuantityString(R.plurals.fm_folder_items_count,
                            count, count));
                } else {
                    vh.mSize.setText(getContext().getResources().getQuantityString(R.plurals.fm_folder_items_count,
                            0, 0));
                }
            }
        } else {
            vh.mSize.setText(FileManagerUtils.convertToHumanReadableSize(mContext, fi.mSize));
        }

        // The selector is set in every branch because rows are recycled. Selected entries show the
        // check icon, unselected directories show a detail indicator, and unselected files use
        // INVISIBLE so the row keeps its width.
        if (contains(fi.mPath)) {
            vh.mSelector.setVisibility(View.VISIBLE);
            vh.mSelector.setImageResource(R.drawable.fm_header_icon_selected);
        } else {
            if (fi.mIsDirectory) {
                vh.mSelector.setImageResource(R.drawable.fm_detail_indicator);
                vh.mSelector.setVisibility(View.VISIBLE);
            } else {
                vh.mSelector.setVisibility(View.INVISIBLE);
            }
        }
        return rl;
    }

}
