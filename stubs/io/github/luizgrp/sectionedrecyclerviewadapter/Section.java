// Stand-in for Section of the SectionedRecyclerViewAdapter library (io.github.luizgrp,
// support-library flavour; no registry serves it). One part of the list: a header row and its item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {
    private final int mHeaderResourceId;
    private final int mItemResourceId;

    public Section(int headerResourceId, int itemResourceId) {
        mHeaderResourceId = headerResourceId;
        mItemResourceId = itemResourceId;
    }

    public final int getHeaderResourceId() {
        return mHeaderResourceId;
    }

    public final int getItemResourceId() {
        return mItemResourceId;
    }

    /** Rows of the section: the header and the items. */
    public final int getSectionItemsTotal() {
        // Always one header row and no footer, unlike the library, which can add a footer row.
        return getContentItemsTotal() + 1;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
