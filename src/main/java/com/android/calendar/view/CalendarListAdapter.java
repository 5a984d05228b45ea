/*
 * Binds a cursor of calendar rows to list items, each showing the display name, a colored checkbox
 * for the visible flag and an optional creator line. newView inflates the row layout and tags it
 * with an empty CalendarItemHolder. bindView fills that holder from the current cursor row, sets
 * the texts, colors and check state, and attaches click handlers. Toggling the checkbox or its
 * container reports the row id and the new checked state to the CalendarItemListener and sends one
 * of two analytics events. Tapping the details image reports the id and the image view. Creator
 * names come from a LongSparseArray that setCreatorNames can replace.
 */
package com.android.calendar.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.utils.CalendarColorUtils;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.DifferentColorCheckBox;
import com.velberia.crypto.StringUtils2;

public class CalendarListAdapter extends CursorAdapter {
    private CalendarItemListener listener;
    private LayoutInflater inflater;
    /**
     * Maps a numeric creator id to the name shown on the row; a null or empty map hides the
     * creator line on every row.
     */
    private LongSparseArray<String> creatorNames;
    private Context context;
    public CalendarListAdapter(Context context, Cursor cursor, CalendarItemListener listener, LongSparseArray<String> creatorNames) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter register a content observer on the
        // cursor, so changes to the cursor are reported to the adapter.
        super(context, cursor,FLAG_REGISTER_CONTENT_OBSERVER);
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        this.creatorNames = creatorNames;
        this.context = context;
    }

    /**
     * Only rows bound after this call read the new map; rows already bound keep their text until
     * they are rebound.
     */
    public void setCreatorNames(LongSparseArray<String> creatorNames) {
        this.creatorNames = creatorNames;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_calendar, parent,false);
        // The holder starts empty, and bindView looks up its views again on every bind.
        view.setTag(new CalendarItemHolder());
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CalendarItemHolder holder = (CalendarItemHolder) view.getTag();
        if (cursor != null){
            // getColumnIndex yields -1 for a missing column, while the three getColumnIndexOrThrow
            // lookups below throw IllegalArgumentException instead.
            String calName = cursor.getString(cursor.getColumnIndex("calendar_displayName"));
            int color = cursor.getInt(cursor.getColumnIndex("calendar_color"));
            final long id = cursor.getLong((cursor.getColumnIndexOrThrow("_id")));
            int visible = cursor.getInt((cursor.getColumnIndexOrThrow("visible")));
            String creatorId = cursor.getString((cursor.getColumnIndexOrThrow("creator")));
            holder.checkBox = (DifferentColorCheckBox) view.findViewById(R.id.calendar_check_box_id);
            holder.contentText = (TextView) view.findViewById(R.id.calendar_text_content_id);
            holder.checkBoxContainer = (LinearLayout) view.findViewById(R.id.item_check_box_linear);
            holder.detailsImage = (ImageView) view.findViewById(R.id.calendar_item_details_image);
            holder.creatorText = (TextView) view.findViewById(R.id.create_name_text);
            holder.contentText.setText(calName);
            // A blank creator hides the line. A non-numeric id fails to parse and stays 0, so
            // "abc" also hides it. "42" shows the formatted name only if the map has an entry for
            // 42.
            if (StringUtils2.isNotBlank(creatorId)) {
                long creatorIdLong = 0;
                try {
                    creatorIdLong = Long.parseLong(creatorId);
                } catch (Exception e) {

                }
                if (0 == creatorIdLong || null == creatorNames || creatorNames.size() <= 0) {
                    holder.creatorText.setVisibility(View.GONE);
                } else {
                    String creatorName = creatorNames.get(creatorIdLong);
                    if ( null != creatorName) {
                        holder.creatorText.setText(String.format(this.context.getResources().getString(R.string.create_calendar_name_text), creatorNames.get(creatorIdLong)));
                        holder.creatorText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                holder.creatorText.setVisibility(View.GONE);
            }
            // A color of 0 falls back to a fixed literal color for both fill and stroke; any other
            // value goes through CalendarColorUtils.getDisplayColor first.
            if (color != 0) {
                holder.checkBox.setFillColor(CalendarColorUtils.getDisplayColor(color));
                holder.checkBox.setStrokeColor(CalendarColorUtils.getDisplayColor(color));
            } else {
                holder.checkBox.setFillColor(Color.parseColor("#43a4ef"));
                holder.checkBox.setStrokeColor(Color.parseColor("#43a4ef"));
            }

            // Only visible == 1 counts as checked, and setChecked is called only when the box's
            // current state differs from the row's.
            if (1 == visible) {
                if (!holder.checkBox.checked) {
                    holder.checkBox.setChecked(true,false);
                }
            } else {
                if (holder.checkBox.checked) {
                    holder.checkBox.setChecked(false,false);
                }
            }

            // This handler flips the box first and then reads checked, so the listener and
            // analytics get the state after the toggle. An unchecked box becomes true and fires
            // drawEvent06; a checked box becomes false and fires drawEvent07.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.toggle(true);
                    if (null != listener){
                        listener.onCheckChanged(id,holder.checkBox.checked);
                    }
                    if (holder.checkBox.checked) {
                        AnalyticsSender.sendEvent(CalendarListAdapter.this.context, CalendarEvents.CalendarDrawEvents.drawEvent06);
                    } else {
                        AnalyticsSender.sendEvent(CalendarListAdapter.this.context,CalendarEvents.CalendarDrawEvents.drawEvent07);
                    }
                }
            });

            // Tapping anywhere in the container behaves exactly like tapping the checkbox.
            holder.checkBoxContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.toggle(true);
                    if (null != listener){

                        listener.onCheckChanged(id,holder.checkBox.checked);
                    }
                    if (holder.checkBox.checked) {
                        AnalyticsSender.sendEvent(CalendarListAdapter.this.context, CalendarEvents.CalendarDrawEvents.drawEvent06);
                    } else {
                        AnalyticsSender.sendEvent(CalendarListAdapter.this.context,CalendarEvents.CalendarDrawEvents.drawEvent07);
                    }
                }
            });

            // The id captured here comes from this bind, so a recycled row reports the id of the
            // row it was last bound to.
            holder.detailsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener){
                        listener.onDetailsClick(id,holder.detailsImage);
                    }
                }
            });

        }
    }
}
