/*
 * RecyclerView adapter that shows a row of color swatches and puts a check mark on the selected
 * one. Tapping a swatch calls setSelectedColor with isClicked set to true. That stores the color,
 * notifies the ColorChangeListener and rebinds every item. Callers can preselect a color with
 * isClicked set to false, which updates the mark without firing the callback.
 */
package com.android.multicalendar;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.calendar.event.ColorChangeListener;
import com.velberia.calendar.R;

public class CalendarColorAdapter extends RecyclerView.Adapter<CalendarColorAdapter.ViewHolder>{

    private static final String TAG = "CalendarColorAdapter";
    int [] mColors;
    private ColorChangeListener mColorChangeListener;
    private int mSelectedColor;

    public void setColorChangeListener(ColorChangeListener listener) {
        mColorChangeListener = listener;
    }

    public CalendarColorAdapter(int [] colors) {
        // Stores a copy, so later edits to the caller's array don't change the swatches; a null
        // array throws NullPointerException.
        mColors = colors.clone();
    }

    public void updateData(int [] colors) {
        if (mColors == null) {
            mColors = CreateCalendarActivity.PRESET_COLORS;
        }
        // The list holds a copy of the new colors, but nothing is redrawn here; callers must
        // notify the adapter themselves.
        mColors = colors.clone();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_calendar_color_item, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final int color = mColors[position];
        holder.mCalendarColorIV.setImageDrawable(new ColorDrawable(color));
        // Selection is matched by color value, so if the same color appears twice, both swatches
        // show the mark.
        if (color == mSelectedColor) {
            holder.mSelectedIV.setVisibility(View.VISIBLE);
        } else {
            holder.mSelectedIV.setVisibility(View.GONE);
        }
        holder.mCalendarColorIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bind installs a listener that captures the color of this position.
                setSelectedColor(color, true);
            }
        });
    }

    public void setSelectedColor(int color, boolean isClicked) {
        mSelectedColor = color;
        if (mColorChangeListener != null && isClicked) {
            mColorChangeListener.onColorChanged(color);
        }
        // Rebinds all items so the mark moves off the previously selected swatch.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null array shows zero items.
        return mColors == null? 0 : mColors.length;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView mCalendarColorIV;
        public ImageView mSelectedIV;

        public ViewHolder(View itemView) {
            super(itemView);
            mCalendarColorIV = (ImageView)itemView.findViewById(R.id.color);
            mSelectedIV = (ImageView)itemView.findViewById(R.id.selected);
        }
    }
}
