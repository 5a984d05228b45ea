/*
 * Shows a list of color swatches in a RecyclerView and marks every swatch whose value equals the
 * selected color. onCreateViewHolder inflates one item layout per swatch. onBindViewHolder paints
 * the swatch, shows or hides its marker, and attaches a click handler. A click calls
 * setSelectedColor(color, true), which stores the color, tells the listener, and rebinds every
 * item so only the new selection shows its marker.
 */
package com.android.calendar;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.calendar.event.ColorChangeListener;
import com.android.calendar.event.EditEventView;
import com.velberia.calendar.R;

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ViewHolder> {
    private static final String TAG = "ColorAdapter";
    /**
     * Package-visible, and may hold the shared EditEventView.EVENT_COLORS array itself rather than
     * a copy.
     */
    int [] mColors;
    /**
     * Until setSelectedColor runs this holds 0, so the only swatch that can be marked is one whose
     * int value is 0.
     */
    private int mSelectedColor;
    private ColorChangeListener mColorChangeListener;
    // Holds the color swatch and its selection marker for one item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mColorImageView;
        public ImageView mSelectedImageView;
        public ViewHolder(View v) {
            super(v);
            mColorImageView = (ImageView) v.findViewById(R.id.color);
            mSelectedImageView = (ImageView) v.findViewById(R.id.selected);
        }
    }

    // Falls back to the default event colors when none are given
    public ColorsAdapter(int[] myDataset) {

        if (myDataset == null) {
            mColors = EditEventView.EVENT_COLORS;
        } else {
            mColors = myDataset;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ColorsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_color_item, parent, false);

        ColorsAdapter.ViewHolder vh = new ColorsAdapter.ViewHolder(v);
        return vh;
    }

    public void setColorChangeListener(ColorChangeListener listener) {
        mColorChangeListener = listener;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as final so the click handler below reports this item's color even after the
        // holder is rebound.
        final int color = mColors[position];
        holder.mColorImageView.setImageDrawable(new ColorDrawable(color));
        // Selection is matched by value, so if the array holds the same color twice, both swatches
        // show the marker.
        if (color == mSelectedColor) {
            holder.mSelectedImageView.setVisibility(View.VISIBLE);
        } else {
            holder.mSelectedImageView.setVisibility(View.GONE);
        }

        holder.mColorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedColor(color, true);

            }
        });
    }

    /**
     * Pass isClicked false to select a color without notifying the listener; the views are
     * refreshed either way.
     */
    public void setSelectedColor (int color, boolean isClicked) {
        mSelectedColor = color;
        if (mColorChangeListener != null && isClicked) {
            mColorChangeListener.onColorChanged(color);
        }
        // Rebinds every item so the marker moves off the previously selected swatch.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The constructor never leaves mColors null, so the null branch only matters if the field
        // is reassigned from elsewhere in the package.
        return mColors == null ? 0 : mColors.length;
    }

}
