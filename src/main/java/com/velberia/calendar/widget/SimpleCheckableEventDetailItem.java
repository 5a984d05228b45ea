/*
 * A checkable row for an event detail list: the constructor reads styled attributes, inflates a
 * layout into itself, finds its child views by id and pushes each attribute value through the
 * public setters. Checked and sub-tag state live only in child view visibility, so the getters
 * read them back from there. Most setters skip a child the inflated layout lacks.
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

public class SimpleCheckableEventDetailItem extends RelativeLayout {
    
    private TextView tagView;
    private TextView subTagView;
    private View checkView;
    private View separatorView;
    private View emptyLeftView;
    private View emptyRightView;

    public SimpleCheckableEventDetailItem(Context context) {
        this(context, null);
    }

    public SimpleCheckableEventDetailItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleCheckableEventDetailItem(Context context, AttributeSet attrs, int defStyleAttrs) {
        this(context, attrs, defStyleAttrs, 0);
    }

    /**
     * The public constructors all chain into this form, which adds defStyleRes for
     * obtainStyledAttributes; the super call does not take it.
     */
    SimpleCheckableEventDetailItem(Context context, AttributeSet attrs, int defStyleAttrs,
            int defStyleRes) {
        super(context, attrs, defStyleAttrs);
        
        // Styleable indices: 0 layout, 1 tag, 2 sub tag, 3 checked, 4 show separator, 5 show sub tag
        TypedArray attr =
                context.obtainStyledAttributes(attrs, R.styleable.SimpleCheckableEventDetailItem,
                        defStyleAttrs, defStyleRes);
        // A custom layout may replace the default, but it needs the same ids for the setters below
        // to reach its views.
        int layoutId = attr.getResourceId(0,
                R.layout.layout_checkable_event_detail_item);
        String tagText =
                attr.getString(1);
        String subTagText = attr
                .getString(2);
        boolean checked = attr.getBoolean(3, false);
        boolean showSeparator = attr.getBoolean(
                4, true);
        boolean showSubTagText = attr.getBoolean(
                5, false);
        // Recycled before inflating because every value has already been copied into locals.
        attr.recycle();
        
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(layoutId, this, true);

        
        tagView = (TextView) findViewById(R.id.tag);
        subTagView = (TextView) findViewById(R.id.tag_subtitle);
        setTagText(tagText);
        setSubTagText(subTagText);
        checkView = findViewById(R.id.check);
        separatorView = findViewById(R.id.separator);
        emptyLeftView = findViewById(R.id.empty_left);
        emptyRightView = findViewById(R.id.empty_right);
        // Runs after tagView and subTagView are assigned so the checked colours reach them; if
        // called earlier, only the check view would change.
        setChecked(checked);
        setShowSeparator(showSeparator);
        setShowSubTagText(showSubTagText);
    }

    public String getTagText() {
        if (tagView != null) {
            return tagView.getText().toString();
        }
        return null;
    }
    public void setTagText(String tagText) {
        if (tagView != null) {
            tagView.setText(tagText);
        }
    }

    public void setSubTagText(String subTagText) {
        if (subTagView != null) {
            subTagView.setText(subTagText);
        }
    }

    public void setShowSubTagText(boolean shown) {
        if (subTagView != null) {
            subTagView.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    public boolean isChecked() {
        // Checked means the check view is visible, so this is false when the layout has no check
        // view.
        return checkView != null && checkView.getVisibility() == VISIBLE;
    }
    public void setChecked(boolean checked) {
        if (checkView != null) {
            // For example, setChecked(true) shows the mark and paints both texts selected_item;
            // false hides it with GONE and restores very_black for the tag and middle_black for
            // the sub tag.
            checkView.setVisibility(checked ? VISIBLE : GONE);
        }
        if (tagView != null) {
            tagView.setTextColor(checked ? getResources().getColor(R.color.selected_item)
                    : getResources().getColor(R.color.very_black));
        }
        if (subTagView != null) {
            subTagView.setTextColor(checked ? getResources().getColor(R.color.selected_item)
                    : getResources().getColor(R.color.middle_black));
        }
    }

    public void setShowSeparator(boolean show) {
        if (separatorView != null) {
            separatorView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void showEmptyViews() {
        // Requires the inflated layout to define both empty_left and empty_right.
        emptyLeftView.setVisibility(VISIBLE);
        emptyRightView.setVisibility(VISIBLE);
    }

    public boolean isSubTagTextShown() {
        // Read from visibility like isChecked, so it stays false until setShowSubTagText(true).
        return subTagView != null && subTagView.getVisibility() == VISIBLE;
    }
}
