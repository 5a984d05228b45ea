/*
 * Binds folder entries into list rows. Each row shows a thumbnail for the folder's path and the
 * last path segment as its name, and tapping the thumbnail opens FileManager with that folder as
 * its working directory. Rows are recycled through a view holder stored as the view's tag.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.content.Intent;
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
import java.util.ArrayList;

public class FolderAdapter extends ArrayAdapter<FileItem> {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList <String> pathList;
    
    public FolderAdapter(Context ctx, int textViewResourceID) {
        super(ctx, textViewResourceID);
        LogUtils.debug("FolderAdapter", "FolderAdapter");
        this.context = ctx;
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pathList = new ArrayList<String>();
    }
    
    /**
     * Inflates and tags a new row only when convertView is null; otherwise it reuses the holder
     * already tagged on that view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder = null;
        View view = null;
        if (convertView == null) {
            view = (RelativeLayout) inflater.inflate(R.layout.file_manager_folder_item_view, parent, false);
            holder = new FolderViewHolder();
            holder.thumbnail = 
                    (ImageView) view.findViewById(R.id.data);
            holder.nameView = 
                    (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            view = (RelativeLayout)convertView;
            holder = (FolderViewHolder) view.getTag();
        }
        
        final FileItem item = getItem(position);
        // The listener is attached on every bind so that a recycled row opens the folder it now
        // shows. The intent carries loaderId 2 and the folder path as "cwd".
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FileManager.class);
                intent.putExtra("loaderId", 2);
                intent.putExtra("cwd", item.path);
                context.startActivity(intent);
            }}
        );
        // Requests a 200 by 200 thumbnail of the folder path, passing the gallery loading
        // drawable.
        ThumbnailUtility.loadThumbnailWithFallback(item.path, holder.thumbnail, 200, 200, R.drawable.file_manager_gallery_loading, context);
        String path = item.path;
        // Shows the text after the last separator, so "/sdcard/DCIM/Camera" gives "Camera". A path
        // with no separator is shown whole, because lastIndexOf returns -1.
        holder.nameView.setText(path.substring(path.lastIndexOf(File.separator) + 1));
        return view;
    }

    static class FolderViewHolder {
        public ImageView thumbnail;
        public TextView nameView;
    }
}
