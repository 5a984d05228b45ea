/*
 * Row view that inflates a layout into itself and controls the text, hint, arrow and separator of
 * the child views it finds by id. The public constructors chain to the four-argument one, which
 * reads all attributes once. The layout, hint, tag text, editable flag and separator flag come
 * from SimpleEventDetailItem styleable indexes 0 to 4. Every setter skips a child that is null, so
 * a custom layout may leave out any of the ids.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;

public class SimpleEventDetailItem extends RelativeLayout {

    private TextView mDetailTV;
    private TextView mTagTV;
    private View mArrow;
    private View mSeparator;

    private static final int DEFAULT_LAYOUT_RESOURCE_ID = R.layout.layout_event_detail_item;

    public SimpleEventDetailItem(Context context) {
        this(context, null);
    }

    public SimpleEventDetailItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleEventDetailItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    SimpleEventDetailItem(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleEventDetailItem,
                defStyleAttr, defStyleRes);
        // Falls back to layout_event_detail_item when no layout attribute is given; a replacement
        // layout keeps working only through the ids tag, detail, arrow and separator.
        final int resId = a.getResourceId(0, DEFAULT_LAYOUT_RESOURCE_ID);
        final String hint = a.getString(1) ;
        String tagText = a.getString(2);
        // Editable and separator both default to true, so a plain XML tag shows the arrow, accepts
        // clicks and draws the separator.
        boolean editable = a.getBoolean(3, true);
        boolean drawSeparator = a.getBoolean(4, true);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this layout, which lets the
        // findViewById calls below find them.
        inflater.inflate(resId, this, true);

        mTagTV = (TextView) findViewById(R.id.tag);
        setTagText(tagText);
        mDetailTV = (TextView) findViewById(R.id.detail) ;
        // The hint is applied only when the attribute was given, so the inflated layout's own hint
        // otherwise stays.
        if(mDetailTV != null && hint != null){
            mDetailTV.setHint(hint);
        }
        mArrow = findViewById(R.id.arrow);
        mSeparator = findViewById(R.id.separator);

        setEditable(editable);
        setShowSeparator(drawSeparator);
    }

    public void setDetailText(String text) {
        if (mDetailTV != null) {
            mDetailTV.setText(text);
        }
    }

    public void setTagText(String text) {
        if (mTagTV != null) {
            mTagTV.setText(text);
        }
    }

    /**
     * Arrow visibility and clickability move together; GONE rather than INVISIBLE lets the row lay
     * out without the arrow's space.
     */
    public void setEditable(boolean editable) {
        if (mArrow != null) {
            mArrow.setVisibility(editable ? VISIBLE : GONE);
        }
        setClickable(editable);
    }

    public void setShowSeparator(boolean visible) {
        if (mSeparator != null) {
            mSeparator.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
