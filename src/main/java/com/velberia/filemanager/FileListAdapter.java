/*
 * Shows a list of FileItem entries as rows with a thumbnail, name, relative modification time,
 * size or child count, and a selection marker. The full set of entries is held in items through
 * setItems. The rows shown come from the adapter's own list, which the filter replaces with the
 * matching part of items when it publishes. Selection state is not kept here; it is read from and
 * sent to the FileSelector given at construction. Thumbnails load through the shared image loader,
 * using one static set of display options.
 */
package com.velberia.filemanager;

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

import com.velberia.log.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileItem> {

	/**
	 * The unfiltered set that the filter reads. It is separate from the ArrayAdapter list that
	 * getItem and getView use.
	 */
	private List<FileItem> items;
	/**
	 * Created on the first getFilter call and reused after that.
	 */
	private FilterTask filter;
	/**
	 * Holds the selection state and may be null, in which case the selection methods only log.
	 */
	private FileSelector listener;

	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	private int thumbnailWidth;
	private int thumbnailHeight;

	/**
	 * Keeps a row's child views in the row's tag, so a recycled row can skip findViewById.
	 */
	static class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView lastModified;
		public TextView size;
		public ImageView selector;
	}
	
	public static DisplayImageOptions displayOptions;
	/**
	 * Builds the options once and stores them in the static field, so every adapter instance
	 * shares them. A placeholder icon shows while loading, for an empty URI and on failure. Images
	 * are cached in memory and on disk, and each load starts after a 1000 ms delay.
	 */
	public static DisplayImageOptions getDisplayOptions() {
		if (displayOptions != null)
			return displayOptions;
			
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(ResourceIds.drawable.feedback_header_icon_unknown)
				.showImageForEmptyUri(ResourceIds.drawable.feedback_header_icon_unknown)
				.showImageOnFail(ResourceIds.drawable.feedback_header_icon_unknown)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.delayBeforeLoading(1000)
				.considerExifParams(true)
				.decodingOptions(createDecodeOptions())
				.build();
		return displayOptions;
	}

	/**
	 * Decodes at full resolution (sample size 1) in RGB_565, which uses two bytes per pixel
	 * instead of the four of ARGB_8888.
	 */
	public static BitmapFactory.Options createDecodeOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}

	/**
	 * Starts with an empty items list. textViewResourceId goes only to the superclass, because
	 * getView inflates its own row layout.
	 */
	public FileListAdapter(Context context, int textViewResourceId, FileSelector listener) {
		super(context, textViewResourceId);
		LogUtils.debug("WpsAdatper", "WpsAdatper");
		this.items = new ArrayList<FileItem>();
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.thumbnailWidth = this.context.getResources().getDimensionPixelSize(ResourceIds.dimen.thumbnail_width);
		this.thumbnailHeight = this.context.getResources().getDimensionPixelSize(ResourceIds.dimen.thumbnail_height);
		this.listener = listener;

		this.imageLoader = ImageLoader.getInstance();
		ImageLoaderConfig.initImageLoader(context);
	}

	@Override
	public void clear() {
		super.clear();
	}

	/**
	 * Copies the given entries into items and drops the old ones, so later changes to the caller's
	 * list do not reach items. The shown rows change only when a filter next publishes.
	 */
	public void setItems(List<FileItem> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	public List<FileItem> getItems() {
		return items;
	}

	public void addPath(String path) {
		if (listener != null)
			listener.addSelection(path);
		else
			LogUtils.warn("WpsAdatper", "path: " + path);
	}
	
	public void removePath(String path) {
		if (listener != null)
			listener.removeSelection(path);
		else
			LogUtils.warn("WpsAdatper", "remove path: " + path);
	}

	/**
	 * Returns false when no selector is set.
	 */
	public boolean isPathSelected(String path) {
		boolean isSelected = false;
		if (listener != null)
			isSelected = listener.isSelected(path);
		else
			LogUtils.warn("WpsAdatper", "path is selected: " + path);
		
		return isSelected;
	}

	/**
	 * Counts the unfiltered items. This can differ from getCount, which is the number of rows
	 * currently shown.
	 */
	public int getItemCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		RelativeLayout viewLayout;
		
		// A new row is inflated only when there is no recycled one; otherwise the holder stored in
		// the row's tag is reused. Because of this, each field below has to be set again for every
		// position.
		if(convertView == null) {
			final RelativeLayout layout = (RelativeLayout) inflater.inflate(ResourceIds.layout.file_manager_layout, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) layout.findViewById(ResourceIds.id.fm_format_image);
			holder.name = (TextView) layout.findViewById(ResourceIds.id.fm_name);
			holder.lastModified = (TextView) layout.findViewById(ResourceIds.id.fm_last_modified);
			holder.size = (TextView) layout.findViewById(ResourceIds.id.fm_size);
			holder.selector = (ImageView) layout.findViewById(ResourceIds.id.fm_selector);
			layout.setTag(holder);
			viewLayout = layout;
		} else {
			viewLayout = (RelativeLayout) convertView;
			holder = (ViewHolder) viewLayout.getTag();
		}

		final FileItem item = getItem(position);

		//content icon
		int iconRes = ResourceIds.drawable.file_icon_default;
		if (!item.isDirectory) {
			FileInfoUtils.getFileIconIndex(item.path);
		}
		// The file path itself is handed to the loader as the image URI, together with the shared
		// options.
		imageLoader.displayImage(item.path, holder.icon, getDisplayOptions());

		//file name
		String fileName = item.path;
		// If there is no separator, lastIndexOf gives -1 and the whole path is kept. For
		// /sdcard/a.doc the name becomes a.doc.
		int posStart = fileName.lastIndexOf(File.separator);
		fileName = fileName.substring(posStart + 1);
		holder.name.setText(fileName);
		
		//last modified
		holder.lastModified.setText(DateUtils.getRelativeTimeSpanString(context, item.lastModified));

		//content size
		if (item.isDirectory) {
			File itemFile = new File(item.path);
			// list() returns null for an unreadable directory, which is skipped here; an existing
			// directory with no children shows 0.
			if (itemFile != null && itemFile.exists()) {
				String[] posterCount = itemFile.list();
				if (posterCount != null)
					holder.size.setText(String.valueOf(posterCount.length));
			}
		} else {
			holder.size.setText(FileInfoUtils.formatFileSize(context, item.size));
		}

		// The marker is set on both branches, so a recycled row never keeps the previous item's
		// marker.
		if (isPathSelected(item.path)) {
			holder.selector.setImageResource(ResourceIds.drawable.fm_header_icon_selected);
		} else {
			holder.selector.setImageResource(ResourceIds.drawable.fm_header_icon_unselected);
		}
		
		return viewLayout;
	}

	/**
	 * Matches items against a comma-separated list of path suffixes and can drop hidden files,
	 * depending on the showFileOption setting.
	 */
	private class FilterTask extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence pattern) {
			final FileManagerSettings settings = FileManagerSettings.getInstance();
			final int flag = settings.getInt("showFileOption");
            // A null pattern matches every item; buildFilterPattern returns null for WPS_TYPE_ALL. The
            // pattern's trailing comma yields no empty element because split drops trailing
            // empties.
            final String[] pats = pattern == null ? new String[] { "" } : pattern.toString().split(",");
			final FilterResults results = new FilterResults();
			final int count = items.size();
			final ArrayList<FileItem> filtered = new ArrayList<FileItem>(count);
			for (int i = 0; i < count; i++) {
				final FileItem item = items.get(i);
				// hidden files are skipped while the lowest option bit is set
				if ((flag & 1) != 0) {
					try {
						if (com.velberia.filemanager.storage.FileUtils2.isHiddenFile(item.path)) {
							continue;
						}
					} catch (IllegalArgumentException e) {
                        // A null or empty path makes isHiddenFile throw, and such an item is left
                        // out.
                        continue;
                    }
				}
				// Example: with the pattern .doc,.docx, the path a.docx ends only with .docx, so
				// it is added once.
				for (int idx = 0; idx < pats.length; idx++) {
					if (item.path.endsWith(pats[idx]))
						filtered.add(item);
				}
			}
			results.values = filtered;
			results.count = filtered.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence pattern, FilterResults results) {
			// Replaces the adapter's shown list with the matches while leaving items unchanged,
			// then refreshes the rows.
			clear();
			addAll((ArrayList<FileItem>)results.values);
			notifyDataSetChanged();
		}
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new FilterTask();
		return filter;
	}

	/**
	 * Filter runs the matching off the UI thread. The listener, which may be null, is told once
	 * the new rows have been published.
	 */
	public void filterByType(WpsFileSystem.FileType type, Filter.FilterListener listener) {
		getFilter().filter(buildFilterPattern(type), listener);
	}

	/**
	 * Joins the type's extensions, each followed by a comma; for example, WPS_TYPE_DOC gives
	 * .doc,.docx,. WPS_TYPE_ALL falls to the default branch and gives null, which the filter
	 * treats as matching every item.
	 */
	private CharSequence buildFilterPattern(WpsFileSystem.FileType type) {
		String pattern = null;
		final String[] exsions;

		switch (type) {
		case WPS_TYPE_DOC:
			exsions = WpsFileSystem.docExtensions;
			break;
		case WPS_TYPE_XLS:
			exsions = WpsFileSystem.xlsExtensions;
			break;
		case WPS_TYPE_PPT:
			exsions = WpsFileSystem.pptExtensions;
			break;
		case WPS_TYPE_PDF:
			exsions = WpsFileSystem.pdfExtensions;
			break;
		case WPS_TYPE_TXT:
			exsions = WpsFileSystem.txtExtensions;
			break;
		case WPS_TYPE_OTHER:
			exsions = WpsFileSystem.otherExtensions;
			break;
		default:
			exsions = null;
			break;
		}
		if (exsions != null) {
			pattern = "";
			for (int i = 0; i < exsions.length; i++)
				pattern += exsions[i] + ",";
		}
		return pattern;
	}
}
