/*
 * Feeds a RecyclerView with one of two kinds of rows, chosen by the mode given at construction.
 * Mode 0 shows icon-and-title action entries for the item codes 1, 2 and 3. Mode 1 shows color
 * swatches named through CalendarColorUtils, with a check mark on the selected color. The mode
 * picks both the layout inflated in createItemHolder and the branch taken in bindItem, so the
 * layout and the items array must match. Each click reports the mode, the item value, the clicked
 * view and the position to the listener.
 */
package com.android.calendar;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.android.calendar.utils.CalendarColorUtils;
import com.velberia.calendar.R;
import com.velberia.log.LogUtils;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ItemHolder> {

    /**
     * Receives the adapter mode in adpterMode and the raw items entry in id. In mode 1, id is the
     * color int itself; in mode 0 it is one of the codes 1, 2 or 3.
     */
    public static interface OnItemClickListener {
        /**
         * item 点击事件
         */
        void onItemClick(int adpterMode, int id, View view, int pos);
    }

    private OnItemClickListener itemListener;
    /**
     * Holds action codes in mode 0 and ARGB color ints in mode 1. It is null only when the
     * constructor got no array and a mode other than 0 or 1.
     */
    private int[] items;
    private int mode = 0;
    private int selectedColor;
    /**
     * Decides which positions may show the check mark when an entry equals selectedColor: a value
     * of 1 allows only position 0, and any other value allows only positions after 0.
     */
    private int  selectedMode = 0;

    public ActionAdapter(OnItemClickListener listener, int mode, int[] items, int selectedColor, int selectedMode) {
        this.itemListener = listener;
        this.mode = mode;
        this.selectedColor = selectedColor;
        this.selectedMode = selectedMode;
        // When no array is given, modes 0 and 1 fall back to built-in lists. Any other mode leaves
        // items null, so getItemCount reports 0.
        if (items == null) {
            switch(mode) {
                case 0 :
                    // 图片、拍照、文件
                    this.items = new int[]{1, 2, 3};
                    this.mode = 0;
                    break;
                case 1 :
                    this.items = new int[]{0xff43a4ef, 0xff5acc60, 0xfff9bf23, 0xfff9667a, 0xfff180f8, 0xff9072f1};
                    this.mode = 1;
                    break;
                default:
                    break;
            }
        } else {
            this.items = items;
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ActionAdapter.ItemHolder holder, int pos) {
        bindItem(holder, pos);
    }

    /**
     * Mode 0 inflates the action row layout and mode 1 the color row layout. ItemHolder then looks
     * up the same three view ids in either one.
     */
    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        int layoutResId = 0;
        if (mode == 0) {
            layoutResId = R.layout.action_item;
        } else if (mode == 1){
            layoutResId = R.layout.layout_color_adapter_item;
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        ItemHolder item = new ItemHolder(view);
        return item;
    }

    public void bindItem(ItemHolder holder, final int pos) {
        // Captured as final so the click listener created below reports the value bound at this
        // position.
        final int item = items[pos];
        if (mode == 0) {
            switch (item) {
                case 1:

                    holder.iconView.setImageResource(R.drawable.ic_note_image);
                    holder.titleView.setText(R.string.note_image);
                    break;
                case 2:
                    holder.iconView.setImageResource(R.drawable.ic_note_camera);
                    holder.titleView.setText(R.string.note_camera);
                    break;
                case 3:
                    holder.iconView.setImageResource(R.drawable.ic_note_file);
                    holder.titleView.setText(R.string.note_file);
                    break;
                default:
                    break;
            }
        } else if(mode ==1 ){
            holder.iconView.setImageDrawable(new ColorDrawable(items[pos]));
            holder.titleView.setText(CalendarColorUtils.getColorNameResId(items[pos]));
            // Example with selectedMode 0 and selectedColor equal to items[2]: position 2 shows
            // the check and every other position hides it. With selectedMode 1, the same color at
            // position 2 stays unchecked, because only position 0 can show the check.
            if (items[pos] == selectedColor) {
               if (selectedMode == 1) {
                   if (pos == 0) {
                       holder.checkedView.setVisibility(View.VISIBLE);
                   } else {
                       holder.checkedView.setVisibility(View.GONE);
                   }
               } else {
                   if (pos != 0) {
                       holder.checkedView.setVisibility(View.VISIBLE);
                   } else {
                       holder.checkedView.setVisibility(View.GONE);
                   }
               }
            } else {
                holder.checkedView.setVisibility(View.GONE);
            }
            // Both border color and width are set on every bind, so a recycled holder never keeps
            // the previous row's border. Only position 0 gets a width of 4, drawn in its own
            // color. The casts require the mode 1 layout's icon view to be a CircleImageView.
            if (pos == 0) {
                ((CircleImageView)holder.iconView).setBorderColor(items[pos]);
                ((CircleImageView)holder.iconView).setBorderWidth(4);
            } else {
                ((CircleImageView)holder.iconView).setBorderColor(items[pos]);
                ((CircleImageView)holder.iconView).setBorderWidth(0);
            }
        }

        // A new listener is set on each bind so a recycled row reports its current item and
        // position, not the ones it was first bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.warn("ActionAdapter", "item: " + item);
                if (itemListener != null) {
                    itemListener.onItemClick(mode, item, v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Guards the null items case left by an unknown mode with no array.
        return items == null ? 0:items.length;
    }

    /**
     * Holds the icon, title and check views, found by id in the inflated row; findViewById leaves
     * a view null when the layout lacks it.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        ImageView checkedView;

        public ItemHolder(View itemView) {
            super(itemView);
            iconView = (ImageView)itemView.findViewById(R.id.icon);
            titleView = (TextView)itemView.findViewById(R.id.title);
            checkedView = (ImageView)itemView.findViewById(R.id.color_checked_image_id);
        }
    }
}
