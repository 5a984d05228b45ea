/*
 * Holds the views of one contact row, looked up once by id from the inflated member-item layout,
 * so ContactAdapter can set the avatar, the name and the status button without repeated lookups.
 */
package com.velberia.calendar.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velberia.calendar.R;
import de.hdodenhof.circleimageview.CircleImageView;

class ContactViewHolder extends RecyclerView.ViewHolder {
    public TextView mName;
    public CircleImageView mIcon;
    /**
     * ContactAdapter uses this view as the invite/status button.
     */
    public TextView mCreatorTV;
    public View mDeleteBtn;
    public View mSeparator;

    public ContactViewHolder(View itemView) {
        super(itemView);
        mIcon = (CircleImageView) itemView.findViewById(R.id.member_icon);
        mName = (TextView) itemView.findViewById(R.id.member_name);
        mCreatorTV = (TextView) itemView.findViewById(R.id.creator);
        mDeleteBtn = itemView.findViewById(R.id.delete_btn);
        mSeparator = itemView.findViewById(R.id.member_item_separator);
    }
}
