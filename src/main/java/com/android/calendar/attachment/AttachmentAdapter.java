/*
 * Binds each row of an attachment cursor to a list item, choosing one of two layouts from the
 * row's type column. Type 0 rows show a done or normal icon that toggles the row's status; other
 * types show an image or file icon and pass title and edit clicks to the host. Clicks write status
 * changes or deletions straight to the attachments content URI and then call the IAttachment
 * callback; the adapter never re-queries, so the host must swap in a fresh cursor and notify.
 * Swiping uses an ItemHelper touch listener that asks getSwipedLayout for the row under the touch,
 * and read-only mode turns off both swiping and toggling.
 */
package com.android.calendar.attachment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.calendar.R;
import com.velberia.calendar.filemanager.FileManagerUtils;
import com.velberia.calendar.statistic.KSOStatistics;
import com.velberia.mail.utils.LogUtils;
import com.velberia.calendar.provider.CalendarContract2;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentHolder> implements ItemHelper.Callback {
    private static final String TAG = "AttachmentAdapter";
    /**
     * Read by position through AttachmentView.restoreWithCursor, so every bind and type lookup
     * moves this shared cursor; null means an empty list.
     */
    private Cursor mCursor;
    private Context mContext;
    /**
     * When true, swipe menus are refused and the status icon is disabled.
     */
    private boolean mReadOnly;

    /**
     * Receives clicks and deletions; every use checks for null, so without it the edit and title
     * clicks do nothing, while toggles and deletes still write to the provider.
     */
    private IAttachment mAttachmentUpdate;

    private View mLastFocusedView;

    /**
     * Set only in onAttachedToRecyclerView; getSwipedLayout dereferences it, so swiping needs the
     * adapter attached first.
     */
    private RecyclerView mRecycler;

    private int mCurrentPosition = -1;

    public AttachmentAdapter(Context context, Cursor cursor) {
        this.mContext = context;
        this.mCursor = cursor;
    }

    public void setCurrentPosition(int position) {
        mCurrentPosition = position;
    }

    @Override
    public SwipeLayout getSwipedLayout(float x, float y) {
        if (mReadOnly) {
            return null;
        }

        KSOStatistics.onEvent(mContext, "EVENT-VIEW_EVENT_INFO-24");

        SwipeLayout view = (SwipeLayout) mRecycler.findChildViewUnder(x, y);
        if (view == null) {
            return null;
        }
        View v = view.findViewById(R.id.menu_layout);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // Stretches the hidden menu to the row's measured height so the revealed menu fills the
        // whole row.
        params.height = view.getMeasuredHeight();
        v.requestLayout();
        return view;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public void setAttachmentUpdate(IAttachment update) {
        this.mAttachmentUpdate = update;
    }

    /**
     * Only replaces the reference: the old cursor is not closed and the adapter is not notified,
     * so the caller must do both.
     */
    public void swapCursor(Cursor cursor) {
        this.mCursor = cursor;
    }

    public void updateReadOnlyCalendarAttachment(boolean readonly) {
        this.mReadOnly = readonly;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecycler = recyclerView;
        // Each attach adds another ItemHelper, which calls back into getSwipedLayout.
        recyclerView.addOnItemTouchListener(new ItemHelper(mContext, this));
    }

    @Override
    public AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_attachment_item, parent, false);
        final AttachmentHolder holder = new AttachmentHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final AttachmentHolder holder, final int position) {
        final int viewType = getItemViewType(position);
        // getItemViewType has just moved the cursor too; repositioning here makes sure
        // restoreWithCursor reads this row.
        mCursor.moveToPosition(position);
        final AttachmentView attachment = AttachmentView.restoreWithCursor(mCursor);
        if (viewType == 0) {
            // Bit 0 of status marks a note done; for example status 3 gives follow true, and
            // status 0 gives false.
            boolean follow = (attachment.getStatus() & 1) != 0;
            if (follow) {
                holder.mIcon.setImageResource(R.drawable.ic_note_done);
                if (mReadOnly) {
                    holder.mIcon.setEnabled(false);
                }
            } else {
                if (!mReadOnly) {
                    holder.mIcon.setImageResource(R.drawable.ic_note_normal);
                } else {
                    holder.mIcon.setImageResource(R.drawable.ic_note_normal);
                    holder.mIcon.setAlpha(0.3f);
                    holder.mIcon.setEnabled(false);
                    holder.mIcon.setClickable(false);
                }
            }
            // In every branch the icon ends up clickable exactly when the adapter is not
            // read-only.
            holder.mIcon.setClickable(!mReadOnly);
            holder.mIcon.setFocusable(true);
            // Any nonzero status becomes 0, which clears every other flag as well, and 0 becomes
            // 1; for example 3 becomes 0. The value comes from the bind-time snapshot.
            holder.mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int status = attachment.getStatus();
                    if (status != 0) {
                        status = 0;
                    } else {
                        status = 1;
                        KSOStatistics.onEvent(mContext, "EVENT-VIEW_EVENT_INFO-22");
                    }
                    ContentValues values = new ContentValues();
                    values.put("status", status);
                    // Updates the attachment's row by id, then updateDescription lets the host
                    // react.
                    mContext.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, attachment.getId()), values, null, null);
                    if (mAttachmentUpdate != null) {
                        mAttachmentUpdate.updateDescription();
                    }
                }
            });

            holder.mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.w(TAG, "click consumer!");
                }
            });

            holder.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAttachmentUpdate != null) {
                        mAttachmentUpdate.onItemClick(position, attachment);
                        KSOStatistics.onEvent(mContext, "EVENT-VIEW_EVENT_INFO-26");
                    }
                }
            });

            // Done notes take the subtitle color and open ones black, matching the icon state.
            int color;
            if (follow) {
                color = mContext.getResources().getColor(R.color.subtitle_color_normal);
            } else {
                color = mContext.getResources().getColor(R.color.font_black);
            }
            holder.mTitle.setText(attachment.getTitle());
            holder.mTitle.setTextColor(color);
        } else {
            // With no icon link, the icon is chosen from the MIME type inferred from the title;
            // nullToEmpty sends an unknown type to the file icon.
            if (TextUtils.isEmpty(attachment.getIconLink())) {
                final String mime = Strings.nullToEmpty(FileManagerUtils.inferMimeType(attachment.getTitle(), null));
                if (mime.startsWith("image")) {
                    holder.mIcon.setImageResource(R.drawable.ic_attachment_image);
                } else {
                    holder.mIcon.setImageResource(R.drawable.ic_attachment_file);
                }
            } else {
                holder.mIcon.setImageURI(Uri.parse(attachment.getIconLink()));
            }
            // Icons in this layout take no clicks; only the title and edit views react.
            holder.mIcon.setClickable(false);
            holder.mIcon.setFocusable(false);

            holder.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAttachmentUpdate != null) {
                        mAttachmentUpdate.editAttachment(attachment);
                        KSOStatistics.onEvent(mContext, "EVENT-VIEW_EVENT_INFO-26");
                    }
                }
            });

            holder.mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAttachmentUpdate != null) {
                        mAttachmentUpdate.onAttachmentItemClick(position);
                    }
                }
            });

            holder.mTitle.setText(attachment.getTitle());
        }
        // Type 1 rows are soft-deleted by overwriting the whole status with 64, and any other type
        // is removed from the provider. Type 0 deletes also refresh the description before
        // onAttachmentDeleted.
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KSOStatistics.onEvent(mContext, "EVENT-VIEW_EVENT_INFO-25");
                if (attachment.getType() == 1) {
                    // Marked as deleted instead of removing the row
                    ContentValues values = new ContentValues();
                    values.put("status", 64);
                    mContext.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, attachment.getId()), values, null, null);
                } else {
                    mContext.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, attachment.getId()), null, null);
                }
                if (mAttachmentUpdate != null) {
                    if (attachment.getType() == 0) {
                        mAttachmentUpdate.updateDescription();
                    }
                    mAttachmentUpdate.onAttachmentDeleted(attachment);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        AttachmentView attachment;
        int type;
        if (mCursor != null) {
            mCursor.moveToPosition(position);
            attachment = AttachmentView.restoreWithCursor(mCursor);
            type = attachment.getType();
        } else {
            type = 1;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Looks up an inflated item's child views once so that binding does not search for them again.
     */
    public static class AttachmentHolder extends RecyclerView.ViewHolder {
        ImageView mIcon;
        TextView mTitle;
        TextView mPlaceHolder;
        ImageView mDelete;
        ImageView mEdit;

        public AttachmentHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mPlaceHolder = (TextView) itemView.findViewById(R.id.place_holder);
            mDelete = (ImageView) itemView.findViewById(R.id.delete);
            mEdit = (ImageView) itemView.findViewById(R.id.edit);
        }
    }

    /**
     * Implemented by the screen hosting the list; the adapter calls it after each provider write
     * it makes so the host can refresh.
     */
    public interface IAttachment {
        void onAttachmentDeleted(Attachment attachment);
        void editAttachment(Attachment attachment);
        void onAttachmentItemClick(int position);
        void updateDescription();
        void onItemClick(int position, Attachment attachment);

        void onKeyDone(View v);
    }
}
