/*
 * Makes a ListView report a height large enough for all of its rows, whatever height limit the
 * parent passes in.
 */
package cn.norvavio.note.edit.ui.tool.format;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BottomFormatListView extends ListView {
    public BottomFormatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced with an AT_MOST bound far larger than any screen,
        // so the ListView measures itself as tall as its rows need.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(0x1fffffff, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
