/*
 * Shows an in-memory list of Attachment2 items in a RecyclerView, binding each as a note (type 0)
 * or as a file attachment. It uses the same icon, title, click and swipe rules as the cursor-based
 * attachment adapter. Unlike that adapter, it writes nothing to storage: toggling a note's icon
 * changes the status on the list object, and a completed swipe deletes at once without a
 * confirmation dialog. Each change goes to NoteActionListener, and refresh must be called before
 * the rows show a new list.
 */
package com.android.calendar.attachment;

import android.content.Context;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.agenda.customitem.SwipeDismissBehavior;
import com.google.android.collect.Lists;
import com.google.common.base.Strings;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.crypto.FileUriUtils;

import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The empty default is replaced by the constructor argument, which may be null; the count then
     * reports an empty list.
     */
    private List<Attachment2> notes = Lists.newArrayList();
    private NoteActionListener listener;
    private boolean selectMode;
    private boolean editMode;

    private int selectedPosition = RecyclerView.NO_POSITION;

    public NoteListAdapter(Context context, List<Attachment2> notes) {
        this.context = context;
        this.notes = notes;
    }

    public void setListener(NoteActionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Swaps the list reference without notifying; call refresh afterwards so the rows are bound
     * from the new list.
     */
    public void setNotes(List<Attachment2> notes) {
        this.notes = notes;
    }

    /** Shows the list again after its notes changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * One layout serves both item types; the type argument is ignored.
     */
    public NoteViewHolder createNoteViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_note_item, parent, false);
        return new NoteViewHolder(itemView);
    }

    public void bindNote(final NoteViewHolder holder, final int position) {
        final int type = getItemViewType(position);
        // Items are used by reference, so the listeners below act on the object stored in the list
        // at bind time.
        final Attachment2 note = notes.get(position);
        if(type == 0){
            // for Note
            boolean done = (note.getStatus() & 1) != 0;
            if(done) {
                if(!selectMode && !editMode){
                    holder.icon.setEnabled(true);
                    holder.icon.setClickable(true);
                }else{
                    holder.icon.setEnabled(false);
                    holder.icon.setClickable(false);
                }
                holder.icon.setImageResource(R.drawable.ic_note_done);
            }
            else {
                // An open note's icon is dimmed in select or edit mode and restored to full alpha
                // otherwise.
                if(!editMode){
                    if(selectMode){
                        dimIcon(holder);
                    }
                    else{
                        restoreIcon(holder);
                    }
                }else{
                    dimIcon(holder);
                }
                holder.icon.setImageResource(R.drawable.ic_note_normal);
            }
            holder.icon.setClickable(true);
            holder.icon.setFocusable(true);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any nonzero status becomes 0, and only 0 becomes 1 and sends the analytics
                    // event; the change lives only on the list item, and onDataChanged is the
                    // listener's cue to act on it.
                    int newStatus = 1;
                    if(note.getStatus() != 0) {
                        newStatus = 0;
                    }else{
                        AnalyticsSender.sendEvent(context,"EVENT-VIEW_EVENT_INFO-22");
                    }
                    note.setStatus(newStatus);
                    if(listener != null) {
                        listener.onDataChanged();
                    }
                }
            });
            int subColor = done ? context.getResources().getColor(R.color.subtitle_color_normal) :
                    context.getResources().getColor(R.color.font_black);
            holder.titleView.setText(note.getFileName());
            holder.titleView.setTextColor(subColor);
        }else{
            // for attachment
            if(TextUtils.isEmpty(note.getThumbUrl())){
                String mimeType = FileUriUtils.resolveMimeType(note.getFileName(), null);
                if (Strings.nullToEmpty(mimeType).startsWith("image")) {
                    holder.icon.setImageResource(R.drawable.ic_attachment_image);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_attachment_file);
                }
            }else{
                holder.icon.setImageURI(Uri.parse(note.getThumbUrl()));
            }
            holder.icon.setClickable(false);
            holder.icon.setFocusable(false);
            holder.titleView.setText(note.getFileName());
        }
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside select and edit mode, clicks reach the listener along with the analytics
                // event. In either mode, a note's title is disabled and the click goes nowhere,
                // while other items still reach the listener without the event.
                if(!selectMode && !editMode) {
                    enableView(holder.titleView);
                    if(listener != null){
                        listener.onNoteClick(position, note);
                        AnalyticsSender.sendEvent(context,"EVENT-VIEW_EVENT_INFO-26");
                    }
                } else {
                    if(note != null){
                        if(note.getType() == 0) {
                            disableView(holder.titleView);
                        } else {
                            enableView(holder.titleView);
                            if(listener != null){
                                listener.onNoteClick(position, note);
                            }
                        }
                    }
                }
            }
        });
        final CustomSwipeDismissBehavior swipeDismissBehavior = new CustomSwipeDismissBehavior();
        swipeDismissBehavior.setSwipeDirection(0);
        swipeDismissBehavior.setStartAlphaSwipeDistance(0.5f);
        swipeDismissBehavior.setEndAlphaSwipeDistance(1.0f);
        swipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view, int viewState) {
                // A completed swipe deletes at once; unlike the cursor adapter, no dialog is shown
                // and the swiped row is not reset.
                deleteNote(note);
            }

            @Override
            public void onDragStateChanged(int viewState) {

            }

            @Override
            public void onSwipeProgress(float scaleFactorDelta, int viewState) {
                // The delete button's scale follows the absolute progress, so -0.25 and 0.25 both
                // scale it to 0.25.
                if(scaleFactorDelta >= 0){
                    holder.deleteButton.setScaleX(scaleFactorDelta);
                    holder.deleteButton.setScaleY(scaleFactorDelta);
                }
                else{
                    holder.deleteButton.setScaleX(-scaleFactorDelta);
                    holder.deleteButton.setScaleY(-scaleFactorDelta);
                }
            }
        });
        // The row layout must be a direct child of a CoordinatorLayout for this cast and the swipe
        // behavior to work.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) holder.itemLayout.getLayoutParams();
        layoutParams.setBehavior(swipeDismissBehavior);
        if(selectMode || editMode) {
            swipeDismissBehavior.setSwipeEnabled(false);
        } else {
            swipeDismissBehavior.setSwipeEnabled(true);
        }
    }

    /**
     * Removes nothing from the list itself: it logs the event, sends onDataChanged for notes only
     * and onItemDeleted for every item, so the listener must drop the item and refresh.
     */
    private void deleteNote(Attachment2 note) {
        AnalyticsSender.sendEvent(context,"EVENT-VIEW_EVENT_INFO-25");
        if(listener != null){
            if(note.getType() == 0) {
                listener.onDataChanged();
            }
            listener.onItemDeleted(note);
        }
    }
    
    private void dimIcon(NoteViewHolder holder){
        holder.icon.setImageResource(R.drawable.ic_note_normal);
        holder.icon.setAlpha(0.3f);
        holder.icon.setEnabled(false);
        holder.icon.setClickable(false);
    }
    
    private void restoreIcon(NoteViewHolder holder){
        holder.icon.setImageResource(R.drawable.ic_note_normal);
        holder.icon.setAlpha(1.0f);
        holder.icon.setEnabled(true);
        holder.icon.setClickable(true);
    }
    
    @Override
    public int getItemViewType(int position){
        // With no list, every position reports type 1; otherwise the item's own type picks the
        // branch in bindNote.
        return notes != null ? notes.get(position).getType() : 1;
    }
    
    @Override
    public int getItemCount() {
        return notes == null ? 0 : notes.size();
    }
    
    /**
     * Also clears the pressed state, so the title does not keep a pressed look once disabled.
     */
    private void disableView(View view){
        if(view != null) {
            view.setEnabled(false);
            view.setFocusable(false);
            view.setClickable(false);
            view.setPressed(false);
        } 
    }
    
    /**
     * Restores only enabled and focusable; clickability removed by disableView stays off.
     */
    private void enableView(View view){
        if(view != null) {
            view.setEnabled(true);
            view.setFocusable(true);
        }
    }
    
    /**
     * Caches the row's child views once, when the item is inflated.
     */
    public static class NoteViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView titleView;
        TextView placeHolder;
        ImageView deleteButton;
        View itemLayout;
        View menuLayout;
        
        public NoteViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            placeHolder = (TextView) itemView.findViewById(R.id.place_holder);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            menuLayout = itemView.findViewById(R.id.menu_layout);
            itemLayout = itemView.findViewById(R.id.layout_item);
        }
    }

    /**
     * onDataChanged follows a status toggle or a note deletion, and onItemDeleted follows every
     * completed swipe.
     */
    public interface NoteActionListener {
        void onNoteClick(int position, Attachment2 item);
        void onDataChanged();
        void onItemDeleted(Attachment2 item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createNoteViewHolder(viewGroup, i);
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates NoteViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindNote((NoteViewHolder)viewHolder, i);
    }
}
