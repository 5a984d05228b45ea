/*
 * Binds memo rows from a cursor into a RecyclerView and switches behaviour by mode. In mode 0 a
 * tap opens AddMemoActivity with the memo, and a long press starts a drag carrying the Memo, then
 * calls the listener's onBackPressed. In mode 1 each row shows a checkbox, and a tap toggles the
 * memo's id in selectedIds. setMode and swapCursor rebind every row, and the selection survives
 * cursor swaps until mode 0 clears it.
 */
package com.android.calendar.memo;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.calendar.AddMemoActivity;
import com.android.calendar.view.BackPressedListener;
import com.velberia.calendar.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The memo list of the memo drawer. Mode 0: a tap opens the memo for editing and a long press
 * drags it onto the month (the drawer closes so the month shows); mode 1: a tap selects it.
 */
public class MemoAdapter extends RecyclerView.Adapter<MemoAdapter.MemoHolder> {
    private final Context context;
    private Cursor cursor;
    private int mode = 0;
    private BackPressedListener listener;
    /**
     * This is a live set of selected ids that is public and is also returned as is by
     * getSelectedIds, so callers see and change the same set.
     */
    public final Set<Long> selectedIds = new HashSet<Long>();

    public MemoAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Leaving selection mode drops the selection, and the full rebind then shows or hides
        // every checkbox.
        if (mode == 0) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    public void setListener(BackPressedListener listener) {
        this.listener = listener;
    }

    public void swapCursor(Cursor newCursor) {
        // Swapping in the current cursor does nothing. The old cursor is not closed here, so
        // whoever opened it must close it.
        if (cursor == newCursor) {
            return;
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public MemoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_memo, parent, false);
        return new MemoHolder(view);
    }

    @Override
    public void onBindViewHolder(final MemoHolder holder, int position) {
        // A missing cursor, or a position past its rows, leaves the holder's previous content in
        // place.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        // Each bind builds a fresh Memo that the listeners below capture, so a recycled holder
        // always acts on the memo bound to it last.
        final Memo memo = Memo.fromCursor(cursor);
        holder.textView.setText(memo.getDescription());
        holder.checkBox.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedIds.contains(memo.getId()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1) {
                    // remove returns false when the id was not selected, so a single tap toggles
                    // the selection either way.
                    if (!selectedIds.remove(memo.getId())) {
                        selectedIds.add(memo.getId());
                    }
                    holder.checkBox.setChecked(selectedIds.contains(memo.getId()));
                } else {
                    Intent intent = new Intent(context, AddMemoActivity.class);
                    intent.putExtra("extra_memo", memo);
                    context.startActivity(intent);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In mode 1 the long press is not consumed.
                if (mode != 0) {
                    return false;
                }
                // The Memo travels as the drag's local state and its description as plain text.
                // The listener's onBackPressed runs after the drag starts, so the drawer can close
                // and show the month.
                v.startDrag(ClipData.newPlainText("memo", memo.getDescription()),
                        new View.DragShadowBuilder(v), memo, 0);
                if (listener != null) {
                    listener.onBackPressed();
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so the list never reads rows from it.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    static class MemoHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final CheckBox checkBox;

        MemoHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.memo_text);
            checkBox = (CheckBox) itemView.findViewById(R.id.memo_check);
        }
    }
}
