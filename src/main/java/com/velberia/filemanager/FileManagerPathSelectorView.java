/*
 * A TextView used as one clickable segment of a path header. Every constructor runs initView,
 * which draws a separator to the right of the text, centres the text vertically, applies a colour
 * selector and forwards clicks to an optional FileFragment.PathPopListener.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class FileManagerPathSelectorView extends TextView {

    //添加点击事件的监听
    FileFragment.PathPopListener clickListener =null ;

    public FileManagerPathSelectorView(Context context) {
        super(context);
        initView();
    }

    public FileManagerPathSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FileManagerPathSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public FileManagerPathSelectorView(Context context, FileFragment.PathPopListener listener) {
        super(context);
        clickListener = listener;
        initView();
    }

    private void initView() {
        // add separator drawable on the right side of path name
        Drawable separatorDrawable = getResources().getDrawable(R.drawable.filemanager_path_separator);
        // The width is the drawable's minimum width and the height is the list-header height
        // dimension, so the separator spans the whole row. setCompoundDrawables needs these
        // bounds, because it does not apply intrinsic bounds itself.
        separatorDrawable.setBounds(0, 0, separatorDrawable.getMinimumWidth(),
                getResources().getDimensionPixelSize(R.dimen.fm_wps_file_list_header_height));
        setCompoundDrawables(null, null, separatorDrawable, null);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(getResources().getColorStateList(R.color.fm_conversation_text_selector));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null){
                    clickListener.onPathPopped();
                }
            }
        });
    }

}
