/*
 * Builds a detail row as a RelativeLayout that inflates its own content, by default
 * layout_event_detail_item. It is configured from the SimpleEventDetailItem styleable: tag text,
 * detail hint, editable state and separator visibility. The tag, detail, arrow and separator views
 * are looked up by id once, after inflation. Every method that touches them checks for null, so a
 * replacement layout may leave any of them out.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;

public class SimpleEventDetailItem extends RelativeLayout {

    private TextView tagView;
    private TextView detailView;
    private View arrowView;
    private View separatorView;

    public SimpleEventDetailItem(Context context) {
        this(context, null);
    }

    public SimpleEventDetailItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleEventDetailItem(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * The three public constructors all end here. defStyleRes reaches only obtainStyledAttributes,
     * since the superclass call takes three arguments.
     */
    SimpleEventDetailItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);

        int layout;
        String detailSuggestion;
        String tag;
        boolean editable;
        boolean showSeparator;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleEventDetailItem,
                defStyle, defStyleRes);
        // 属性顺序：布局、详情提示、标签、可编辑、显示分隔线
        layout = a.getResourceId(0,
                R.layout.layout_event_detail_item);
        // Missing attributes give a null hint and tag, editable true and no separator.
        detailSuggestion = a.getString(1);
        tag = a.getString(2);
        editable = a.getBoolean(3, true);
        showSeparator = a.getBoolean(4, false);
        // Recycled before inflation, because nothing else is read from the array.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated content to this view, so the id lookups below search its children.
        inflater.inflate(layout, this, true);

        tagView = (TextView) findViewById(R.id.tag);
        setTagText(tag);
        detailView = (TextView) findViewById(R.id.detail);
        // A missing hint attribute leaves whatever hint the layout itself sets.
        if (detailView != null && detailSuggestion != null) {
            detailView.setHint(detailSuggestion);
        }
        arrowView = findViewById(R.id.arrow);
        separatorView = findViewById(R.id.separator);
        setEditable(editable);
        setShowSeparator(showSeparator);
    }

    public void setDetailText(String text) {
        if (detailView != null) {
            detailView.setText(text);
        }
    }

    /**
     * Returns the text trimmed, so "  note " comes back as "note". It returns null only when the
     * layout has no detail view.
     */
    public String getDetailText() {
        if (detailView != null) {
            return detailView.getText().toString().trim();
        }

        return null;
    }

    public void setTagText(String text) {
        if (tagView != null) {
            tagView.setText(text);
        }
    }

    /**
     * Switches the arrow, the tag color, the background and clickability together. A disabled row
     * gets a flat disabled color and is marked not clickable.
     */
    public void setEditable(boolean editable) {
        if (arrowView != null) {
            arrowView.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
        if (tagView != null) {
            tagView.setTextColor(editable ? getResources().getColor(R.color.very_black) :
                    getResources().getColor(R.color.common_hint_text_color));
        }
        if (editable) {
            setBackgroundResource(R.drawable.detail_item_bg);
        } else {
            setBackgroundColor(getResources().getColor(R.color.detail_item_disable));
        }
        setClickable(editable);
    }

    /**
     * Hides the separator with GONE rather than INVISIBLE, so it takes no space when off.
     */
    public void setShowSeparator(boolean showSeparator) {
        if (separatorView != null) {
            separatorView.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
        }
    }
}
