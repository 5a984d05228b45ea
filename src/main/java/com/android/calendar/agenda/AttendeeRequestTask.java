/*
 * Shows or hides an agenda row's attendee icon for local events, loading the attendee count off
 * the UI thread when the row has none cached. setAttendeeIcon tags the icon view with the row,
 * then either lays out at once from a known count or starts a task that counts the event's rows in
 * the attendees provider and writes that count back into the row. onPostExecute lays out only if
 * the icon is still tagged with that same row object, so a recycled view never shows another
 * event's result.
 */
package com.android.calendar.agenda;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.android.calendar.agenda.AgendaAdapter.ViewHolder;
import com.android.calendar.agenda.AgendaByDayAdapter.RowInfo;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.provider.CalendarContract2;

class AttendeeRequestTask extends AsyncTask<RowInfo, Void, RowInfo> {

	private static final String[] PROJECTION = new String[] { "_id" };

	private static final String SELECTION = "event_id=?";

	private AgendaAdapter.ViewHolder mEventViewHolder;

	private Context mContext;
	
	/**
	 * Shared pixel margin from 23dp, filled in by the first constructor call; -1 means no task has
	 * been constructed yet.
	 */
	private static int mLargeMargin = -1;

	private AttendeeRequestTask(ViewHolder viewHolder, Context context) {
		this.mEventViewHolder = viewHolder;
		this.mContext = context;
		if (mLargeMargin == -1) {
			mLargeMargin = (int) CommonUtil.dip2px(context, 23);
		}
	}
	
	static void setAttendeeIcon(Context context, RowInfo rowInfo, ViewHolder holder) {
		if (context == null || rowInfo == null || holder == null
				|| holder.agenda_item_has_attendee == null) {
			return;
		}
		ImageView imageview = holder.agenda_item_has_attendee;
		if (!rowInfo.isLocal) {
			// 只有本地日程需要显示，其他的全都隐藏
			imageview.setVisibility(View.GONE);
			return;
		}
		imageview.setTag(rowInfo);
		// A negative count means not loaded yet; once the task writes a count of zero or more into
		// the row, later binds use it without querying.
		if (rowInfo.attendeeCount >= 0) {
			setView(holder, rowInfo, imageview);
		} else {
			new AttendeeRequestTask(holder, context).execute(rowInfo);
		}
	}

	private static void setView(ViewHolder holder, RowInfo rowInfo,
			ImageView imageview) {
		// One or more attendees shows the icon and pushes the repeat icon in by the large margin,
		// e.g. count 2 gives VISIBLE and mLargeMargin, count 0 gives GONE and 0.
		boolean showAttendeeImageView = rowInfo.attendeeCount > 0;
		imageview.setVisibility(showAttendeeImageView ? View.VISIBLE : View.GONE);
		if (holder.agenda_item_is_repeat != null) {
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.setMarginEnd(showAttendeeImageView?mLargeMargin:0);
			params.addRule(RelativeLayout.ALIGN_PARENT_END);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			holder.agenda_item_is_repeat.setLayoutParams(params);
		}
		holder.adjustTimeArea();
	}

	@Override
	protected RowInfo doInBackground(RowInfo... params) {
		RowInfo rowInfo = params[0];
		Cursor cur = null;
		int attendeeCount = 0;
		try {
			cur = mContext.getContentResolver().query(CalendarContract2.Attendees.contentUri,
					PROJECTION, SELECTION,
					new String[] { String.valueOf(rowInfo.mEventId) }, null);
			// Each matching attendee row counts once; a null cursor or an exception leaves the
			// count at 0, which hides the icon.
			attendeeCount = cur != null ? cur.getCount() : 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		rowInfo.attendeeCount = attendeeCount;
		return rowInfo;
	}

	@Override
	protected void onPostExecute(RowInfo result) {
		if (mEventViewHolder == null) {
			return;
		}
		ImageView imageview = mEventViewHolder.agenda_item_has_attendee;
		// Compared by reference, since each bind retags the view; a result for a row no longer
		// tagged is dropped.
		if ((RowInfo)imageview.getTag() != result) {
			// request for another event, do not update
			return;
		}
		setView(mEventViewHolder, result, imageview);
	}
}
