/*
 * Shows a list of FileEntry items as rows, each with an icon, a name, a relative modification
 * time, a size or child count, and a selection mark. Callers pass in the full list with
 * setOriginItem. doFiltering turns a WpsSystem.FolderType into a comma-joined suffix string and
 * runs the filter, which builds a subset from that full list and replaces the items the adapter
 * shows. This class keeps no selection state: addPath, removePath and contains pass the call to
 * the IFileSelector given to the constructor, and getView asks it once per row. Icons load through
 * the shared ImageLoader using one static display options object that is built the first time it
 * is needed.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.filemanager.engine.FileUtils;
import com.velberia.mail.utils.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WpsAdatper extends ArrayAdapter<FileEntry> {
    private static final String TAG = "WpsAdatper";
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * The full list that the filter always reads. The rows shown come from the ArrayAdapter's own
     * list, so filtering down to a subset never loses entries from this one.
     */
    private List<FileEntry> mOriginItems = new ArrayList<FileEntry>();
    private int mFormatIconWidth;
    private int mFormatIconHeight;
    private ImageLoader mImageLoader;
    private WpsSuffixFilter mFilter;
	/**
	 * Public static cache filled on the first call to getPictureDisplayOption and shared by every
	 * instance.
	 */
	public static DisplayImageOptions displayImageOptions;

    /**
     * May be null. In that case the selection methods only log, and contains returns false.
     */
    private IFileSelector mFileSelector;

    public WpsAdatper(Context context, int resource, IFileSelector fileSelector) {
        super(context, resource);
        LogUtils.d(TAG, "WpsAdatper");
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFormatIconWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_width);
        mFormatIconHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_height);
        mFileSelector = fileSelector;
        mImageLoader = ImageLoader.getInstance();
        FileManageImageLoader.ensureImageLoader(context);
    }

    public void setOriginItem(List<FileEntry> items) {
        // Copies into this adapter's own list, so later changes to the caller's list do not reach
        // the filter. Clearing first makes each call replace the list rather than add to it.
        mOriginItems.clear();
        mOriginItems.addAll(items);
    }

    public List<FileEntry> getOriginItems() {
        // Returns the live list, not a copy, so a caller that changes it changes what the next
        // filter run sees.
        return mOriginItems;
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

    public boolean contains(String path) {
        boolean contained = false;
        if (mFileSelector != null) {
            contained = mFileSelector.contains(path);
        } else {
            LogUtils.w(TAG, "path is selected: " + path);
        }
        return contained;
    }

    public int getOriginCount(){
    	return mOriginItems.size();
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rl;
        ViewHolder vh;
        // Inflates and caches child views only for new rows. A recycled row reuses the ViewHolder
        // stored in its tag.
        if (convertView == null) {
            rl = (RelativeLayout) mInflater.inflate(R.layout.file_manager_layout,
                    parent, false);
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
        String iconUri = fi.mPath;
        if (!fi.mIsDirectory) {
            iconUri = "drawable://" + FileManagerUtils.getAttachmentFormatIcon(fi.mPath);
        }
        mImageLoader.displayImage(iconUri, vh.mFormatIcon, getPictureDisplayOption());
        String path = fi.mPath;
        // For example, "/sdcard/a/b.doc" shows "b.doc". A path with no separator gives lastIndexOf
        // -1, plus 1 is 0, so the whole path is shown.
        vh.mName.setText(path.substring(path.lastIndexOf(File.separator)+1));

        vh.mDate.setText(DateUtils.getRelativeTimeSpanString(mContext, fi.mDate));
        // For a directory, the size column shows how many children the folder has on local disk.
        // If the folder is missing or list returns null, the text is not set.
        if (fi.mIsDirectory) {
            File folder = new File(fi.mPath);
            if (folder != null && folder.exists()) {
                String[] children = folder.list();
                if (children != null) {
                    vh.mSize.setText(String.valueOf(children.length));
                }
            }
        } else {
            vh.mSize.setText(FileManagerUtils.convertToHumanReadableSize(mContext, fi.mSize));
        }
        if (contains(fi.mPath)) {
            vh.mSelector.setImageResource(R.drawable.fm_header_icon_selected);
        } else {
            vh.mSelector.setImageResource(R.drawable.fm_header_icon_unselected);
        }
        return rl;

    }

    private class WpsSuffixFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // A bit mask of display options read from the settings.
            int options = FileManagerSettings.getInstance().read("showFileOption");
            // For example, ".doc,.docx," splits into [".doc", ".docx"], because split drops
            // trailing empty strings.
            String[] suffix = prefix.toString().split(",");
            FilterResults results = new FilterResults();
            final int count = mOriginItems.size();
            final ArrayList<FileEntry> nlist = new ArrayList<FileEntry>(count);
            for (int i = 0; i < count; i++) {
                final FileEntry entry = mOriginItems.get(i);
                // bit 1: skip hidden files
                if ((options & 1) != 0) {
                    try {
                        if (FileUtils.isHidden(entry.mPath)) {
                            continue;
                        }
                    } catch (IllegalArgumentException e) {
                    	continue;
                    }
                }
                // There is no break after a match, so an entry whose path ends with two of the
                // suffixes is added twice.
                for (int j = 0; j < suffix.length; j++) {
                    if (entry.mPath.endsWith(suffix[j])) {
                        nlist.add(entry);
                    }
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the rows shown with the filtered subset, then tells the list view to
            // redraw.
            clear();
            addAll((ArrayList<FileEntry>) results.values);
            notifyDataSetChanged();
        }

    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new WpsSuffixFilter();
        }
        return mFilter;
    }

    public void doFiltering(WpsSystem.FolderType type, Filter.FilterListener listener) {
        // The listener is called once the asynchronous filter pass has finished.
        getFilter().filter(wpsType2suffixs(type), listener);
    }

	private CharSequence wpsType2suffixs(WpsSystem.FolderType type) {
		String[] suffixs = null;
        switch (type) {
        case WPS_TYPE_DOC:
            suffixs = WpsSystem.wpsFilterDoc;
            break;
        case WPS_TYPE_PPT:
            suffixs = WpsSystem.wpsFilterPpt;
            break;
        case WPS_TYPE_XLS:
            suffixs = WpsSystem.wpsFilterXls;
            break;
        case WPS_TYPE_PDF:
            suffixs = WpsSystem.wpsFilterPdf;
            break;
        case WPS_TYPE_TXT:
            suffixs = WpsSystem.wpsFilterTxt;
            break;
        case WPS_TYPE_OTHER:
            suffixs = WpsSystem.wpsFilterOther;
            break;
        default:
            break;
        }

        String suffix = null;
        // A type with no suffix array gives a null constraint. Otherwise every suffix is followed
        // by a comma, for example {".doc", ".docx"} becomes ".doc,.docx,".
        if (suffixs == null) {
            suffix = null;
        } else {
        	suffix = "";
        	for (int i = 0; i < suffixs.length; i++) {
        		suffix += suffixs[i] + ",";
        	}
        }
		return suffix;
	}

    /**
     * Holds the row's child views, so getView does not call findViewById again for a recycled row.
     */
    static class ViewHolder {
        public ImageView mFormatIcon;
        public TextView mName;
        public TextView mDate;
        public TextView mSize;
        public ImageView mSelector;
    }

    public static DisplayImageOptions getPictureDisplayOption() {
    	if (displayImageOptions != null) {
    		return displayImageOptions;
    	}
		// Uses one placeholder drawable for loading, empty-URI and failed cases. Images are cached
		// in memory and on disk, decoded as RGB_565, and loaded after a 1000 ms delay.
		displayImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.feedback_header_icon_unknown)
		.showImageForEmptyUri(R.drawable.feedback_header_icon_unknown)
		.showImageOnFail(R.drawable.feedback_header_icon_unknown)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.delayBeforeLoading(1000)
		.resetViewBeforeLoading(true)
		.decodingOptions(getCircleBitmMapDecodeOption())
		.build();
		return displayImageOptions;
	}

	public static BitmapFactory.Options getCircleBitmMapDecodeOption(){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution. RGB_565 drops alpha and uses 2 bytes per
		// pixel.
		opt.inSampleSize = 1;
		opt.inPreferredConfig= Bitmap.Config.RGB_565;
		return opt;
	}
}
