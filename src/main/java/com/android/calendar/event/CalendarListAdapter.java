/*
 * Binds each row of a calendar cursor to a list item: the calendar's colour swatch, its display
 * name (or its raw name when that is empty) and, when known, its creator's user name from the
 * creators map. One selectedPosition marks the ticked row. A tap updates it and reports the
 * position and the parsed calendar to the listener, if one is set. setCreators redraws the rows,
 * while setSelectedPosition and a tap do not refresh the list themselves.
 */
package com.android.calendar.event;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.calendar.CalendarModel;
import com.velberia.calendar.R;

import java.util.Collections;
import java.util.Map;

/**
 * The calendars an event can go in (rows of CalendarColumns.projection): colour, name and the
 * name of the calendar's creator; the selected one is ticked, a tap picks one.
 */
public class CalendarListAdapter extends ResourceCursorAdapter {

    public interface CalendarItemListener {
        void onCalendarSelected(int position, CalendarModel calendar);
    }

    private Map<String, String> creators = Collections.emptyMap();
    /**
     * -1 means no row is ticked, because cursor positions start at 0.
     */
    private int selectedPosition = -1;
    private CalendarItemListener listener;

    public CalendarListAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor, 0);
    }

    /** User ids to user names. */
    public void setCreators(Map<String, String> creators) {
        this.creators = creators;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setListener(CalendarItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int position = cursor.getPosition();
        final CalendarModel calendar = CalendarModel.restoreContentWithCursor(cursor);
        ((ImageView) view.findViewById(R.id.calendar_color)).setImageDrawable(
                new ColorDrawable(calendar.getColor()));
        String name = calendar.getDisplayName();
        ((TextView) view.findViewById(R.id.calendar_name)).setText(
                TextUtils.isEmpty(name) ? calendar.getName() : name);
        TextView creatorView = (TextView) view.findViewById(R.id.calendar_creator);
        // A calendar with no creator, or one missing from the map, gets null text, and its creator
        // line is hidden with GONE so it takes no space.
        String creator = calendar.getCreator() == null ? null : creators.get(calendar.getCreator());
        creatorView.setText(creator);
        creatorView.setVisibility(TextUtils.isEmpty(creator) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.calendar_checked).setVisibility(
                position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field changes here, so rows already drawn keep their old tick until the
                // adapter binds them again.
                selectedPosition = position;
                if (listener != null) {
                    listener.onCalendarSelected(position, calendar);
                }
            }
        });
    }
}
