/*
 * Drives the speech event dialog. prepareData starts an asynchronous query for visible calendars,
 * and QueryHandler passes the cursor back through modelNeedPopulate under the query token, or
 * under TOKEN_QUERY_CALENDAR_FAIL when the cursor is null or empty. populateModel fills the
 * SpeechDialogModel either from that calendar cursor or from a recognized NLPResult. On submit,
 * the model is either handed to CalendarController or written as an event plus a reminder in one
 * batch, and QueryHandler reports the batch's completion through submitDone.
 */
package com.android.calendar.event.speech;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.android.calendar.AsyncQueryService;
import com.android.calendar.CalendarController;
import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.event.speech.base.Presenter;
import com.android.calendar.event.speech.base.ViewContent;
import com.velberia.calendar.R;
import com.velberia.calendar.resultBean.NLPResult;

import java.util.ArrayList;
import com.velberia.calendar.provider.CalendarContract2;

public class SpeechPresenter extends Presenter<SpeechDialogModel> {

		/**
		 * Tokens tag both async requests and model updates, so each value must stay distinct.
		 */
		public static final int TOKEN_QUERY_CALENDAR = 0;

		public static final int TOKEN_INSERT_EVENT = 1;

		public static final int TOKEN_USER_INTERACT = 2;

		public static final int TOKEN_QUERY_CALENDAR_FAIL = 3;

		private static final int DEFAULT_REMINDER_MINUTES = 15;

		private static final String[] CALENDARS_PROJECTION = { "_id",
				"calendar_displayName", "calendar_color",
				"name" };

		private static final int INDEX_CALENDAR_ID = 0;

		private static final int INDEX_CALENDAR_DIS_NAME = 1;

		private static final int INDEX_CALENDAR_COLOR = 2;

		private static final int INDEX_CALENDAR_NAME = 3;

		private final QueryHandler mQueryHandler;

		public SpeechPresenter(ViewContent<SpeechDialogModel> view) {
				super(view);
				mQueryHandler = new QueryHandler(view.getContext());
		}

		/**
		 * Being static, the handler holds no reference to the presenter; the presenter travels as
		 * each request's cookie instead.
		 */
		private static class QueryHandler extends AsyncQueryService {

				public QueryHandler(Context context) {
						super(context);
				}

				@Override
				protected void onQueryComplete(int token, Object cookie,
																			 Cursor cursor) {
						super.onQueryComplete(token, cookie, cursor);
						if (cookie != null) {
								final SpeechPresenter instance = (SpeechPresenter) cookie;
								if (cursor != null && cursor.getCount() > 0) {
										instance.modelNeedPopulate(token, cursor);
								} else {
										instance.modelNeedPopulate(TOKEN_QUERY_CALENDAR_FAIL, cursor);
								}
						}
				}

				@Override
				protected void onBatchComplete(int token, Object cookie,
																			 ContentProviderResult[] results) {
						super.onBatchComplete(token, cookie, results);
						// Only the event-insert batch is reported, and its results are not
						// inspected.
						if (token == TOKEN_INSERT_EVENT && cookie != null) {
								final SpeechPresenter instance = (SpeechPresenter) cookie;
								instance.submitDone(TOKEN_INSERT_EVENT, null);
						}
				}

		}

		@Override
		protected SpeechDialogModel onCreateUIModel(ViewContent viewContent) {
				String title, calendarTitle;
				long startTime, endTime;

				Context context = viewContent.getContext();
				title = context.getResources().getString(R.string.no_title_text);
				calendarTitle = context.getResources().getString(
						R.string.speech_dialog_no_calendar_title);

				// Placeholder until calendars or speech arrive: calendar id -1 means none is
				// chosen, and the event runs from now for one hour.
				startTime = System.currentTimeMillis();
				endTime = startTime + DateUtils.HOUR_IN_MILLIS;
				return new SpeechDialogModel(title, startTime, endTime, -1L, calendarTitle);
		}

		@Override
		protected void prepareData() {
				// Passing this as the cookie is what lets QueryHandler call back into this
				// presenter.
				mQueryHandler.startQuery(TOKEN_QUERY_CALENDAR, this,
						CalendarContract2.CalendarColumns.contentUri, CALENDARS_PROJECTION,
						"calendar_access_level>200 AND visible=1", null, null);
		}

		@Override
		protected void populateModel(int token, Object data,
																 SpeechDialogModel model) {
				// Any other token, including TOKEN_QUERY_CALENDAR_FAIL, leaves the model
				// unchanged.
				switch (token) {
						case TOKEN_QUERY_CALENDAR:
								if (data != null) {
										setCalendarInfo((Cursor) data, model);
								}
								break;
						case TOKEN_USER_INTERACT:
								if (data != null) {
										setEventInfo((NLPResult) data, model);
								}
				}
		}

		private void setEventInfo(NLPResult result, SpeechDialogModel model) {
				model.setTitle(result.getContent());
				if (result.getTime() != null) {
						// Each bound is set only if the result produced it, so a missing end keeps
						// the model's earlier end time.
						result.calcTimeInMillion();
						if (result.getStartTimeMills() != null) {
								model.setStartTime(result.getStartTimeMills());
						}
						if (result.getEndTimeMillis() != null) {
								model.setEndTime(result.getEndTimeMillis());
						}
				} else {
						// No time recognized: start at the next half hour, last one hour
						long time = System.currentTimeMillis();
						final long HALF_HOUR_MILLIS = DateUtils.HOUR_IN_MILLIS / 2;
						// Moves to the next half-hour boundary strictly after now: at 10:10 the
						// sum is 10:40, which floors to 10:30; at exactly 10:30 the result is
						// 11:00.
						time = ((time + HALF_HOUR_MILLIS) / HALF_HOUR_MILLIS)
								* HALF_HOUR_MILLIS;
						model.setStartTime(time);
						model.setEndTime(DateUtils.HOUR_IN_MILLIS + time);
				}
		}

		private void setCalendarInfo(Cursor cursor, SpeechDialogModel model) {
				if (cursor != null && cursor.getCount() > 0) {
						String currentCalendar = CalendarColorUtils.getPreference(getContext(),
								"preference_defaultCalendar", "-1");
						long currentId = Long.parseLong(currentCalendar);
						long defaultId = -1;
						boolean match = false;

						// First loop - to search for the calendar that user set as default.
						for (cursor.moveToPosition(-1); cursor.moveToNext() && currentId != -1;) {
								long calendarId = cursor.getLong(INDEX_CALENDAR_ID);
								if (calendarId != currentId) {
										continue;
								}
								// Success - set the current calendar
								model.setCalendarId(calendarId);
								model.setCalendarTitle(cursor.getString(INDEX_CALENDAR_DIS_NAME));
								model.setColor(cursor.getInt(INDEX_CALENDAR_COLOR));
								match = true;
								break;
						}

						// Second loop - we didn't find a match, use the first calendar
						if (!match && cursor.moveToPosition(0)) {
								defaultId = cursor.getLong(INDEX_CALENDAR_ID);
								model.setCalendarId(defaultId);
								model.setCalendarTitle(cursor.getString(INDEX_CALENDAR_DIS_NAME));
								model.setColor(cursor.getInt(INDEX_CALENDAR_COLOR));
						}
						// The cursor is closed only here, after both lookups.
						cursor.close();
				}
		}

		@Override
		protected void onSubmitChange(int mode, SpeechDialogModel model) {
				// Mode 0 routes through CalendarController; every other mode inserts directly.
				if (mode == 0) {
						modify(model);
				} else {
						insert(model);
				}
		}

		private void modify(SpeechDialogModel model) {
				final Context context = getContext();
				CalendarController.getInstance(context)
						.createEvent(this,
								1L, -1L, model.getStartTime(),
								model.getEndTime(), -1, -1, 16L,
								-1L, model.getTitle(), model.getCalendarId(), model.getColor(), null, null);
		}

		private void insert(SpeechDialogModel model) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				ContentValues values = new ContentValues();
				values.put("title", model.getTitle());
				values.put("dtstart", model.getStartTime());
				values.put("dtend", model.getEndTime());
				values.put("calendar_id", model.getCalendarId());
				values.put("eventTimezone", CalendarColorUtils.getTimeZone(
						getContext(), null));
				values.put("eventColor", model.getColor());

				ops.add(ContentProviderOperation
						.newInsert(CalendarContract2.CalendarColumns2.contentUri).withValues(values)
						.build());
				values.clear();

				values.put("minutes",
						DEFAULT_REMINDER_MINUTES);
				values.put("method", 1);

				// The back reference fills event_id from the result of operation 0, the event
				// insert, so the reminder must stay after the event in the list to link to the new
				// row.
				ops.add(ContentProviderOperation
						.newInsert(CalendarContract2.Reminders.contentUri)
						.withValues(values)
						.withValueBackReference("event_id", 0)
						.build());

				// Completion arrives in onBatchComplete with TOKEN_INSERT_EVENT.
				mQueryHandler.startBatch(TOKEN_INSERT_EVENT, this,
						"com.velberia.calendar", ops, 0L);
		}
}
