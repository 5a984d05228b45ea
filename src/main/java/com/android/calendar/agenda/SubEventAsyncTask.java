/*
 * For a group event row in the agenda, finds one sub-event on the row's day and fills the holder's
 * sub-event time and title, hiding that area when none is found. loadSubEvent keeps a weak
 * reference to the running task in the holder and tags the time view with the row; binding a
 * different row cancels the old task. getSubEvent queries non-deleted sub-events linked through
 * group_event_local_id that overlap the row's local day, then picks one through SubEvent. On past
 * days it keeps the latest start, on future days the earliest. Today it keeps the next upcoming
 * start, or if none, the most recently started.
 */
package com.android.calendar.agenda;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;
import android.view.View;

import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.agenda.AgendaAdapter.ViewHolder;
import com.android.calendar.agenda.AgendaByDayAdapter.RowInfo;
import com.android.utils.CalendarDateUtils;

import java.lang.ref.WeakReference;
import java.util.TimeZone;
import com.velberia.calendar.provider.CalendarContract2;

public class SubEventAsyncTask extends AsyncTask<RowInfo, Void, String[]> {

	private static final String BETWEEN = " between ";
	private static final String OR = " or ";
	private static final String AND = " and ";
	private ViewHolder mEventViewHolder;
    private Context mContext;
	private String mTimeZone;

	public SubEventAsyncTask(ViewHolder viewHolder, Context context,
			String tz) {
		this.mEventViewHolder = viewHolder;
		this.mContext = context;
		this.mTimeZone = tz;
	}

	public static void loadSubEvent(Context context, RowInfo row, String timezone,
			ViewHolder viewHolder) {
		if(cancelIfNecessary(row, viewHolder)){
			SubEventAsyncTask ses = new SubEventAsyncTask(viewHolder,
					context,timezone);
			// The holder keeps only a weak reference, so getEventTask returns null once the task
			// has been collected.
			viewHolder.mEventRef = new WeakReference<SubEventAsyncTask>(ses);
			viewHolder.agenda_item_subevent_time.setTag(row);
			ses.execute(row);
		}
	}

	private static SubEventAsyncTask getEventTask(ViewHolder holder) {
		SubEventAsyncTask result = null;
		if (holder != null && holder.mEventRef != null) {
			result = holder.mEventRef.get();
		}
		return result;
	}
	
	/**
	 * Returns true when a new task must start: no live task, or the old one was for another row
	 * and has just been cancelled; false when a live task was already started for this same row
	 * object.
	 */
	private static boolean cancelIfNecessary(RowInfo row, ViewHolder viewHolder){
		boolean noneProcessedTask = true;
    	SubEventAsyncTask oldTask = getEventTask(viewHolder);
    	if (oldTask != null) {
    		if(viewHolder.agenda_item_subevent_time.getTag() != null 
    				&& viewHolder.agenda_item_subevent_time.getTag() == row){
    			noneProcessedTask = false;
    		}else{
    			oldTask.cancel(true);
    		}
    	}
    	return noneProcessedTask;
    }
	
	@Override
	protected String[] doInBackground(RowInfo... params) {
		String[] subEvent = null;
		// No argument yields null, which onPostExecute turns into a hidden area.
		if (params == null || params.length < 1) {
            return subEvent;
        }
        final RowInfo event = params[0];
		subEvent = getSubEvent(mContext, event, mTimeZone);
		return subEvent;
	}

	@Override
	protected void onPostExecute(String[] subEventInfo) {
		// A cancelled task leaves the views alone for the task that replaced it.
		if (isCancelled() || mEventViewHolder == null) {
            return;
        }
        if (subEventInfo != null) {
        	mEventViewHolder.agenda_item_subevent_area.setVisibility(View.VISIBLE);
			mEventViewHolder.agenda_item_subevent_time.setText(subEventInfo[0]);
			mEventViewHolder.agenda_item_subevent_title.setText(subEventInfo[1]);
		} else {
			mEventViewHolder.agenda_item_subevent_area.setVisibility(View.GONE);
        }
	}

	/**
	 * 获取子日程的时间和标题
	 * @return String[2]:String[0]子日程的时间；String[1]子日程的title
	 */
	private static String[] getSubEvent(Context context,RowInfo row, String timezone) {
        // Used only for its gmtoff, to find today's Julian day in the default zone.
        Time currentTime = new Time(TimeZone.getDefault().getID());
        long currentTimeInMillis = System.currentTimeMillis();
        currentTime.set(currentTimeInMillis);
        // The window covers the local day of the row, e.g. day J to J+1.
        int dayJulianDayOfGroupEvent = row.mDay;
        Time timeBeginTime = new Time();
        // The window runs from the start of day J to the start of day J+1, and the where clause
        // keeps events overlapping it.
        long beginTimeDayMillis = timeBeginTime.setJulianDay(dayJulianDayOfGroupEvent);
        Time endTime = new Time();
        long endTimeMillis = endTime.setJulianDay(dayJulianDayOfGroupEvent + 1);
        StringBuilder sb_where = new StringBuilder();
		sb_where.append("group_event_local_id").append("=? and ")
		.append("deleted").append("=0")
		.append(AND).append("( ")
		.append("dtstart").append(" < ").append(endTimeMillis)
		.append(AND).append("dtend").append(" >= ").append(beginTimeDayMillis)
		.append(" )");
		
		String where = sb_where.toString();
        Cursor cursor = context.getContentResolver().query(
                CalendarContract2.CalendarColumns2.contentUri,
                new String[] { "title", 
                		"dtstart",
						"dtend",
						"allDay", },
				where,
                new String[] { String.valueOf(row.mEventId) },
                "dtstart" + " ASC");
		if (cursor != null) {
			try {
			    SubEvent nearestSubEvent = new SubEvent();
				int currentJulianDay = Time.getJulianDay(currentTimeInMillis, currentTime.gmtoff);
				boolean beforeCurrentDay = row.mDay < currentJulianDay;
				// Distances are measured from the end of a past day, from now on today, and from
				// the start of a future day.
				long base = beforeCurrentDay ? endTimeMillis : (row.mDay == currentJulianDay ? currentTimeInMillis : beginTimeDayMillis);
				while (cursor.moveToNext()) {
					String title = cursor.getString(cursor.getColumnIndex("title"));
					long startTimeInMillis = cursor.getLong(cursor.getColumnIndex("dtstart"));
					long endTimeInMillis = cursor.getLong(cursor.getColumnIndex("dtend"));
					boolean allDay = cursor.getInt(cursor.getColumnIndex("allDay")) != 0;
					// All-day start and end are converted to local millis through
					// CalendarColorUtils, using a Time set to base in the given zone.
					if(allDay){
						Time startTime = new Time(timezone);
						startTime.set(base);
						startTimeInMillis = CalendarColorUtils.toLocalAllDayMillis(startTime, startTimeInMillis, timezone);
						endTimeInMillis = CalendarColorUtils.toLocalAllDayMillis(startTime, endTimeInMillis, timezone);
					}else{
						// A timed event that began on an earlier day is counted from the start of
						// this day.
						if(startTimeInMillis < beginTimeDayMillis){
							//multiple-day event
							startTimeInMillis = beginTimeDayMillis;
						}
					}
					// For past days the distance runs backward from the day's end, so later starts
					// count as nearer; for a future day, starts at 09:00 and 14:00 give 9h and
					// 14h, and 09:00 is kept.
					long tempDistance = beforeCurrentDay ? base - startTimeInMillis : startTimeInMillis - base;
					boolean inToday = row.mDay == currentJulianDay;
					if(nearestSubEvent.isNearer(tempDistance, inToday)){
					    nearestSubEvent.set(title, startTimeInMillis, allDay, tempDistance);
					}
				}
				// The result is {time, title}; all-day events get a fixed label, and timed ones
				// get an hour string in the given zone.
				if(nearestSubEvent.isSettled){
				    String time = nearestSubEvent.isAllDay ? "全天"
				            : CalendarDateUtils.getAutoHourFormatString(context,
				                    nearestSubEvent.startInMillis, timezone);
				    return new String[]{time,nearestSubEvent.title};
				}
			} finally {
				cursor.close();
			}
		}
		// A null cursor or no matching rows gives null, so the sub-event area is hidden.
		return null;
	}

}
