/*
 * Shows an array of color ints in a RecyclerView as swatch rows and tracks one selected color by
 * its value. Binding a row paints its swatch and shows the check image only when that color equals
 * the selected one. Tapping a swatch goes through selectColor, which stores the color, may tell
 * the OnColorSelectedListener and then rebinds every row so the check moves.
 */
package com.android.multicalendar;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.calendar.event.OnColorSelectedListener;
import com.velberia.calendar.R;

public class ColorAdapter extends RecyclerView.Adapter {

	/**
	 * Compared by value, not by position, so a color that appears twice in the array shows as
	 * selected on both rows; it stays 0 until selectColor runs.
	 */
	private int selectedColor;
	private OnColorSelectedListener listener;
	int[] colors;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return createColorViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindColorViewHolder((ColorViewHolder) viewHolder, position);
	}

	public void setListener(OnColorSelectedListener listener) {
		this.listener = listener;
	}

	public ColorAdapter(int[] colors) {
		this.colors = colors.clone();
	}

	/**
	 * A null array falls back to the shared preset colors rather than an empty list; rows are not
	 * redrawn here, so a notify or a selectColor call must follow.
	 */
	public void setColors(int[] colors) {
		if (colors == null) {
			this.colors = CreateCalendarActivity.PRESET_COLORS;
		} else {
			this.colors = colors.clone();
		}
	}

	public ColorAdapter.ColorViewHolder createColorViewHolder(
			ViewGroup parent, int position) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.layout_calendar_color_item, parent, false);
		return new ColorAdapter.ColorViewHolder(v);
	}

	public void bindColorViewHolder(ColorAdapter.ColorViewHolder viewHolder,
			int position) {
		final int color = colors[position];
		ColorDrawable drawable = new ColorDrawable(color);
		viewHolder.colorView.setImageDrawable(drawable);
		if (color == selectedColor) {
			viewHolder.selectedView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selectedView.setVisibility(View.GONE);
		}

		// The listener captures this row's color, so a recycled holder gets a fresh listener on
		// each bind.
		viewHolder.colorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectColor(color, true);
			}
		});
	}

	/**
	 * Passing false for needCallback sets the selection without firing the listener; the full
	 * data-set notify then redraws the check image on every row.
	 */
	public void selectColor(int color, boolean needCallback) {
		selectedColor = color;
		if (listener != null && needCallback) {
			listener.onColorSelected(color);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return colors == null ? 0 : colors.length;
	}

	public static class ColorViewHolder extends RecyclerView.ViewHolder {

		public ImageView colorView;
		public ImageView selectedView;

		public ColorViewHolder(View v) {
			super(v);
			colorView = (ImageView) v.findViewById(R.id.color);
			selectedView = (ImageView) v.findViewById(R.id.selected);
		}
	}

}
