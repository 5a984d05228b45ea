/*
 * Binds agenda cursor rows to list items whose EventItemView shows title, color, time and
 * location. Each bind reads fixed cursor column positions and reuses or creates a ViewHolder
 * stored in the row's tag before filling the view. The adapter shares one Time, one StringBuilder
 * and the Formatter writing into it across all binds, so binds must not run concurrently. setQuery
 * changes the text matched against titles on later binds.
 */
package com.android.calendar.agenda;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.agenda.customitem.DateView;
import com.android.calendar.agenda.customitem.EventItemView;
import com.velberia.calendar.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter for Agenda view.
 */
public class AgendaAdapter extends ResourceCursorAdapter {

    /**
     * Handed to CalendarColorUtils.getTimeZone; when run it calls notifyDataSetChanged so every
     * visible row rebinds.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };
    private final String noTitleLabel;
    private final StringBuilder builder;
    private final String allDayLabel;
    /**
     * Writes into builder, so formatted output lands there and builder has to be cleared before
     * each use.
     */
    private final Formatter formatter;

    private Time time;
    private String searchQuery;

    public AgendaAdapter(Context context, int resourceId) {
        // Starts with no cursor; rows appear only once one is supplied.
        super(context, resourceId, null);
        Resources resources = context.getResources();
        noTitleLabel = resources.getString(R.string.no_title_label);
        builder = new StringBuilder(50);
        allDayLabel = resources.getString(R.string.all_day);
        formatter = new Formatter(builder, Locale.getDefault());
        time = new Time();
    }

    public void setQuery(String query) {
        // Trimmed so surrounding spaces don't affect matching; an all-space query becomes empty
        // and turns matching off.
        searchQuery = query == null ? null : query.trim();

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        int hasAttendees;
        // Column 19 counts as attendee data only when it is exactly 1; any other value becomes 0.
        hasAttendees = cursor.getInt(19); // has attendee data
        hasAttendees = hasAttendees == 1 ? 1 : 0;
        String location = cursor.getString(2);

        boolean allDay = cursor.getInt(3) != 0;
        long start = cursor.getLong(7);
        long end = cursor.getLong(8);
        long eventId = cursor.getLong(9);
        int selfColor = cursor.getInt(5);
        int color = CalendarColorUtils.getDisplayColor(selfColor);
        Context mContext = context;
        String title = cursor.getString(1);
        String timezone = cursor.getString(16);
        // Uses the gmtoff of the shared Time, refreshed here before each bind.
        time.setToNow();
        // sameDay decides below whether a time range is shown or the row is drawn as all-day.
        boolean sameDay = CalendarColorUtils.isSameDay(start, end, false, time.gmtoff);

        ViewHolder holder = null;
        // Reuses the holder of a recycled row; a view without one gets a new holder whose child
        // views are looked up once.
        if (view.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) view.getTag();
        }
        if (holder == null) {
            holder = new ViewHolder();
            view.setTag(holder);
            holder.itemView = view;
            holder.findViews();
        }
        holder.eventId = eventId;
        holder.startTime = start;
        holder.allDay = allDay;

        holder.eventView.setBgColor(color);
        String eventTitle;
        // Null or empty titles show the no-title label.
        if (title == null || title.length() == 0) {
            eventTitle = noTitleLabel;
        } else {
            eventTitle = title;
        }
        if (!TextUtils.isEmpty(searchQuery)) {
            SpannableString sp = new SpannableString(eventTitle);
            int highlightColor = context.getResources().getColor(R.color.bottom_status_text);
            ForegroundColorSpan span = new ForegroundColorSpan(highlightColor);

            int start2 = 0;
            int index = -1;
            // Scans case-insensitively and resumes after each match so matches don't overlap:
            // query "ab" in "Abab" matches at 0 and 2. Because the query is non-empty, start2
            // always moves forward.
            while (start2 != -1 && start2 < eventTitle.length()) {
                index = eventTitle.toLowerCase().indexOf(searchQuery.toLowerCase(), start2);
                if (index == -1) {
                    break;
                }
                sp.setSpan(span, index, index + searchQuery.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                start2 = index + searchQuery.length();
            }
            holder.eventView.setTitle(sp.toString());
        } else {
            holder.eventView.setTitle(eventTitle);
        }

        // Timed events spanning more than one day are shown like all-day ones, with no time range.
        if (allDay || !sameDay) {
            holder.eventView.setAllDay(true);
        } else {
            holder.eventView.setAllDay(false);
            time.setToNow();
            // Clears the previous bind's output, since formatter appends into builder.
            builder.setLength(0);
            String localTimezone = CalendarColorUtils.getTimeZone(mContext, refreshRunnable);
            int flags = DateFormat.is24HourFormat(mContext)
                    ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR
                    : DateUtils.FORMAT_SHOW_TIME;
            DateUtils.formatDateRange(mContext, formatter, start, end, flags, localTimezone);
            // When the device zone differs from the event's stored zone, a short zone name in
            // parentheses is appended to the range.
            if (!TextUtils.equals(localTimezone, timezone)) {

                time.set(start);
                TimeZone tz = TimeZone.getTimeZone(localTimezone);
                // TimeZone.getTimeZone returns GMT for IDs it cannot resolve, so in that case the
                // raw zone string is shown; time.isDst, taken from start, picks the daylight or
                // standard name.
                String tzDisplay = (tz == null || tz.getID().equals("GMT")) ?
                        localTimezone :
                        tz.getDisplayName(time.isDst != 0, TimeZone.SHORT);
                builder.append(" (").append(tzDisplay).append(")");
            }

            String time = builder.toString();
            if (!TextUtils.isEmpty(time) && time.contains("至")) {
                time = time.replace("至", " - ");
            }
            holder.eventView.setTime(time);
        }

        // Location and organizer are shown only for events with attendee data and a non-empty
        // location; otherwise both are cleared so a recycled row keeps nothing from its previous
        // event.
        if (hasAttendees == 1 && location != null && location.length() > 0) {

            String eventOrganizerDisplayName = cursor.getString(18);

            holder.eventView.setLocationAndOrganizer(location, eventOrganizerDisplayName);

        } else {
            holder.eventView.setLocationAndOrganizer(null, null);
        }
    }

    /**
     * Per-row cache of looked-up views plus the event id, start time and all-day flag written on
     * each bind.
     */
    static class ViewHolder {
        View itemView;
        DateView dateView;
        EventItemView eventView;

        ImageView dustbinIcon;
        ImageView finishIcon;

        long eventId;
        long startTime;
        boolean allDay;
        int position;

        boolean finished;
        boolean selected = false;

        // The older row's separate views, used by AttendeeRequestTask, ExpandDataRequestTask and
        // SubEventAsyncTask; agenda_item_2 draws these inside eventView, so here they stay null.
        TextView agenda_item_title;
        TextView agenda_item_subtitle;
        TextView agenda_item_time;
        ImageView agenda_item_has_attendee;
        ImageView agenda_item_is_repeat;
        View agenda_item_subevent_area;
        TextView agenda_item_subevent_time;
        TextView agenda_item_subevent_title;
        WeakReference<SubEventAsyncTask> mEventRef;

        /**
         * Keeps the time text clear of the attendee and repeat icons shown at the row's end.
         */
        void adjustTimeArea() {
            // Sets the end padding to the summed widths of the visible icons, e.g. two visible
            // 40px icons give 80, while keeping start, top and bottom padding.
            if (agenda_item_time == null) {
                return;
            }
            int end = 0;
            if (agenda_item_has_attendee != null && agenda_item_has_attendee.getVisibility() == View.VISIBLE) {
                end += agenda_item_has_attendee.getWidth();
            }
            if (agenda_item_is_repeat != null && agenda_item_is_repeat.getVisibility() == View.VISIBLE) {
                end += agenda_item_is_repeat.getWidth();
            }
            agenda_item_time.setPaddingRelative(agenda_item_time.getPaddingStart(),
                    agenda_item_time.getPaddingTop(), end, agenda_item_time.getPaddingBottom());
        }

        public void findViews() {
            // Looks up views by ID once per holder; the casts expect the row layout to use these
            // view classes.
            eventView = (EventItemView) itemView.findViewById(R.id.agenda_content);
            dateView = (DateView) itemView.findViewById(R.id.date_view);
            dustbinIcon = (ImageView) itemView.findViewById(R.id.icon_dustbin);
            finishIcon = (ImageView) itemView.findViewById(R.id.icon_finish);
        }
    }

}
