/*
 * Binds image files into a grid whose cells show a thumbnail, plus a mask and a check mark while
 * selected. Selection state lives in the FileSelector passed in, and tapping a cell toggles it
 * there. If the selector reports it is selecting, a new selection first clears it and hides the
 * mask and mark views remembered from the last selection, so a new tap replaces the earlier one.
 * Each bind recomputes the marks from the selector, because recycled cells carry the previous
 * item's visibility.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velberia.filemanager.thumbnail.ThumbnailUtility;
import com.velberia.log.LogUtils;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter<FileItem> {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    /**
     * May be null: selectItem then only logs, deselectItem does nothing, and isItemSelected
     * reports false.
     */
    private FileSelector selector;
    // Views of the last selected item, hidden again when the selection is cleared.
    private View maskView;
    private View selectedBadge;

    public GalleryAdapter(Context ctx, int textViewResourceID,
            FileSelector selector) {
        super(ctx, textViewResourceID);
        this.context = ctx;
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selector = selector;
    }

    /**
     * Whenever the selector says it is selecting, clears the whole selection before adding path,
     * not just the last path.
     */
    public void selectItem(String path) {
        if (selector != null) {
            if (selector.isSelecting()) {
                selector.clearSelection();
                if (selectedBadge != null) {
                    selectedBadge.setVisibility(View.GONE);
                }
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
            }
            selector.addSelection(path);
        } else {
            LogUtils.warn("GalleryAdapter", "Invalid file selector!");
        }
    }

    public void deselectItem(String path) {
        if (selector != null) {
            selector.removeSelection(path);
        }
    }

    public boolean isItemSelected(String path) {
        if (selector != null) {
            return selector.isSelected(path);
        }
        return false;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder holder = null;
        View view = null;
        if (convertView == null) {
            view = (RelativeLayout) inflater.inflate(R.layout.file_manager_gallery_item_view,
                    parent, false);
            holder = new GalleryViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.data);
            holder.dataMask = (ImageView) view.findViewById(R.id.data_mask);
            holder.selectedMark = (ImageView) view.findViewById(R.id.selected);
            holder.unselectedMark = (ImageView) view
                    .findViewById(R.id.unselected);
            view.setTag(holder);
        } else {
            view = (RelativeLayout) convertView;
            holder = (GalleryViewHolder) view.getTag();
        }
        final FileItem item = getItem(position);

        // Loads a 200 by 200 thumbnail on a thread pool, passing the gallery loading drawable.
        ThumbnailUtility.loadThumbnailOnThreadPool(item.path, holder.thumbnail, 200,
                200, R.drawable.file_manager_gallery_loading, context);
        // A final copy of holder so the click listener below can capture it.
        final GalleryViewHolder holder2 = holder;
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isItemSelected(item.path)) {
                    selectItem(item.path);
                    holder2.selectedMark.setVisibility(View.VISIBLE);
                    holder2.dataMask.setVisibility(View.VISIBLE);
                    // Remembered so the next selectItem can hide them; deselecting does not clear
                    // these references.
                    maskView = holder2.dataMask;
                    selectedBadge = holder2.selectedMark;
                } else {
                    deselectItem(item.path);
                    holder2.selectedMark.setVisibility(View.GONE);
                    holder2.dataMask.setVisibility(View.GONE);
                }
            }
        });

        // Needed for recycled views: without it, a cell reused for an unselected item would keep
        // the mask and mark of the item it showed last.
        if (isItemSelected(item.path)) {
            holder.selectedMark.setVisibility(View.VISIBLE);
            holder.dataMask.setVisibility(View.VISIBLE);
        } else {
            holder.selectedMark.setVisibility(View.GONE);
            holder.dataMask.setVisibility(View.GONE);
        }
        return view;
    }

    static class GalleryViewHolder {
        ImageView thumbnail;
        ImageView dataMask;
        ImageView unselectedMark;
        ImageView selectedMark;
    }
}
