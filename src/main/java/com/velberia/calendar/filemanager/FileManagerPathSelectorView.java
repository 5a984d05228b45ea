/*
 * Label for one path segment in FileFragment: a TextView with a separator icon on its right that
 * asks its PathCallback to jump when tapped. Only the constructor that takes a callback sets one,
 * so views built by the other constructors ignore clicks.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.velberia.calendar.R;

public class FileManagerPathSelectorView extends TextView {
    FileFragment.PathCallback mCallback = null;

    public FileManagerPathSelectorView(Context context) {
        super(context);
        init();
    }

    public FileManagerPathSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FileManagerPathSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FileManagerPathSelectorView(Context context, FileFragment.PathCallback c) {
        super(context);
        mCallback = c;
        init();
    }

    private void init() {
        Drawable drawable = getResources().getDrawable(R.drawable.filemanager_path_separator);
        // setCompoundDrawables draws with the drawable's own bounds, so these are set first: the
        // icon's minimum width and the list header height, which makes the separator as tall as
        // the header row.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), getResources().getDimensionPixelSize(R.dimen.fm_wps_file_list_header_height));
        setCompoundDrawables(null, null, drawable, null);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(getResources().getColorStateList(
                R.color.fm_conversation_text_selector));

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.jump();
                }
            }
        });
    }
}
