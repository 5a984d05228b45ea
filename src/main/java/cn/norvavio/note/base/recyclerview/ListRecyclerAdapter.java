/*
 * Base adapter that keeps its own copy of the items and hands view creation and binding to
 * subclasses. Footer rows are counted after the items. Positions 0 to the item count minus one are
 * items; the rest are footers that subclasses must bind themselves.
 */
package cn.norvavio.note.base.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items followed by getFooterCount() footer rows.
 */
public abstract class ListRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<T> items = new ArrayList<T>();

    public void setItems(List<T> newItems) {
        // The list is copied, so later changes to the caller's list do not reach the adapter; null
        // leaves it empty.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /** The item at an adapter position. */
    protected T checkViewType(int position) {
        // Valid only for item positions: a footer position is past the list and throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    protected int getFooterCount() {
        return 0;
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // For example, three items and one footer give four rows.
        return items.size() + getFooterCount();
    }

    /** A row that reports taps with its position. */
    public abstract static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The holder is not set as any view's click listener here, so onClick runs only once a
         * subclass registers it.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION occurs while a row is being removed or before a data change has been
            // laid out; such taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                onItemClick(v, position);
            }
        }

        protected abstract void onItemClick(View view, int position);
    }
}
