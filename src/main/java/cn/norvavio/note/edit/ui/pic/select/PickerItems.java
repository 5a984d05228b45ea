/*
 * Fills a four-column image grid from a cursor of picture rows where two rows are placeholders
 * marked by negative ids, one for the camera and one for more pictures. bindView sizes each cell
 * from the grid's width, padding and spacing, then either shows a themed preset drawable for a
 * placeholder or asks Universal Image Loader to load the picture from its MediaStore URI. Static
 * helpers map a grid position to a row's _id and an id to its content URI, so click handlers can
 * tell placeholders from pictures.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.norvavio.note.base.ThemeColors;
import cn.norvavio.note.base.util.DeviceUtil;
import com.velberia.calendar.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class PickerItems extends CursorAdapter {
    private GridView gridView;
    private int gridSpacing;

    /**
     * Reads the _id column of the row at the position, or -1 when out of range; placeholder rows
     * give ID_CAMERA or ID_MORE. The adapter's items must be Cursors.
     */
    public static final long getItemIdAt(AdapterView adapterView, int position) {
        int _count = adapterView.getCount();

        if (position >= 0 && position < _count) {
            Cursor _cursor = (Cursor) adapterView.getItemAtPosition(position);
            int _idIndex = _cursor.getColumnIndex("_id");
            long id  = _cursor.getLong(_idIndex);

            return id;
        }

        return -1;
    }

    /**
     * Appends the row id to the external images content URI, so id 42 gives that URI ending in
     * /42.
     */
    public static Uri getImageUri(long id){
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        return uri;
    }

    public PickerItems(Context context, Cursor c, GridView gridView) {
        // The true flag asks CursorAdapter to requery when the cursor's content changes.
        super(context, c, true);

        this.gridView = gridView;
        Resources res = context.getResources();
        gridSpacing = res.getDimensionPixelSize(R.dimen.note_edit_bottom_panel_gridview_space);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.note_edit_picture_item, null);
        ViewHolder holder = new ViewHolder(view);

        // The holder is stored in the tag so bindView can reuse its views without looking them up
        // again.
        view.setTag(holder);
        // 设置主题背景
        int backgroundColor = ThemeColors.getColor(R.color.note_edit_picture_preset_item_bg_color, ThemeColors.ColorLevel.one);
        // Both image views get the same themed color so placeholder cells and cells still loading
        // look alike.
        holder.imageView.setBackgroundColor(backgroundColor);
        holder.presetImageView.setBackgroundColor(backgroundColor);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        int imageWidth;
        int gridWidth = gridView.getWidth();

        // Before the grid is laid out its width is 0, so the screen width is used instead.
        if (gridWidth == 0) {
            gridWidth = DeviceUtil.getScreenWidth(context);
        }

        // Four columns share three gaps: a 1080 px grid with 20 px padding on each side and 10 px
        // spacing gives (1080 - 40 - 30) / 4 = 252 px per cell.
        imageWidth = (gridWidth - gridView.getPaddingLeft() - gridView.getPaddingRight() - 3 * gridSpacing) / 4;

        // Placeholders use the preset view; the picture view is made INVISIBLE, not GONE, so it
        // still takes up its space.
        if (id == PictureLoader.ID_CAMERA) {
            holder.imageView.setVisibility(View.INVISIBLE);
            holder.presetImageView.setVisibility(View.VISIBLE);
            holder.presetImageView.setMinimumWidth(imageWidth);
            holder.presetImageView.setMinimumHeight(imageWidth);
            holder.presetImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // 加载主题背景图片
            Drawable background = ThemeColors.getDrawable(R.drawable.note_edit_picture_camera, ThemeColors.ColorLevel.six);
            holder.presetImageView.setImageDrawable(background);
        } else if (id == PictureLoader.ID_MORE) {
            holder.imageView.setVisibility(View.INVISIBLE);
            holder.presetImageView.setVisibility(View.VISIBLE);
            holder.presetImageView.setMinimumWidth(imageWidth);
            holder.presetImageView.setMinimumHeight(imageWidth);
            holder.presetImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // 加载主题背景图片
            Drawable background = ThemeColors.getDrawable(R.drawable.note_edit_picture_more, ThemeColors.ColorLevel.six);
            holder.presetImageView.setImageDrawable(background);
        } else {
            // A recycled view may last have shown a placeholder, so both visibilities are set back
            // each time.
            holder.presetImageView.setVisibility(View.INVISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
            Uri uri = getImageUri(id);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The square target size lets the loader decode the picture to cell size; the loading
            // and failure drawables are themed like the rest of the panel.
            ImageLoader.getInstance().displayImage(uri.toString(), new ImageViewAware(holder.imageView),
                    new DisplayImageOptions.Builder()
                            .showImageOnLoading(ThemeColors.getDrawable(R.drawable.note_edit_picture_drawable, ThemeColors.ColorLevel.one))
                            .showImageOnFail(ThemeColors.getDrawable(R.drawable.note_edit_image_no_exist, ThemeColors.ColorLevel.five))
                            .build(), new ImageSize(imageWidth, imageWidth), null, null);
        }
    }

    /**
     * Caches the item's two image views; only one of them is visible at a time.
     */
    private static class ViewHolder {
        View itemView;
        ImageView imageView;
        ImageView presetImageView;

        public ViewHolder(View view) {
            itemView = view;
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            presetImageView = (ImageView) itemView.findViewById(R.id.image_view_preset);
        }
    }
}
