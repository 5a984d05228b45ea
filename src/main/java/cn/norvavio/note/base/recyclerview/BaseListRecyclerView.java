/*
 * RecyclerView that installs a vertical LinearLayoutManager itself, so a layout that declares it
 * lists its items in a column with no setup in code.
 */
package cn.norvavio.note.base.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A vertical list. */
public class BaseListRecyclerView extends RecyclerView {
    public BaseListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }
}
