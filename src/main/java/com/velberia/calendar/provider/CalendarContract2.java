/*
 * Defines the content URIs and column-name arrays that clients use to reach the tables and views
 * of the com.velberia.calendar provider, with one nested class or interface per table. Apart from
 * constants, only CalendarAlerts has behaviour. It queries the alerts table through a
 * ContentResolver for the next alarm time, checks for an existing alert row, inserts new alert
 * rows, and turns alarm times into exact AlarmManager broadcasts. scheduleUpcomingAlarms passes
 * each distinct pending alarm time from the last day to scheduleAlarm, which builds a broadcast
 * intent keyed by that time.
 */
package com.velberia.calendar.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

import com.velberia.crypto.CalendarConfig;

public final class CalendarContract2 {

	/**
	 * This has the same authority text as CalendarAuthority, written out as a literal;
	 * scheduleAlarm appends alarm times to it as ids.
	 */
	public static final Uri authorityUri = Uri.parse("content://com.velberia.calendar");
	public static String showSysCalendarParams = "show_sys_calendar_params";

	/**
	 * Holds the URIs under the events path, plus two column-name arrays.
	 */
	public static final class CalendarColumns2 {
		
		public static final Uri contentUri = Uri.parse("content://com.velberia.calendar/events");
		

		public static final Uri insertUri = Uri.parse("content://com.velberia.calendar/events/insert");
		
		public static final Uri exceptionUri = Uri.parse("content://com.velberia.calendar/exception");
	

		/**
		 * Sync bookkeeping columns: _sync_id, dirty and mutators, then the ten slots sync_data1 to
		 * sync_data10, thirteen names in all.
		 */
		public static final String[] syncColumns = new String[]{
			"_sync_id",
			"dirty",
			"mutators",
			"sync_data1",
			"sync_data2",
			"sync_data3",
			"sync_data4",
			"sync_data5",
			"sync_data6",
			"sync_data7",
			"sync_data8",
			"sync_data9",
			"sync_data10"
		};
		
		/**
		 * Unlike syncColumns, neither this reference nor the array is final, so any code can
		 * replace or edit it and every later reader sees the change.
		 */
		public static String[] calendarColumns = new String[] {
			"account_name",
			"account_type",
			"cal_sync1",
			"cal_sync2",
			"cal_sync3",
			"cal_sync4",
			"cal_sync5",
			"cal_sync6",
			"cal_sync7",
			"cal_sync8",
			"cal_sync9",
			"cal_sync10",
			"allowedReminders",
			"allowedAttendeeTypes",
			"allowedAvailability",
			"calendar_access_level",
			"calendar_color",
			"calendar_timezone",
			"canModifyTimeZone",
			"canOrganizerRespond",
			"calendar_displayName",
			"canPartiallyUpdate",
			"sync_events",
			"visible",
		};
	}

	
	public static final class Properties {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri contentUri = Uri
				.parse("content://com.velberia.calendar/properties");
	}

	public static final class Instances {
		/**
		 * The content:// style URL for "when" query
		 */
		public static final Uri whenUri = Uri.parse("content://com.velberia.calendar/instances/when");

		/**
		 * The content:// style URL for "whenbyday" query
		 */
		public static final Uri whenByDayUri = Uri.parse("content://com.velberia.calendar/instances/whenbyday");

		/**
		 * The content:// style URL for "search" query
		 */
		public static final Uri searchUri = Uri.parse("content://com.velberia.calendar/instances/search");

		/**
		 * The content:// style URL for "searchbyday" query
		 */
		public static final Uri searchByDayUri = Uri.parse("content://com.velberia.calendar/instances/searchbyday");

		
		private static final String[] enabledArgs = new String[] { "1" };

	}
	public static final class ExtendedProperties {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri contentUri = Uri
				.parse("content://com.velberia.calendar/extendedproperties");
	}

	/**
	 * Implements ColorsBase, which reaches BaseColumns through CalendarBaseColumns, so _ID in the
	 * projection resolves to the column name "_id".
	 */
	public static final class CalendarColorsContract implements ColorsBase{


		public static final Uri contentUri =
				Uri.parse("content://com.velberia.calendar/colors");


		public static final String[] projection = {
				_ID,
				"account_name",
				"account_type",
				"color",
				"color_index",
		};

	}

	/**
	 * Fixed colours: the fallback colour of a calendar and the colour of the system calendar's
	 * events.
	 */
	public static final class CalendarColors {

		/**
		 * Both colours are packed ARGB ints as Android colour APIs take them, and the top byte ff
		 * makes them fully opaque.
		 */
		public static final int defaultColor = 0xff43a4ef;

		public static final int SYSTEM_CALENDAR_COLOR = 0xff9e9e9e;
	}

	protected interface ColorsBase extends CalendarBaseColumns {

	}


	/**
	 * insertAlert writes state 0, which is the state scheduleUpcomingAlarms selects, so a new row
	 * qualifies for rescheduling until something changes its state.
	 */
	public static final class CalendarAlerts {
		
		public static final Uri contentUri = Uri.parse("content://com.velberia.calendar/calendar_alerts");

		public static final Uri byInstanceUri =
				Uri.parse("content://com.velberia.calendar/calendar_alerts/by_instance");



		/**
		 * Helper method to look up the next alarm time from {@link
		 * CalendarAlerts} given a certain cutoff time, e.g. the current time.
		 *
		 * @param cr ContentResolver used to access the database
		 * @param millis cutoff time: find next alarm at or after this time
		 * @return 返回当前下一个闹钟时间，如果没有返回-1
		 */
		public static final long getNextAlarmTime(ContentResolver cr, long millis) {
			long nextAlarmTime = -1;
			Cursor cursor = null;
			try {
				String sort = "alarmTime ASC";
				String selection = "alarmTime>=" + millis;
				String[] projection = new String[] {"alarmTime"};
				 String whereString = "alarmTime>=?";
		            String whereArgString = Long.toString(millis);

		            // The cutoff is bound as a ? argument. Ascending order makes the first row the
		            // earliest alarm at or after millis: alarms at 900, 1000 and 1500 with millis
		            // 1000 give 1000.
		            cursor = cr.query(CalendarAlerts.contentUri, projection,
		            		whereString,new String[] {
		                    whereArgString
		            },
		            		sort);
				// moveToFirst is false on an empty result, which leaves -1. Column 0 is the only
				// column because the projection has one entry.
				if(cursor != null && cursor.moveToFirst()){
					nextAlarmTime = cursor.getLong(0);
				}
			} finally {
				// Closing in finally releases the cursor even when the query or getLong throws.
				if(cursor != null){
					cursor.close();
				}
			}
			return nextAlarmTime;
		}

		public static final void scheduleUpcomingAlarms(ContentResolver cr, Context context, AlarmManager mAlarmManager) {
			// Reschedule pending alerts that fell due within the last day for events that have not ended yet
			long now = System.currentTimeMillis();
			Cursor cursor = null;
			try {
				// The alarmTime bounds are strict and the end bound is inclusive. With now =
				// 100000000, alarms strictly between 13600000 and 100000000 qualify, for events
				// whose end is at or after now.
				String selection = "state=0 AND alarmTime<? AND alarmTime>? AND end>=?";
				cursor = cr.query(CalendarAlerts.contentUri, new String[]{"alarmTime"},
						selection, new String[]{Long.toString(now), Long.toString(now - 86400000L), Long.toString(now)},
						"alarmTime ASC");

				// Rows are sorted, so equal alarm times are adjacent and scheduled only once
				if(cursor != null){
					// The -1 seed cannot equal any selected alarmTime, because every selected time
					// lies after now minus one day, so the first row is always scheduled.
					long previousAlarmTime = -1;
					while (cursor.moveToNext()) {
						long alarmTime = cursor.getLong(0);
						if(previousAlarmTime == alarmTime) {
							continue;
						} else {
							// Each distinct time gets one call. Times 500, 500, 700 lead to calls
							// for 500 and 700 only.
							scheduleAlarm(context, mAlarmManager, alarmTime);
							previousAlarmTime = alarmTime;
						}
					}
				}
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}

		}

		public static void scheduleAlarm(Context context,
										 AlarmManager manager, long alarmTime) {
			AlarmManager mAlarmManager;
			PendingIntent pendingIntent;
			// A null manager falls back to the system ALARM_SERVICE, so callers without one can
			// pass null.
			if (manager == null) {
				mAlarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
			} else {
				mAlarmManager = manager;
			}

			Intent intent = new Intent("android.intent.action.EVENT_REMINDER");
			intent.setData(ContentUris.withAppendedId(authorityUri, alarmTime));
			intent.putExtra("alarmTime", alarmTime);
			// setPackage limits the broadcast to receivers inside this app.
			intent.setPackage(context.getPackageName());
			// With request code 0 and no update flag, a matching PendingIntent that already exists
			// is returned unchanged and its extras are not refreshed.
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			// Use the most exact alarm API available on this platform version
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// RTC_WAKEUP reads alarmTime as wall-clock millis, the same clock as the
				// currentTimeMillis used in the queries, and wakes the device. This call also
				// fires while the device is idle.
				mAlarmManager.setExactAndAllowWhileIdle(
						AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime,
						pendingIntent);
			} else {
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime,
						pendingIntent);
			}
		}


		/**
		 * All three keys must match exactly, so an alert for the same event and begin at a
		 * different alarmTime does not count. A null cursor yields false.
		 */
		public static final boolean hasAlert(ContentResolver cr, long eventId, long begin,
				long alarmTime) {

			String selection = "event_id=? AND begin=? AND alarmTime=?";
			String whereArgString = Long.toString(eventId);
			String beginString = Long.toString(begin);
			String alarmTimeString = Long.toString(alarmTime);
			Cursor cursor = null;
			try {
				cursor = cr.query(CalendarAlerts.contentUri, new String[] { "alarmTime" }, selection,
						new String[] { whereArgString, beginString, alarmTimeString }, null);

				// getCount is read inside try, so finally closes the cursor after the result has
				// been computed.
				return cursor != null && cursor.getCount() > 0;
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}

		}

		public static final Uri insertAlert(ContentResolver cr, long eventId,
				long begin, long end,
				long alarmTime,
				int minutes, int method) {

			// receivedTime, notifyTime and state all start at 0, and creationTime takes the device
			// clock at insert. The returned Uri is whatever ContentResolver.insert gives back,
			// which may be null.
			ContentValues values = new ContentValues();
			values.put("event_id", eventId);
			values.put("begin", begin);
			values.put("end", end);
			values.put("alarmTime", alarmTime);
			values.put("creationTime", System.currentTimeMillis());
			values.put("receivedTime", 0);
			values.put("notifyTime", 0);
			values.put("state", 0);
			values.put("minutes", minutes);
			values.put("method", method);
			return cr.insert(CalendarAlerts.contentUri, values);
		}
	}

	public static final class Attendees {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri contentUri = Uri
				.parse("content://com.velberia.calendar/attendees");
		

	}
	
	/**
	 * Unlike most URIs here, contentUri is not final, so code can replace it at runtime for every
	 * later reader.
	 */
	public static class DayInfo implements BaseColumns{
		public static final String[] columns = {
			"_id",
			"date_id",
			"date",
			"create_time",
			"last_update_time",
			"work_state",
			"lunar_day",
			"festival",
			"festival_order",
			"lunar_detail",
			"festival_detail",
			"invalid"
		};
		/**
         * The content:// style URL for this table
         */
        public static Uri contentUri = Uri.parse("content://com.velberia.calendar/dayInfo");
	}

	public static final class Reminders {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri contentUri = Uri.parse("content://com.velberia.calendar/reminders");
		
		

	}

	/**
	 * columns, syncColumns and projection overlap, and projection is the widest list, beginning
	 * with _id.
	 */
	public static final class CalendarColumns {

		public static final Uri contentUri = Uri.parse("content://com.velberia.calendar/calendars");


		public static final String[] columns = {
				"account_name",
				"account_type",
				"_sync_id",
				"dirty",
				"mutators",
				"ownerAccount",
				"maxReminders",
				"allowedReminders",
				"canModifyTimeZone",
				"canOrganizerRespond",
				"canPartiallyUpdate",
				"calendar_location",
				"calendar_timezone",
				"calendar_access_level",
				"deleted",
				"cal_sync1",
				"cal_sync2",
				"cal_sync3",
				"cal_sync4",
				"cal_sync5",
				"cal_sync6",
				"cal_sync7",
				"cal_sync8",
				"cal_sync9",
				"cal_sync10",
				"creator"
		};

		public static final String[] syncColumns = {
				"_sync_id",
				"dirty",
				"mutators",
				"cal_sync1",
				"cal_sync2",
				"cal_sync3",
				"cal_sync4",
				"cal_sync5",
				"cal_sync6",
				"cal_sync7",
				"cal_sync8",
				"cal_sync9",
				"cal_sync10",
		};

		public static final String[] projection = {
				"_id",
				"account_name",
				"account_type",
				"_sync_id",
				"dirty",
				"mutators",
				"name",
				"calendar_displayName",
				"calendar_color",
				"calendar_color_index",
				"calendar_access_level",
				"visible",
				"sync_events",
				"calendar_location",
				"calendar_timezone",
				"ownerAccount",
				"isPrimary",
				"canOrganizerRespond",
				"canModifyTimeZone",
				"canPartiallyUpdate",
				"maxReminders",
				"allowedReminders",
				"allowedAvailability",
				"allowedAttendeeTypes",
				"deleted",
				"cal_sync1",
				"cal_sync2",
				"cal_sync3",
				"cal_sync4",
				"cal_sync5",
				"cal_sync6",
				"cal_sync7",
				"cal_sync8",
				"cal_sync9",
				"cal_sync10",
				"calendar_description",
				"calendar_summary",
				"creator",
		};


		/**
		 * String.valueOf turns 200 and 0 into "200" and "0", so all three entries are strings that
		 * can be passed as selection or value arguments.
		 */
		public static final String[] defaultValues = new String[]{String.valueOf(200), CalendarConfig.PROVIDER_GOOGLE, String.valueOf(0)};
	}

	/**
	 * Interface fields are implicitly public static final, so these work like the class constants
	 * above, though the array contents can still be changed.
	 */
	public interface Attachments
	{
		
		
		Uri contentUri = Uri.parse("content://com.velberia.calendar/attachments");

		String[] projection = {

			"_id",
			"eventId",
			"fileUrl",
			"filePath",
			"title",
			"mimeType",
			"iconLink",
			"fileId",
			"status",
			"createdTime",
			"type",
			"currentSize",
			"totalSize",

		};
		
	}

	/**
	 * Inherits contentUri and projection from Attachments. viewProjection repeats projection and
	 * appends eventSyncId, calendarId and calendarSyncId.
	 */
	public interface AttachmentsView extends Attachments {

		Uri viewUri = Uri.parse("content://com.velberia.calendar/attachments_view");

		String[] viewProjection = {
			"_id",
			"eventId",
			"fileUrl",
			"filePath",
			"title",
			"mimeType",
			"iconLink",
			"fileId",
			"status",
			"createdTime",
			"type",
			"currentSize",
			"totalSize",
			"eventSyncId",
			"calendarId",
			"calendarSyncId",
		};
	}

	public interface Memos {
		

		Uri contentUri = Uri.parse("content://com.velberia.calendar/memos");

		
		String[] projection = {
			"_id",
			"name",
			"type",
			"description",
			"memoId",
			"status",
			"createdTime",
			"lastUpdateTime",

		};

	}

    public interface Rules {

        Uri contentUri = Uri.parse("content://com.velberia.calendar/rules");

        String[] projection = {
            "_id",
            "calendarId",
            "ruleId",
            "role",
            "scopeKey",
            "scopeValue",
            "deleted",
            "dirty",
            "calendarLocalId",
        };
    }

    /**
     * Inherits the table URI and projection; viewProjection adds user_name and user_avatar to the
     * rule columns.
     */
    public interface RulesView extends Rules {

        Uri viewUri = Uri.parse("content://com.velberia.calendar/rulesView");

        String[] viewProjection = {
            "_id",
            "calendarId",
            "ruleId",
            "role",
            "scopeKey",
            "scopeValue",
            "deleted",
            "dirty",
            "calendarLocalId",
            "user_name",
            "user_avatar",
        };
    }

    public interface CalendarRules {

        Uri contentUri = Uri.parse("content://com.velberia.calendar/calendar_rules");
    }

    public interface UploadRecords{

		Uri contentUri = Uri.parse("content://com.velberia.calendar/file_need_upload");

	}

    /**
     * Each row pairs an event's local and sync ids with the source and destination calendars, each
     * given by both local id and sync id.
     */
    public interface MoveRecords {

        Uri contentUri = Uri.parse("content://com.velberia.calendar/move");

        String[] projection = {
            "_id",
            "event_local_id",
            "event_sync_id",
            "src_cal_local_id",
            "src_cal_sync_id",
            "dest_cal_local_id",
            "dest_cal_sync_id",
            "event_original_sync_id",
            "event_original_local_id",
        };
    }

    public interface Settings {

        Uri contentUri = Uri.parse("content://com.velberia.calendar/settings");

        Uri changedUri = Uri.parse("content://com.velberia.calendar/settings/changed");
    }
}
