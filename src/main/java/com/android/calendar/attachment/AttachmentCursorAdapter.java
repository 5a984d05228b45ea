/*
 * Shows the rows of an attachments cursor in a RecyclerView, binding each row either as a note
 * (type 0) or as a file attachment, using one item layout for both. Each bind reads the row
 * through AttachmentInfo.fromCursor. For notes, it wires the check icon to toggle the row's status
 * in the content provider. It also attaches a swipe behavior whose dismiss opens a confirmation
 * dialog before deleteAttachment updates or deletes the row. The select and edit flags, set from
 * outside, decide which icons and clicks stay live and whether swiping is allowed. Changes go back
 * through AttachmentActionListener, since this adapter never requeries the cursor.
 */
package com.android.calendar.attachment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.agenda.customitem.SwipeDismissBehavior;
import com.google.common.base.Strings;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.crypto.FileUriUtils;
import com.velberia.calendar.provider.CalendarContract2;

public class AttachmentCursorAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Rows are read by fixed column index in AttachmentInfo.fromCursor, so this cursor must carry
     * those sixteen columns in that order.
     */
    private Cursor cursor;
    private AttachmentActionListener listener;
    private boolean selectMode;
    private boolean editMode;
    
    private int selectedPosition = RecyclerView.NO_POSITION;
    
    public Cursor getCursor() {
        return cursor;
    }
    
    public void setListener(AttachmentActionListener listener) {
        this.listener = listener;
    }

    public AttachmentCursorAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }
    
    /**
     * Only swaps the reference: the previous cursor is not closed and no change is notified, so
     * the caller keeps ownership of both cursors and must trigger a rebind itself.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Like setSelectMode, this only stores the flag; rows keep their old icons, click handling and
     * swipe state until they are bound again.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
    
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * The type argument is ignored: notes and attachments share layout_attachment_item, and
     * bindAttachment tells them apart.
     */
    public AttachmentViewHolder createAttachmentViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_attachment_item, parent, false);
        return new AttachmentViewHolder(itemView);
    }

    /**
     * Each bind creates fresh click listeners and a fresh swipe behavior that capture this
     * position and this row snapshot, so later clicks and swipes report the values as they were at
     * bind time.
     */
    public void bindAttachment(final AttachmentViewHolder viewHolder, final int position) {
        final int type = getItemViewType(position);
        // getItemViewType already moved the cursor, but the move must stay right before fromCursor
        // because that method reads whichever row the cursor currently sits on.
        cursor.moveToPosition(position);
        final AttachmentInfo info = AttachmentInfo.fromCursor(cursor);
        if(type == 0){
            // for Note
            boolean done = (info.getStatus() & 1) != 0;
            if(done){
                // A done note's icon stays enabled only outside both select and edit mode.
                if(!selectMode && !editMode){
                    viewHolder.icon.setEnabled(true);
                    viewHolder.icon.setClickable(true);
                }else{
                    viewHolder.icon.setEnabled(false);
                    viewHolder.icon.setClickable(false);
                }
                viewHolder.icon.setImageResource(R.drawable.ic_note_done);
            }
            else {
                // An open note's icon is dimmed to 0.3 alpha and disabled in select or edit mode,
                // and shown at full alpha otherwise; both helpers also set the image.
                if(!editMode){
                    if(selectMode){
                        dimIcon(viewHolder);
                    }
                    else{
                        restoreIcon(viewHolder);
                    }
                }else{
                    dimIcon(viewHolder);
                }
            }
            // These run after the branches above, so every note icon ends up clickable and
            // focusable; the branches differ only in image, alpha and enabled state.
            viewHolder.icon.setClickable(true);
            viewHolder.icon.setFocusable(true);
            viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any nonzero status is written back as 0 and only 0 becomes 1: status 3
                    // becomes 0, while status 0 becomes 1 and sends the analytics event.
                    int newStatus = 1;
                    if(info.getStatus() != 0) {
                        newStatus = 0;
                    }else{
                        AnalyticsSender.sendEvent(context,"EVENT-VIEW_EVENT_INFO-22");
                    }
                    ContentValues values = new ContentValues();
                    values.put("status", newStatus);
                    // The provider row is updated by id; this adapter's cursor is not requeried,
                    // so onDataChanged is the listener's cue to reload.
                    context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, info.getId()), values, null, null);
                    if(listener != null) {
                        listener.onDataChanged();
                    }
                }
            });
            // Done notes get the subtitle color and open notes black, so the title dims along with
            // the icon.
            int subColor = done ? context.getResources().getColor(R.color.subtitle_color_normal) :
                context.getResources().getColor(R.color.font_black);
            viewHolder.titleView.setText(info.getFileName());
            viewHolder.titleView.setTextColor(subColor);
        }else{
            // for attachment
            if(TextUtils.isEmpty(info.getThumbUrl())){
                String mimeType = FileUriUtils.resolveMimeType(info.getFileName(), null);
                if (Strings.nullToEmpty(mimeType).startsWith("image")) {
                    viewHolder.icon.setImageResource(R.drawable.ic_attachment_image);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.ic_attachment_file);
                }
            }else{
                viewHolder.icon.setImageURI(Uri.parse(info.getThumbUrl()));
            }
            // Attachment icons take no clicks, so only the row layout reacts for them.
            viewHolder.icon.setClickable(false);
            viewHolder.icon.setFocusable(false);
            viewHolder.titleView.setText(info.getFileName());
        }
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside select and edit mode, every row reports clicks, and the analytics event
                // is sent only when a listener is set. In either mode, a note's title is disabled
                // and the click goes nowhere, while other types still reach the listener without
                // the event.
                if(!selectMode && !editMode) {
                    enableView(viewHolder.titleView);
                    if(listener != null){
                        listener.onItemClick(position, info);
                        AnalyticsSender.sendEvent(context,"EVENT-VIEW_EVENT_INFO-26");
                    }
                } else {
                    if(info != null){
                        if(info.getType() == 0) {
                            disableView(viewHolder.titleView);
                        } else {
                            enableView(viewHolder.titleView);
                            if(listener != null){
                                listener.onItemClick(position, info);
                            }
                        }
                    }
                }
            }
        });
        final CustomSwipeDismissBehavior customSwipeDismissBehavior = new CustomSwipeDismissBehavior();
        customSwipeDismissBehavior.setSwipeDirection(0);
        customSwipeDismissBehavior.setStartAlphaSwipeDistance(0.5f);
        customSwipeDismissBehavior.setEndAlphaSwipeDistance(1.0f);
        // A completed swipe opens the delete dialog for this row; drag progress only rescales the
        // delete button.
        customSwipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view, int viewState) {
                showDeleteDialog(position, info, view, viewHolder.deleteButton);
            }

            @Override
            public void onDragStateChanged(int viewState) {

            }

            @Override
            public void onSwipeProgress(float scaleFactorDelta, int viewState) {
                // The delete button is scaled by the absolute progress, so a delta of -0.4 and one
                // of 0.4 both give a scale of 0.4 whichever way the row moves.
                if(scaleFactorDelta >= 0){
                    viewHolder.deleteButton.setScaleX(scaleFactorDelta);
                    viewHolder.deleteButton.setScaleY(scaleFactorDelta);
                }
                else{
                    viewHolder.deleteButton.setScaleX(-scaleFactorDelta);
                    viewHolder.deleteButton.setScaleY(-scaleFactorDelta);
                }
            }
        });
        
        // The cast requires layout_item to be a direct child of a CoordinatorLayout; with any
        // other parent the params have another type and binding throws.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewHolder.itemLayout.getLayoutParams();
        layoutParams.setBehavior(customSwipeDismissBehavior);
        // Called after the behavior is attached and, like NoteListAdapter, passes true outside
        // select and edit mode.
        customSwipeDismissBehavior.setSwipeEnabled(!selectMode && !editMode);
    }
    
    /**
     * Asks for confirmation after a swipe. The negative button and a cancelled dialog both call
     * resetSwipeState to bring back the swiped row and its delete button; only the positive button
     * deletes.
     */
    private void showDeleteDialog(int position, final AttachmentInfo info, final View swipedView, final View deleteButton) {
        final BottomActionDialog dialog = new BottomActionDialog(context);
        dialog.init();
        dialog.setContentText(R.string.delete_this_attachment);
        dialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomSwipeDismissBehavior.resetSwipeState(swipedView, deleteButton);
                dialog.dismissDialog();
            }
        });
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CustomSwipeDismissBehavior.resetSwipeState(swipedView, deleteButton);
            }
        });
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is deleted before the dialog closes; the swiped view is not reset on
                // this path, since the row is expected to go away.
                deleteAttachment(info);
                dialog.dismissDialog();
            }
        });
        dialog.showDialog();
    }
    
    /**
     * Changes the provider first and then tells the listener: onDataChanged only for notes, and
     * onItemDeleted for every type.
     */
    private void deleteAttachment(AttachmentInfo info) {
        AnalyticsSender.sendEvent(context,"EVENT-VIEW_EVENT_INFO-25");
        if(info.getType() == 1){
            // Attachments with a remote url are only marked for deletion; the others are deleted directly
            if(!TextUtils.isEmpty(info.getRemoteUrl())){
                ContentValues values = new ContentValues();
                values.put("status", 64);
                context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, info.getId()), values, null, null);
            }else{
                context.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, info.getId()), null, null);
            }
        }
        else{
            // Rows of any type other than 1, notes included, are only marked with status 64 here
            // and never deleted.
            ContentValues values = new ContentValues();
            values.put("status", 64);
            context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, info.getId()), values, null, null);
        }
        if(listener != null){
            if(info.getType() == 0) {
                listener.onDataChanged();
            }
            listener.onItemDeleted(info);
        }
    }
    
    /**
     * Sets the not-done image as well, which is why the open-note branch of bindAttachment needs
     * no separate image call.
     */
    private void dimIcon(AttachmentViewHolder viewHolder){
        viewHolder.icon.setImageResource(R.drawable.ic_note_normal);
        viewHolder.icon.setAlpha(0.3f);
        viewHolder.icon.setEnabled(false);
        viewHolder.icon.setClickable(false);
    }
    
    private void restoreIcon(AttachmentViewHolder viewHolder){
        viewHolder.icon.setImageResource(R.drawable.ic_note_normal);
        viewHolder.icon.setAlpha(1.0f);
        viewHolder.icon.setEnabled(true);
        viewHolder.icon.setClickable(true);
    }
    
    @Override
    public int getItemViewType(int position){
        if(cursor != null){
            cursor.moveToPosition(position);
            AttachmentInfo attachmentView = AttachmentInfo.fromCursor(cursor);
            return attachmentView.getType();
        }
        return 1;
    }
    
    @Override
    public int getItemCount() {
        // A null cursor shows an empty list instead of failing.
        return cursor == null ? 0 : cursor.getCount();
    }
    
    /**
     * Also clears the pressed state, so a tapped title does not keep its pressed look once
     * disabled.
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
     * Restores only enabled and focusable; clickable and pressed stay as disableView left them.
     */
    private void enableView(View view){
        if(view != null) {
            view.setEnabled(true);
            view.setFocusable(true);
        }
    }
    
    /**
     * Looks up the child views once per inflated item, so rebinding a recycled row does not repeat
     * findViewById.
     */
    public static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView titleView;
        TextView placeHolder;
        ImageView deleteButton;
        LinearLayout menuLayout;
        View itemLayout;
        
        public AttachmentViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            placeHolder = (TextView) itemView.findViewById(R.id.place_holder);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            menuLayout = (LinearLayout) itemView.findViewById(R.id.menu_layout);
            itemLayout = itemView.findViewById(R.id.layout_item);
        }
    }

    /**
     * onDataChanged follows a status toggle or a note deletion, and onItemDeleted follows every
     * confirmed deletion; the items passed are AttachmentInfo objects read from the cursor.
     */
    public interface AttachmentActionListener {
        void onItemClick(int position, Attachment2 item);
        void onItemDeleted(Attachment2 attachment2);
        void onDataChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createAttachmentViewHolder(viewGroup, type);
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates AttachmentViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindAttachment((AttachmentViewHolder)viewHolder, position);
    }
}
