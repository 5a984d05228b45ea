/*
 * RecyclerView adapter over a SparseArray whose keys are colour ints and whose values are names;
 * row positions follow the array's index order, which SparseArray keeps sorted by key. The
 * selected colour is adapter state. Each bind shows the check mark on the row whose key equals it,
 * and a row tap replaces it, notifies the context and redraws every row.
 */
package com.android.multicalendar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.R;

/**
 * Lists colours with their names (in the order of the SparseArray) and marks the selected one;
 * a tap selects the row and tells the context, which must be an OnColorClickListener.
 */
public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {

    public interface OnColorClickListener {
        void onColorClick(View view, int position);
    }

    private final Context context;
    private final SparseArray<String> colorNames;
    /**
     * Holds a colour value, not a position; if it matches no key, no row is checked.
     */
    private int selectedColor;

    public ColorPickerAdapter(Context context, SparseArray<String> colorNames, int selectedColor) {
        this.context = context;
        this.colorNames = colorNames;
        this.selectedColor = selectedColor;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_color_adapter_item, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, int position) {
        // keyAt and valueAt go by index, so position n is the n-th smallest colour key.
        final int color = colorNames.keyAt(position);
        holder.colorView.setImageDrawable(new ColorDrawable(color));
        holder.nameView.setText(colorNames.valueAt(position));
        holder.checkedView.setVisibility(color == selectedColor ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is recorded before the callback, so the listener sees the adapter
                // already updated; the colour is the one captured at bind time.
                selectedColor = color;
                // The reported position is getAdapterPosition, which can be
                // RecyclerView.NO_POSITION while the row is being removed.
                if (context instanceof OnColorClickListener) {
                    ((OnColorClickListener) context).onColorClick(v, holder.getAdapterPosition());
                }
                // A full refresh is needed because the previously checked row, wherever it is,
                // must hide its mark.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list rather than a crash.
        return colorNames == null ? 0 : colorNames.size();
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        final ImageView colorView;
        final TextView nameView;
        final ImageView checkedView;

        ColorViewHolder(View view) {
            super(view);
            colorView = (ImageView) view.findViewById(R.id.icon);
            nameView = (TextView) view.findViewById(R.id.title);
            checkedView = (ImageView) view.findViewById(R.id.color_checked_image_id);
        }
    }
}
