/*
 * Dims an agenda row's title, subtitle and time when a local event is marked finished, loading
 * that flag off the UI thread. The flag lives in the row's done field: -1 unknown, 1 finished, 0
 * not finished. setDoneOrNot uses a known flag at once, may copy it from the row previously tagged
 * on the subtitle for the same event, and otherwise tags the subtitle with this row and starts a
 * task that looks for a finish extended property with value 1. onPostExecute applies the alpha
 * only while the subtitle still carries that same row object.
 */
package com.android.calendar.agenda;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.android.calendar.agenda.AgendaAdapter.ViewHolder;
import com.android.calendar.agenda.AgendaByDayAdapter.RowInfo;
import com.velberia.calendar.provider.CalendarContract2;

class ExpandDataRequestTask extends AsyncTask<RowInfo, Void, RowInfo> {

	private static final String[] PROJECTION = new String[] { "_id" };
	private static final String SELECTION = "event_id=? AND name='finish' AND value=1";
	private static float ALPHA_DONE = 0.34f;
	private static float ALPHA_NOT_DONE = 1f;

	private AgendaAdapter.ViewHolder mEventViewHolder;
	private Context mContext;

	private ExpandDataRequestTask(ViewHolder viewHolder, Context context) {
		this.mEventViewHolder = viewHolder;
		this.mContext = context;
	}

	static void setDoneOrNot(Context context, RowInfo rowInfo, ViewHolder holder) {
		if (context == null || rowInfo == null || holder == null
				|| holder.agenda_item_title == null
				|| holder.agenda_item_subtitle == null
				|| holder.agenda_item_time == null) {
			return;
		}
		// Rows that aren't local or have no extended properties are never queried and stay at full
		// opacity.
		if (!rowInfo.isLocal || !rowInfo.hasExtendedPro) {
			setAlpha(holder, ALPHA_NOT_DONE);
			return;
		}

		if (hasQueried(rowInfo, holder)) {
			setAlpha(holder, rowInfo.done == 1 ? ALPHA_DONE : ALPHA_NOT_DONE);
		} else {
			holder.agenda_item_subtitle.setTag(rowInfo);
			new ExpandDataRequestTask(holder, context).execute(rowInfo);
		}
	}

	private static void setAlpha(ViewHolder holder, float newAlpha) {
		holder.agenda_item_title.setAlpha(newAlpha);
		holder.agenda_item_subtitle.setAlpha(newAlpha);
		holder.agenda_item_time.setAlpha(newAlpha);
	}

	/**
	 * Before querying, borrows the flag from the tagged row: e.g. this row is event 42 with done
	 * -1 and the tag holds an earlier row for event 42 with done 1, so done becomes 1 and true is
	 * returned.
	 */
	private static boolean hasQueried(RowInfo rowInfo, ViewHolder holder) {
		if (rowInfo.done == -1) {
			Object o = holder.agenda_item_subtitle.getTag();
			RowInfo compare = o != null ? (RowInfo) o : null;
			if (compare != null && compare.mEventId == rowInfo.mEventId
					&& compare.done != -1) {
				rowInfo.done = compare.done;
			}
		}

		return rowInfo.done != -1;
	}

	@Override
	protected RowInfo doInBackground(RowInfo... params) {
		RowInfo rowInfo = params[0];
		Cursor cur = null;
		try {
			cur = mContext.getContentResolver().query(CalendarContract2.ExtendedProperties.contentUri,
					PROJECTION, SELECTION,
					new String[] { String.valueOf(rowInfo.mEventId) }, null);
			// Any matching row means finished; a null cursor gives 0, while an exception leaves
			// done at -1 so the next bind queries again.
			rowInfo.done = cur != null && cur.getCount() > 0 ? 1 : 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return rowInfo;
	}

	@Override
	protected void onPostExecute(RowInfo result) {
		if (mEventViewHolder == null) {
			return;
		}
		// Reference comparison: a newer bind has retagged the subtitle with a different row.
		if ((RowInfo) mEventViewHolder.agenda_item_subtitle.getTag() != result) {
			// request for another event, do not update
			return;
		}
		setAlpha(mEventViewHolder, result.done == 1 ? ALPHA_DONE : ALPHA_NOT_DONE);
	}
}
