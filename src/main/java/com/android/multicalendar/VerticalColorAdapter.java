/*
 * RecyclerView list of colors taken from a SparseArray whose keys are color ints and whose values
 * are label texts. Each row stores its position in its tag. Clicking a row saves that key as
 * mCurrentColor and passes the view and position to OnItemClickListener. During binding, the row
 * matching mCurrentColor is clicked in code, so the listener learns the starting selection. When
 * mCurrentColor is 0, a fixed preset color is clicked instead.
 */
package com.android.multicalendar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.state.CollectionUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import com.velberia.calendar.R;

public class VerticalColorAdapter extends RecyclerView.Adapter<VerticalColorAdapter.ViewHolder> {
    /**
     * SparseArray keeps its keys sorted as ints, so row order follows the numeric color values,
     * not insertion order.
     */
    private SparseArray<String> mColorStrSparse;
    private OnItemClickListener mItemClickListener;
    /**
     * Zero means no color was given; binding then falls back to the preset color.
     */
    private int mCurrentColor;

    public interface OnItemClickListener {
        void onItemClick(View view , int position);
    }

    public VerticalColorAdapter(OnItemClickListener listener, SparseArray<String> colorStr,
            int currentColor) {
        mItemClickListener = listener;
        mColorStrSparse = colorStr;
        mCurrentColor = currentColor;
    }

    @Override
    public VerticalColorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_color_adapter_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int color = mColorStrSparse.keyAt(position);
        String colorStr = mColorStrSparse.valueAt(position);
        holder.circleImageView.setImageDrawable(new ColorDrawable(color));
        holder.colorText.setText(colorStr);
        // The click handler reads the position back from this tag.
        holder.itemView.setTag(position);

        // performClick runs on every bind of the matching row, including rebinds while scrolling,
        // so the listener can be called more than once for the same color.
        if (mCurrentColor != 0) {
            if (mColorStrSparse.keyAt(position) == mCurrentColor) {
                //点击默认颜色
                holder.itemView.performClick();
            }
        }else {
            if (mColorStrSparse.keyAt(position) == Color.parseColor("#43a4ef")) {
                //点击默认颜色
                holder.itemView.performClick();
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty array gives zero rows.
        return CollectionUtils.isNotEmpty(mColorStrSparse)?mColorStrSparse.size() : 0;
    }

    class ViewHolder extends  RecyclerView.ViewHolder {
        public TextView colorText;
        public CircleImageView circleImageView;
        /**
         * Shadows the base class field of the same name, but holds the same view.
         */
        public View itemView;
        public ImageView checkedImage;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            circleImageView = (CircleImageView) itemView.findViewById(R.id.circle_color_id);
            colorText = (TextView) itemView.findViewById(R.id.color_details_text_id);
            checkedImage = (ImageView) itemView.findViewById(R.id.color_checked_image_id);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mCurrentColor is updated before the listener runs, so later binds click the
                    // newly chosen row.
                    mCurrentColor = mColorStrSparse.keyAt((Integer) v.getTag());
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(v , (Integer)v.getTag());
                    }
                }
            });
        }
    }
}
