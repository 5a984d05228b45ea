/*
 * Converts local calendar rows into sync-model Event objects and writes server results back to the
 * local provider. getSyncableEvent reads a cursor shaped by EVENT_SYNC_PROJECT and builds the
 * Event. Along the way it loads reminders, attendees and extended properties through further
 * provider queries. Other methods give the sync pass group-event ids, status mappings, ETag
 * updates and dirty-flag resets. They also move events from the local account into the user
 * calendar. Extended-property writes are queued as ContentProviderOperations in a caller-supplied
 * list, so nothing is written until the caller applies that batch.
 */
package com.velberia.calendar.syncHandler.modelHelpers;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.calendar.utils.CalendarUtilities;
import com.velberia.calendarcommon.recurrence.DurationParseException;
import com.velberia.calendarcommon.recurrence.Duration;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.resultBean.enums.EventStatusEnum;
import com.velberia.calendar.resultBean.model.DateEntity;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.resultBean.model.UserProfile;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.mail.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.format.ISODateTimeFormat;
import com.velberia.calendar.provider.CalendarContract2;

@TargetApi(16)
public class EventHelper {
	private static final String TAG = "EventHelper";
	/**
	 * Selection templates with one placeholder each; callers pass the sync id or the local row id
	 * as the single selection argument.
	 */
	private static final String EVENT_IDS_FROM_SYNC_ID = "_sync_id=?";
	private static final String EVENT_IDS_FROM_LOCAL_ID = "_id=?";
	/**
	 * Shared projection for the lookups by local or sync id; its column order must match
	 * EVENT_ID_PROJECT_INDEX, since reads use the enum ordinals as column positions.
	 */
	private static final String EVENT_ID_PROJECT[] = { "_id", "_sync_id", "isOrganizer", "guestsCanModify",
			"guestsCanInviteOthers" };

	/**
	 * Ordinals stand in for column positions in EVENT_ID_PROJECT, for example
	 * GUESTS_CAN_MODIFY.ordinal() is 3, which is "guestsCanModify"; reordering either list breaks
	 * the reads.
	 */
	private static enum EVENT_ID_PROJECT_INDEX {
		_ID,
		_SYNC_ID,
		IS_ORGANIZER,
		GUESTS_CAN_MODIFY,
		GUESTS_CAN_INVITE_OTHERS
	}

	/**
	 * Ordinals index columns of EVENT_SYNC_PROJECT, so both lists must keep the same order and
	 * length: for example TITLE is ordinal 4 and "title" is the fifth projected column.
	 */
	private static enum EVENT_SYNC_PROJECT_INDEX {
		_ID,
		_SYNC_ID,
		CAL_SYNC1,
		DIRTY,
		TITLE,
		DESCRIPTION,
		EVENT_LOCATION,
		STATUS,
		ALL_DAY,
		DTSTART,
		DTEND,
		EVENT_TIMEZONE,
		DURATION,
		ORIGINAL_ALL_DAY,
		HAS_ALARM,
		RRULE,
		EXRULE,
		RDATE,
		EXDATE,
		AVAILABILITY,
		EVENT_END_TIMEZONE,
		GUESTS_CAN_MODIFY,
		GUESTS_CAN_INVITE_OTHERS,
		GUESTS_CAN_SEE_GUESTS,
		ORGANIZER,
		UID_2445,
		HAS_ATTENDEE_DATA,
		EVENT_COLOR_KEY,
		DELETED,
		GROUP_EVENT_LOCAL_ID,
		GROUP_EVENT_SYNC_ID,
		REF_EVENT_SYNC_ID,
		GEO_COORDINATE,
		ORIGINAL_SYNC_ID,
		ORIGINAL_INSTANCE_TIME,
		HAS_EXTENDED_PROPERTIES
	}

	private Context mContext;

	public EventHelper(Context context) {
		mContext = context;
	}

	/**
	 * Projection a caller must use when querying the cursor passed to getSyncableEvent,
	 * shouldHasGroupEventId, checkGroupEventId and getGroupEventId, because those methods read
	 * columns by EVENT_SYNC_PROJECT_INDEX ordinal.
	 */
	public final static String[] EVENT_SYNC_PROJECT = { "_id", "_sync_id", "cal_sync1", "dirty", "title",
			"description", "eventLocation", "eventStatus", "allDay", "dtstart",
			"dtend", "eventTimezone", "duration", "originalAllDay", "hasAlarm",
			"rrule", "exrule", "rdate", "exdate", "availability", "eventEndTimezone",
			"guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests",
			"organizer", "uid2445", "hasAttendeeData", "eventColor_index",
			"deleted", "group_event_local_id", "group_event_uid2445",
			"ref_event_sync_id", "geo_coordinate","original_sync_id","originalInstanceTime",
			"hasExtendedProperties"};

	/**
	 * Builds an Event from the current cursor row without moving the cursor. The cursor must come
	 * from a query using EVENT_SYNC_PROJECT. Each reminder, attendee and extended-property lookup
	 * is its own provider query keyed by the row's local _id.
	 */
	public Event getSyncableEvent(Cursor c) {
		Event event = new Event();
		// Column 0 is "_id", the local row id, later used as the event_id key for extended
		// properties.
		long eventId = c.getLong(0);
		event.setId(c.getString(EVENT_SYNC_PROJECT_INDEX._SYNC_ID.ordinal()));
		event.setCalendarId(c.getString(EVENT_SYNC_PROJECT_INDEX.CAL_SYNC1.ordinal()));
		event.setSummary(c.getString(EVENT_SYNC_PROJECT_INDEX.TITLE.ordinal()));
		event.setLocation(c.getString(EVENT_SYNC_PROJECT_INDEX.EVENT_LOCATION.ordinal()));
		event.setDescription(c.getString(EVENT_SYNC_PROJECT_INDEX.DESCRIPTION.ordinal()));
		event.setRefEventId(c.getString(EVENT_SYNC_PROJECT_INDEX.REF_EVENT_SYNC_ID.ordinal()));

		// Maps the provider's integer status to the enum name, for example 1 becomes CONFIRMED's
		// name.
		event.setStatus(convertToEventStatus(c.getInt(EVENT_SYNC_PROJECT_INDEX.STATUS.ordinal())));

		int isAllDay = c.getInt(EVENT_SYNC_PROJECT_INDEX.ALL_DAY.ordinal());
		DateEntity dateStart = new DateEntity();
		DateEntity dateEnd = new DateEntity();

		// A single timezone, eventTimezone, is applied to both start and end; the eventEndTimezone
		// column is not read here.
		String timeZone = c.getString(EVENT_SYNC_PROJECT_INDEX.EVENT_TIMEZONE.ordinal());
		dateStart.setTimeZone(timeZone);
		dateEnd.setTimeZone(timeZone);

		// Reminders are queried only when hasAlarm is exactly 1; otherwise the event's reminders
		// field is left unset.
		int hasAlarm = c.getInt(EVENT_SYNC_PROJECT_INDEX.HAS_ALARM.ordinal());
		if (hasAlarm == 1) {
			Event.ReminderEntity reminder = new Event.ReminderEntity();
			reminder.setOverrides(ReminderHelper.loadReminders(mContext,
					c.getLong(EVENT_SYNC_PROJECT_INDEX._ID.ordinal())));
			event.setReminders(reminder);
		}

		// Each non-empty rule column becomes one line with its property prefix. For example an
		// rrule of "FREQ=DAILY" becomes "RRULE:FREQ=DAILY". An event with no rules gets an empty
		// list rather than null.
		List<String> recurrence = new ArrayList<String>(4);
		String RecurrenceString = c.getString(EVENT_SYNC_PROJECT_INDEX.RRULE.ordinal());
		if (!TextUtils.isEmpty(RecurrenceString)) {
			RecurrenceString = "RRULE:" + RecurrenceString;
			recurrence.add(RecurrenceString);
		}

		RecurrenceString = c.getString(EVENT_SYNC_PROJECT_INDEX.EXRULE.ordinal());
		if (!TextUtils.isEmpty(RecurrenceString)) {
			RecurrenceString = "EXRULE:" + RecurrenceString;
			recurrence.add(RecurrenceString);
		}

		RecurrenceString = c.getString(EVENT_SYNC_PROJECT_INDEX.RDATE.ordinal());
		if (!TextUtils.isEmpty(RecurrenceString)) {
			RecurrenceString = "RDATE:" + RecurrenceString;
			recurrence.add(RecurrenceString);
		}

		RecurrenceString = c.getString(EVENT_SYNC_PROJECT_INDEX.EXDATE.ordinal());
		if (!TextUtils.isEmpty(RecurrenceString)) {
			RecurrenceString = "EXDATE:" + RecurrenceString;
			recurrence.add(RecurrenceString);
		}

		event.setRecurrence(recurrence);

		long startLong = c.getLong(EVENT_SYNC_PROJECT_INDEX.DTSTART.ordinal());
		long endLong = c.getLong(EVENT_SYNC_PROJECT_INDEX.DTEND.ordinal());
		// A stored dtend of 0 is treated as absent, which is the usual case for recurring rows
		// that store a duration instead.
		if (endLong == 0) {
			String duration = c.getString(EVENT_SYNC_PROJECT_INDEX.DURATION.ordinal());
			if (!TextUtils.isEmpty(duration)) {
				try {
					Duration d = new Duration();
					d.parse(duration);
					// For example, start 1000 with a duration of "PT1H" gives end 1000 + 3600000 =
					// 3601000.
					long end = startLong + d.getMillis();
					// Events cannot end before they begin
					if (end >= startLong) {
						endLong = end;
					} else {
						LogUtils.d(TAG, "Invalid duration string: " + duration, new Object[0]);
					}
				} catch (DurationParseException e) {
					LogUtils.d(TAG, "Error parsing duration string " + duration, e);
				}
			}

			// With no usable dtend or duration, the event is given zero length so the end is never
			// missing.
			if (endLong == 0) {
				endLong = startLong;
			}
		}
		// Timed events print full ISO date-times with Joda's default zone. All-day events print
		// plain dates in the event's own timezone.
		if (isAllDay == 0) {
			dateStart.setDateTime(ISODateTimeFormat.dateTime().print(startLong));
			dateEnd.setDateTime(ISODateTimeFormat.dateTime().print(endLong));
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
			dateStart.setDate(dateFormat.format(new Date(startLong)));
			// One millisecond is subtracted because an all-day end is exclusive midnight. A
			// one-day event from day D 00:00 to day D+1 00:00 thus prints D for both start and
			// end.
			dateEnd.setDate(dateFormat.format(new Date(endLong - 1)));
		}

		event.setStart(dateStart);
		event.setEnd(dateEnd);
		event.setGuestsCanModify(c.getInt(EVENT_SYNC_PROJECT_INDEX.GUESTS_CAN_MODIFY.ordinal()) == 1);
		event.setGuestsCanInviteOthers(c.getInt(EVENT_SYNC_PROJECT_INDEX.GUESTS_CAN_INVITE_OTHERS.ordinal()) == 1);
		event.setGuestsCanSeeOtherGuests(c.getInt(EVENT_SYNC_PROJECT_INDEX.GUESTS_CAN_SEE_GUESTS.ordinal()) == 1);

		UserProfile organizer = new UserProfile();
		String org = c.getString(EVENT_SYNC_PROJECT_INDEX.ORGANIZER.ordinal());
		// 没有组织者时使用当前用户的服务端ID
		if (org == null) {
			organizer.setId(CalendarPreference.get(mContext).getLatestUserServerID());
		} else {
			organizer.setId(org);
		}
		event.setOrganizer(organizer);

		String ical = c.getString(EVENT_SYNC_PROJECT_INDEX.UID_2445.ordinal());
		event.setiCalUID(ical);

		int hasAttendee = c.getInt(EVENT_SYNC_PROJECT_INDEX.HAS_ATTENDEE_DATA.ordinal());
		if (hasAttendee == 1) {
			// Attendees are loaded with the current user's server id, read from preferences,
			// alongside the local event id.
			event.setAttendees(AttendeeHelper.loadAttendees(mContext, CalendarPreference.get(mContext).getLatestUserServerID(), c.getLong(EVENT_SYNC_PROJECT_INDEX._ID.ordinal())));
		}
		// 设置event颜色
		int eventColorIndex = c.getColumnIndex("eventColor_index");
		if (eventColorIndex != -1) {
			String eventColorKey = c.getString(eventColorIndex);
			if (!TextUtils.isEmpty(eventColorKey)) {
				event.setColorId(eventColorKey);
			}
		}
		// Reads the group event's server uid column; only a non-empty value is copied onto the
		// event.
		String groupEventId = c.getString(EVENT_SYNC_PROJECT_INDEX.GROUP_EVENT_SYNC_ID.ordinal());
		if (!TextUtils.isEmpty(groupEventId)){
			event.setGroupEventId(groupEventId);
		}

		event.setGeographicCoordinate(c.getString(EVENT_SYNC_PROJECT_INDEX.GEO_COORDINATE.ordinal()));
		// For an exception instance, original_sync_id names the parent recurring event on the
		// server.
		event.setRecurringEventId(c.getString(EVENT_SYNC_PROJECT_INDEX.ORIGINAL_SYNC_ID.ordinal()));

	    boolean hasExtendedProp = c.getInt(EVENT_SYNC_PROJECT_INDEX.HAS_EXTENDED_PROPERTIES.ordinal()) == 1;
	    // 有扩展属性时，从扩展属性表读取农历、完成等属性
	    if (hasExtendedProp) {
	      queryExtendedProperties(event,eventId);
	    }
        return event;
	}

  /**
   * Reads every extended property row for the local event id. It copies the "lunarEvent" and
   * "finish" values onto the event as integers and ignores other names. Names are compared
   * case-insensitively, and if a name repeats, the last row read wins.
   */
  private void queryExtendedProperties(Event event, long eventId) {

    Uri eventsUri = CalendarContract2.ExtendedProperties.contentUri;
    String[] selectionArgs = new String[] {String.valueOf(eventId)};
    Cursor cursor = mContext.getContentResolver().query(eventsUri, new String[] {
      "name",
      "value",
    }, "event_id =?", selectionArgs, null);

    // A null cursor from the provider leaves the event's properties untouched.
    if (cursor != null) {
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if ("lunarEvent".equalsIgnoreCase(name)) {
                    int lunarExtendedProperties =
                        cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                    event.setEventLunarProperties(lunarExtendedProperties);
                }else if( "finish".equalsIgnoreCase(name)){
                    int finishExtendedProperties = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                    event.setEventFinishProperties(finishExtendedProperties);
                }
            }
        } finally {
            cursor.close();
        }
    }
  }

  /**
   * True when the server event carries no group id but the local row has a group event local id,
   * meaning the grouping exists only locally.
   */
  public boolean shouldHasGroupEventId(Event event, Cursor localEvent) {
        String groupEventId = localEvent.getString(EVENT_SYNC_PROJECT_INDEX.GROUP_EVENT_LOCAL_ID.ordinal());
        return TextUtils.isEmpty(event.getGroupEventId()) && !TextUtils.isEmpty(groupEventId);
    }

  /**
     * @return true 最终event 的iCalUID 改变了
     */
  public boolean checkGroupEventId(Event event, Cursor localEvent) {
        // The local group id names the local row of the group's lead event; it is parsed as a
        // long, so a non-numeric value would throw NumberFormatException.
        String groupEventId = localEvent
                .getString(EVENT_SYNC_PROJECT_INDEX.GROUP_EVENT_LOCAL_ID.ordinal());

        if (TextUtils.isEmpty(event.getGroupEventId())
                && !TextUtils.isEmpty(groupEventId)) {
            String syncGroupId = "";
            // If the group id is this row's own _id, this event leads the group and its own server
            // id is used. Otherwise the lead row's _sync_id is looked up.
            if (Long.valueOf(groupEventId) == localEvent
                    .getLong(EVENT_SYNC_PROJECT_INDEX._ID.ordinal())) {
                syncGroupId = event.getId();
            } else {
                syncGroupId = getServerIdfromLocalId(Long.valueOf(groupEventId));
            }
            if (!TextUtils.isEmpty(syncGroupId)) {
                // A fixed domain suffix turns the server id into the iCalUID. An empty server id
                // (for example a lead row not yet synced) leaves the uid unchanged and returns
                // false.
                event.setiCalUID(syncGroupId + "@norvavio.cn");
                return true;
            }

        }
        return false;
    }

  /**
   * Returns the local group event id as a long, or -1 when the column is null or empty.
   */
  public long getGroupEventId(Cursor localEvent) {
        String groupEventId = localEvent
                .getString(EVENT_SYNC_PROJECT_INDEX.GROUP_EVENT_LOCAL_ID.ordinal());
        if (!TextUtils.isEmpty(groupEventId)) {
            return Long.valueOf(groupEventId);
        }
        return -1;
    }

  /**
   * Returns the _sync_id of the first row whose _id matches, or null when the query returns
   * nothing or a null cursor; the loop breaks after one row.
   */
  private String getServerIdfromLocalId(long localId) {
        String syncId = null;
        Cursor c = mContext.getContentResolver().query(CalendarContract2.CalendarColumns2.contentUri, EVENT_ID_PROJECT,
                EVENT_IDS_FROM_LOCAL_ID,
                new String[] { String.valueOf(localId) }, null);
        try {
            while (c != null && c.moveToNext()) {
                syncId = c.getString(EVENT_ID_PROJECT_INDEX._SYNC_ID.ordinal());
                break;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return syncId;
    }

  /**
   * Reads guestsCanModify for the row at the id-appended URI. It defaults to 0 when the cursor is
   * null or the row is absent.
   */
  public int getGuestCanEditfromLocalId(long localId) {
        Uri eventUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri,
                localId);
        Cursor c = mContext.getContentResolver().query(eventUri, EVENT_ID_PROJECT, null,
                null, null);
        int guestCanEdit = 0;
        try {
            if (c != null && c.moveToNext()) {
                guestCanEdit = c.getInt(EVENT_ID_PROJECT_INDEX.GUESTS_CAN_MODIFY.ordinal());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return guestCanEdit;
    }

  private long getServerIdfromSyncId(String syncId) {
        Cursor c = mContext.getContentResolver().query(CalendarContract2.CalendarColumns2.contentUri, EVENT_ID_PROJECT,
                EVENT_IDS_FROM_SYNC_ID, new String[] { syncId }, null);
        try {
            while (c != null && c.moveToNext()) {
                long localEventId = c.getLong(EVENT_ID_PROJECT_INDEX._ID.ordinal());
                return localEventId;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

	private String getStringNotNull(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	/**
	 * Maps a status name to the provider's integer form: CANCELLED to 2, CONFIRMED to 1, TENTATIVE
	 * to 0. Any exception from the enum lookup also yields 0.
	 */
	public static int convertStatus(String status) {
		int intStatus = 0;
		EventStatusEnum serializedStatus;
		try {
			serializedStatus = EventStatusEnum.getEnum(status);
		} catch (Exception e) {
			return intStatus;
		}
		switch (serializedStatus) {
		case CANCELLED:
			intStatus = 2;
			break;
		case CONFIRMED:
			intStatus = 1;
			break;
		case TENTATIVE:
			intStatus = 0;
			break;
		default:
			break;
		}
		return intStatus;
	}

	/**
	 * Inverse of convertStatus. Any integer other than 1 or 2, for example 5, falls through to
	 * TENTATIVE.
	 */
	public static String convertToEventStatus(int localStatus) {
		EventStatusEnum status = EventStatusEnum.TENTATIVE;
		switch (localStatus) {
		case 2:
			status = EventStatusEnum.CANCELLED;
			break;
		case 1:
			status = EventStatusEnum.CONFIRMED;
			break;
		case 0:
			status = EventStatusEnum.TENTATIVE;
			break;
		default:
			break;
		}
		return status.getName();
	}

	/**
	 * Runs straight away, not batched. It stores the server id and ETag and clears dirty so the
	 * row is not uploaded again. The organizer and iCalUID are overwritten only when the server
	 * supplied them.
	 */
	public void updateLocalETag(Uri eventUri, Event event) {
		ContentValues values = new ContentValues();
		values.put("_sync_id", event.getId());
		values.put("sync_data1", event.getEtag());
		values.put("dirty", 0);
		if (event.getOrganizer() != null) {
			values.put("organizer", event.getOrganizer().getId());
		}
		if (!TextUtils.isEmpty(event.getiCalUID())) {
		    // 保存服务端返回的icaluid
			values.put("uid2445", event.getiCalUID());
		}
		mContext.getContentResolver().update(eventUri, values, null, null);
	}

	/**
	 * Queues a dirty=0 update unless the row exists and its dirty value is not 1. A null cursor or
	 * a missing row still queues the update.
	 */
	public void resetDirtyFlag(ArrayList<ContentProviderOperation> operationList, Uri eventUri) {
		Cursor query = mContext.getContentResolver().query(eventUri, new String[] { "dirty" },
				null, null, null);
		if (query != null) {
			try {
				if (query.moveToFirst() && query.getInt(0) != 1) {
					// The event is not dirty, nothing to reset
					return;
				}
			} finally {
				query.close();
			}
		}

		// The update is only added to operationList; the caller must apply the batch for it to
		// take effect.
		ContentValues values = new ContentValues();
		values.put("dirty", 0);
		ContentProviderOperation cpo = ContentProviderOperation.newUpdate(eventUri).withValues(values)
				.build();
		operationList.add(cpo);
	}

	/**
	 * Returns the provider's count of deleted rows; how the delete is treated depends on whether
	 * eventUri carries sync-adapter parameters.
	 */
	public int deleteLocalEvent(Uri eventUri) {
		return mContext.getContentResolver().delete(eventUri, null, null);
	}

	/**
	 * Reassigns every event in the local account's calendar to the user account's calendar. It
	 * also sets the organizer to the user account name. It returns false without writing when
	 * either calendar id is negative. It returns true after the update is issued, whatever number
	 * of rows changed.
	 */
	public boolean moveLocalEventToUserCalendars() {
		Account userAccount = GenericAccountService.GetUserAccount(mContext, BasicContent.ACCOUNT_TYPE);
		Account localAccount = GenericAccountService.GetAccount(BasicContent.ACCOUNT_TYPE);
		boolean success;
		CalendarHelper calendarHelper = new CalendarHelper(mContext);
		long userCalendarId = calendarHelper.getCalendarIdFromAccount(userAccount);
		long localCalendarId = calendarHelper.getCalendarIdFromAccount(localAccount);
		if (userCalendarId < 0 || localCalendarId < 0) {
			success = false;
		} else {
			ContentValues values = new ContentValues();
			values.put("calendar_id", userCalendarId);
			values.put("organizer", userAccount.name);
			// The update goes through a sync-adapter URI for the local account, so it does not
			// pass as an ordinary app edit.
			mContext.getContentResolver().update(
					CommonUtil.asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri, localAccount), values, "calendar_id"
							+ "=?", new String[] { String.valueOf(localCalendarId) });
			success = true;
		}
		return success;
	}

	/**
	 * save wps event extended properties
	 */
	public static void saveExtendedProperties(Context context, ArrayList<ContentProviderOperation> cpo, long localId, Event event) {
	    // Queues inserts for the event's lunar and finish values under the user account's
	    // sync-adapter URI. Empty values are skipped. Nothing is queued when event is null.
	    Account defaultAccount = GenericAccountService.GetUserAccount(context, BasicContent.ACCOUNT_TYPE);
		if (event != null) {
            String eventLunarProperties = event.getEventLunarProperties();
            String eventFinishProperties = event.getEventFinishProperties();
            Uri extendedPropertiesUri = CalendarContract2.ExtendedProperties.contentUri;
            extendedPropertiesUri = CalendarUtilities.buildSyncAdapterUri(extendedPropertiesUri, defaultAccount.name, defaultAccount.type);
            if (!TextUtils.isEmpty(eventLunarProperties)) {
                saveLunarExtendedProperties(context, cpo, localId, eventLunarProperties, extendedPropertiesUri);
            }
            if(!TextUtils.isEmpty(eventFinishProperties)){
                saveFinishExtendedProperties(context, cpo, localId, defaultAccount, eventFinishProperties,
                        extendedPropertiesUri);
            }
		}
	}

    /**
     * Queues one "finish" row for localId unless an identical row already exists. A value that
     * does not parse as an int is logged and skipped, and a null cursor queues nothing.
     */
    private static void saveFinishExtendedProperties(Context context, ArrayList<ContentProviderOperation> cpo,
            long localId, Account defaultAccount, String eventFinishProperties, Uri extendedPropertiesUri) {
        String selection = "event_id=? AND name=? AND value=?";
        String[] selectionArgs = { String.valueOf(localId), "finish", eventFinishProperties };
        // The duplicate check matches on value as well, so a different stored finish value does
        // not block a new insert.
        Cursor cursor = context.getContentResolver().query(extendedPropertiesUri, null, selection, selectionArgs, null);
        try {
            if (cursor != null) {
                // 如果数据已经存在，就直接退出
                if (cursor.getCount() > 0) {
                    return;
                }
                // 不存在当前数据，可以插入
                int finishValue = 0;
                try {
                    // For example "1" stores 1, while "yes" throws, prints its stack trace, and
                    // returns without queuing.
                    finishValue = Integer.parseInt(eventFinishProperties);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                ContentValues cValues = new ContentValues();
                cValues.put("event_id", localId);
                cValues.put("name", "finish");
                cValues.put("value", finishValue);
                Uri uri = CalendarUtilities.buildSyncAdapterUri(CalendarContract2.ExtendedProperties.contentUri, defaultAccount.name, defaultAccount.type);
                ContentProviderOperation operation = ContentProviderOperation.newInsert(uri).withValues(cValues).build();
                cpo.add(operation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same flow as saveFinishExtendedProperties for the "lunarEvent" name. It inserts through the
     * same sync-adapter URI it used for the duplicate check.
     */
    private static void saveLunarExtendedProperties(Context context, ArrayList<ContentProviderOperation> cpo,
            long localId, String eventLunarProperties, Uri extendedPropertiesUri) {
        // 这里需要判断是否有数据在表里面，如果有，就不添加了
        String selection = "event_id=? AND name=? AND value=?";
        String[] selectionArgs = { String.valueOf(localId), "lunarEvent", eventLunarProperties };
        Cursor cursor = context.getContentResolver().query(extendedPropertiesUri, null, selection, selectionArgs, null);
        try {
            if (cursor != null) {
                // 如果数据已经存在，就直接退出
                if (cursor.getCount() > 0) {
                    return;
                }
                // 不存在当前数据，可以插入
                int value = 0;
                try {
                    // The value is stored as an integer, matching queryExtendedProperties, which
                    // reads it back with getInt.
                    value = Integer.parseInt(eventLunarProperties);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                ContentValues cValues = new ContentValues();
                cValues.put("event_id", localId);
                cValues.put("name", "lunarEvent");
                cValues.put("value", value);
                ContentProviderOperation operation = ContentProviderOperation.newInsert(extendedPropertiesUri).withValues(cValues).build();
                cpo.add(operation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
