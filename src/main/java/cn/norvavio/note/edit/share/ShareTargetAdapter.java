/*
 * Binds a list of ResolveInfo share targets to rows that show an icon and a label, loaded through
 * ShareUtils. Each row's holder handles its own clicks. A click passes the ResolveInfo at that
 * position to the single OnTargetSelectedListener, if one is set.
 */
package cn.norvavio.note.edit.share;

import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.base.recyclerview.ListRecyclerAdapter;
import com.velberia.calendar.R;

public class ShareTargetAdapter extends ListRecyclerAdapter<ResolveInfo> {
    private OnTargetSelectedListener listener;

    /**
     * Returns this, so the adapter can be created and configured in one expression, as ShareDialog
     * does.
     */
    public ShareTargetAdapter setOnTargetSelectedListener(OnTargetSelectedListener l) {
        listener = l;
        return this;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.note_edit_share_content_item, parent, false);
        return new AppItemHolder(itemView);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppItemHolder appItemHolder = (AppItemHolder) holder;
        // The item for this row is looked up with checkViewType. Icon and label come from
        // ShareUtils, so the local-save entry gets the app's own drawable.
        ResolveInfo info = checkViewType(position);
        appItemHolder.icon.setImageDrawable(ShareUtils.loadIcon(holder.itemView.getContext(), info));
        appItemHolder.label.setText(ShareUtils.loadLabel(holder.itemView.getContext(), info));
    }

    @Override
    protected int getFooterCount() {
        // No footer rows, so every row is a share target.
        return 0;
    }

    public static interface OnTargetSelectedListener {
        void onTargetSelected(ResolveInfo target);
    }

    private class AppItemHolder extends ItemViewHolder {
        ImageView icon;
        TextView label;

        public AppItemHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            label = (TextView) view.findViewById(R.id.name);
            // The holder itself is the click listener. The base class's onItemClick gets the
            // clicked position.
            view.setOnClickListener(this);
        }

        @Override
        protected void onItemClick(View view, int position) {
            ResolveInfo info = checkViewType(position);
            // With no listener set, clicks are ignored.
            if (listener != null) {
                listener.onTargetSelected(info);
            }
        }
    }
}
