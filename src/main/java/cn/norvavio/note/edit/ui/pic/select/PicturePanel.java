/*
 * A frame layout that hosts the picture grid: it inflates the panel, attaches a PickerItems
 * adapter that starts with no cursor, applies theme colors to the grid and divider, and connects a
 * PictureLoader whose cursors are swapped into the adapter. The owner starts and stops the query
 * through startLoading and stopLoading and receives item clicks through setOnItemClickListener.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.velberia.calendar.R;
import cn.norvavio.note.base.ThemeColors;

public class PicturePanel extends FrameLayout {
    View rootView;
    GridView gridView;
    PickerItems adapter;
    PictureLoader pictureLoader;

    public PicturePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.note_edit_picture_panel_layout, this);
        gridView = (GridView) findViewById(R.id.gridView);

        // No cursor yet, so the grid stays empty until the first load finishes.
        adapter = new PickerItems(context, null, gridView);
        gridView.setAdapter(adapter);

        // 设置主题背景
        gridView.setBackgroundColor(ThemeColors.getColor(R.color.public_background_color, ThemeColors.ColorLevel.five));

        // The cast requires the panel to be inflated with an Activity context, or construction
        // throws ClassCastException.
        pictureLoader = new PictureLoader((Activity) context, new PictureLoader.CursorLoadListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                // swapCursor does not close the previous cursor, which the LoaderManager owns.
                adapter.swapCursor(cursor);
            }
        });

        //分割线
        int sId = R.color.note_edit_format_list_divider_color;
        ThemeColors.ColorLevel l = ThemeColors.ColorLevel.three;
        int color = ThemeColors.getColor(sId, l);
        rootView.findViewById(R.id.note_edit_picture_panel_divider).setBackgroundColor(color);
    }

    public void startLoading() {
        pictureLoader.startLoading();
    }

    public void stopLoading() {
        pictureLoader.stopLoading();
    }

    /**
     * The listener gets grid positions; PickerItems.getItemIdAt turns one into a picture id or a
     * placeholder id.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        gridView.setOnItemClickListener(listener);
    }
}
