/*
 * Renders each FileItem as a list row with a thumbnail or type icon, the file name, the
 * last-modified day, a size or folder entry count, and a selector icon. Row views are recycled
 * through a ViewHolder kept in the row's tag. Selection state lives in the FileSelector passed in.
 * When none was given, select and deselect calls are only logged and every row is drawn
 * unselected.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.filemanager.thumbnail.ThumbnailUtility;
import com.velberia.log.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileAdapter extends ArrayAdapter<FileItem> {

  private static final String TAG = "FileAdapter";

  private LayoutInflater inflater;
  private Context context;
  /**
   * Formats lastModified to the day, with no time-of-day part.
   */
  SimpleDateFormat dateFormat;
  // store the current selected path.
  private FileSelector selection;

  /**
   * Pixel sizes are read once from dimension resources and passed to every thumbnail load, so all
   * rows request the same size.
   */
  private int thumbWidth;
  private int thumbHeight;

  /**
   * Rows are inflated in getView from file_manager_layout, so the layout id given here only
   * reaches the superclass.
   */
  public FileAdapter(Context context, int textViewResourceId, FileSelector selector) {
    super(context, textViewResourceId);

    LogUtils.debug(TAG, "FileManagerAdapter");
    this.context = context;

    this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    this.thumbWidth = this.context.getResources().getDimensionPixelSize(ResourceIds.dimen.thumbnail_width);
    this.thumbHeight = this.context.getResources().getDimensionPixelSize(ResourceIds.dimen.thumbnail_height);

    selection = selector;
  }

  /**
   * Delegates to the selector but does not redraw the list, so callers must notify the list after
   * a change.
   */
  public void selectPath(String path) {
    if (selection != null) {
      selection.addSelection(path);
    } else {
      LogUtils.warn(TAG, "path: " + path);
    }
  }

  public void deselectPath(String path) {
    if (selection != null) {
      selection.removeSelection(path);
    } else {
      LogUtils.warn(TAG, "remove path: " + path);
    }
  }

  /**
   * Returns false when no selector exists, which makes getView draw every row as unselected.
   */
  public boolean isPathSelected(String path) {
    boolean ret = false;
    if (selection != null) {
      ret = selection.isSelected(path);
    } else {
      LogUtils.warn(TAG, "path is selected: " + path);
    }

    return ret;
  }

  // call the superclass to clear the data set.
  @Override
  public void clear() {
    super.clear();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;
    RelativeLayout rowView;
    // Child views are looked up only when a new row is inflated. A recycled convertView brings its
    // holder in the tag, so it must be a row this adapter created.
    if (convertView == null) {
      rowView = (RelativeLayout) inflater.inflate(ResourceIds.layout.file_manager_layout, parent, false);
      holder = new ViewHolder();

      holder.thumbnail = (ImageView) rowView.findViewById(ResourceIds.id.fm_format_image);
      holder.nameView = (TextView) rowView.findViewById(ResourceIds.id.fm_name);
      holder.dateView = (TextView) rowView.findViewById(ResourceIds.id.fm_last_modified);
      holder.sizeView = (TextView) rowView.findViewById(ResourceIds.id.fm_size);
      holder.selectorView = (ImageView) rowView.findViewById(ResourceIds.id.fm_selector);
      rowView.setTag(holder);
    } else {
      rowView = (RelativeLayout) convertView;
      holder = (ViewHolder) rowView.getTag();
    }

    FileItem item = getItem(position);

    // load the thumbnail, with the folder or file type icon as fallback.
    int id = item.isDirectory ? ResourceIds.drawable.file_icon_folder : FileUtils2.getFileIconIndex(item.path);
    // Folders always get the folder icon id, and files get an icon chosen from their path.
    ThumbnailUtility.loadThumbnail(item.path, holder.thumbnail, thumbWidth, thumbHeight, id, context);

    String path = item.path;
    // The name is the text after the last separator, so "/sdcard/a.doc" gives "a.doc". A path with
    // no separator gives -1 + 1 = 0, which keeps the whole path.
    String filename = path.substring(path.lastIndexOf(File.separator) + 1);
    holder.nameView.setText(filename);

    Date date = new Date(item.lastModified);
    holder.dateView.setText(dateFormat.format(date));
    // Folders show how many entries they hold, read from disk on each bind. When list() returns
    // null, as for an unreadable folder, the count shows zero.
    if (item.isDirectory) {

      File deeperFolder = new File(item.path);
      if (deeperFolder.exists()) {

        if (deeperFolder.list() != null) {
          int num = deeperFolder.list().length;
          holder.sizeView.setText(getContext().getResources().getQuantityString(ResourceIds.plurals.fm_folder_items_count, num, Integer.valueOf(num)));
        } else {
          holder.sizeView.setText(getContext().getResources().getQuantityString(ResourceIds.plurals.fm_folder_items_count, 0, Integer.valueOf(0)));
        }
      }
    } else {
      // Files show item.size as formatted by FileUtils2.
      holder.sizeView.setText(FileUtils2.formatFileSize(context, item.size));
    }

    // check if file is selected
    if (isPathSelected(item.path)) {
      // Selection is checked before type, so a selected folder shows the selected icon rather than
      // the folder indicator. Unselected files use INVISIBLE, not GONE, so the icon keeps its
      // space in the layout.
      holder.selectorView.setVisibility(View.VISIBLE);
      holder.selectorView.setImageResource(ResourceIds.drawable.fm_header_icon_selected);
    } else if (item.isDirectory) {
      holder.selectorView.setImageResource(ResourceIds.drawable.fm_detail_indicator);
      holder.selectorView.setVisibility(View.VISIBLE);
    } else {
      holder.selectorView.setVisibility(View.INVISIBLE);
    }
    return rowView;
  }

  /**
   * Caches a row's child views so that recycled rows skip findViewById.
   */
  static class ViewHolder {
    public ImageView thumbnail;
    public TextView nameView;
    public TextView dateView;
    public TextView sizeView;
    public ImageView selectorView;
  }
}
