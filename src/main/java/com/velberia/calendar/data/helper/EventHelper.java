/*
 * Converts event rows of the calendar provider into Event models, and writes sync results, account
 * moves and extended properties back to the provider. fromCursor decodes one row read with
 * EVENT_PROJECTION, pulling reminders from ReminderUtils and attendees from AttendeeHelper.
 * toStatusCode and toStatusName map event status between names and integer codes. updateSyncFields
 * and deleteEvent act on the provider at once, while clearDirtyFlag, addEventExtras and its insert
 * helpers only append to a caller's operation list, which the caller must apply afterwards.
 * migrateAccount and remapCalendarLinks move data from the service account's calendar to the user
 * account's calendar, both found through CalendarHelper.
 */
package com.velberia.calendar.data.helper;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.calendar.utils.CalendarUtilities;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.resultBean.enums.EventStatusEnum;
import com.velberia.calendar.resultBean.model.Attendee;
import com.velberia.calendar.resultBean.model.DateEntity;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.resultBean.model.UserProfile;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendarcommon.recurrence.DurationParseException;
import com.velberia.log.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.format.ISODateTimeFormat;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
public class EventHelper
{
    /**
     * Ordinals are column indexes into EVENT_PROJECTION, so both lists must stay in the same
     * order; fromCursor reads most columns through them.
     */
    private static enum EventColumn
    {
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
        HAS_EXTENDED_PROPERTIES,
        FINSH_EVENT,
        LUNAR_EVENT;
    }
    
    /**
     * Event columns in EventColumn order; some, such as dirty, availability, deleted and
     * originalAllDay, are projected but fromCursor does not read them.
     */
    public static final String[] EVENT_PROJECTION = {
        "_id", "_sync_id", "cal_sync1", "dirty", "title", "description", "eventLocation",
        "eventStatus", "allDay", "dtstart", "dtend", "eventTimezone", "duration", "originalAllDay", "hasAlarm",
        "rrule", "exrule", "rdate", "exdate", "availability", "eventEndTimezone", "guestsCanModify",
        "guestsCanInviteOthers",
        "guestsCanSeeGuests", "organizer", "uid2445", "hasAttendeeData", "eventColor_index", "deleted",
        "group_event_local_id", "group_event_uid2445", "ref_event_sync_id", "geo_coordinate", "original_sync_id",
        "originalInstanceTime", "hasExtendedProperties", "finish", "lunarEvent"
    };
    
    /**
     * remapCalendarLinks reads these by index: 0 is the record id, 1 the source calendar and 2 the
     * destination calendar.
     */
    private static final String[] LINK_PROJECTION = {
        "_id", "src_cal_local_id", "dest_cal_local_id"
    };
    
    private static final String[] CALENDAR_PROJECTION = {
        "_id", "_sync_id", "isOrganizer", "guestsCanModify", "guestsCanInviteOthers"
    };
    
    private Context context;
    
    public EventHelper(Context context)
    {
        this.context = context;
    }
    
    /**
     * Needs a cursor positioned on a row of a query made with EVENT_PROJECTION. Besides reading
     * the row, it runs more provider queries, both keyed by the row's local _id: one for reminders
     * when hasAlarm is 1, and one for attendees when hasAttendeeData is 1.
     */
    public Event fromCursor(Cursor c)
    {
        Event event = new Event();
        c.getLong(0);
        event.setId(c.getString(EventColumn._SYNC_ID.ordinal()));
        String calendarId = c.getString(EventColumn.CAL_SYNC1.ordinal());
        event.setCalendarId(calendarId);
        event.setSummary(c.getString(EventColumn.TITLE.ordinal()));
        event.setLocation(c.getString(EventColumn.EVENT_LOCATION.ordinal()));
        event.setDescription(c.getString(EventColumn.DESCRIPTION.ordinal()));
        event.setRefEventId(c.getString(EventColumn.REF_EVENT_SYNC_ID.ordinal()));
        // Status codes outside 0 to 2 decode as TENTATIVE, the same as 0.
        event.setStatus(toStatusName(c.getInt(EventColumn.STATUS.ordinal())));
        
        int indexOfAllDay = c.getInt(EventColumn.ALL_DAY.ordinal());
        DateEntity start = new DateEntity();
        DateEntity end = new DateEntity();
        // Start and end both carry the event time zone, and the all-day branch below also formats
        // its dates in that zone.
        String eventTimeZone = c.getString(EventColumn.EVENT_TIMEZONE.ordinal());
        start.setTimeZone(eventTimeZone);
        end.setTimeZone(eventTimeZone);
        
        // Reminders stay unset unless hasAlarm is exactly 1.
        int hasAlarm = c.getInt(EventColumn.HAS_ALARM.ordinal());
        if (hasAlarm == 1)
        {
            Event.ReminderEntity reminder = new Event.ReminderEntity();
            reminder.setOverrides(ReminderUtils.getReminders(context,
                c.getLong(EventColumn._ID.ordinal())));
            event.setReminders(reminder);
        }
        
        // A recurrence rule is split into its constituent properties so make
        // those properties into a List
        List<String> recurrence = new ArrayList<String>(4);
        // Each non-empty recurrence column is added with its property name as a prefix, in the
        // order RRULE, EXRULE, RDATE, EXDATE; with none set, the event gets an empty list rather
        // than null.
        String property = c.getString(EventColumn.RRULE.ordinal());
        if (!TextUtils.isEmpty(property))
        {
            recurrence.add("RRULE:" + property);
        }
        
        property = c.getString(EventColumn.EXRULE.ordinal());
        if (!TextUtils.isEmpty(property))
        {
            recurrence.add("EXRULE:" + property);
        }
        
        property = c.getString(EventColumn.RDATE.ordinal());
        if (!TextUtils.isEmpty(property))
        {
            recurrence.add("RDATE:" + property);
        }
        
        property = c.getString(EventColumn.EXDATE.ordinal());
        if (!TextUtils.isEmpty(property))
        {
            recurrence.add("EXDATE:" + property);
        }
        
        event.setRecurrence(recurrence);
        long eventStartMillis = c.getLong(EventColumn.DTSTART.ordinal());
        long eventEndMillis = c.getLong(EventColumn.DTEND.ordinal());
        
        // if we have a duration, create a suitable end entry
        if (eventEndMillis == 0)
        {
            // A dtend of 0 is taken as no stored end, so the end is derived from the duration
            // column. Example: a start of 1000 and a duration parsed to 3600000 ms give an end of
            // 3601000.
            String duration = c.getString(EventColumn.DURATION.ordinal());
            if (!TextUtils.isEmpty(duration))
            {
                try
                {
                    com.velberia.calendarcommon.recurrence.Duration dur = new com.velberia.calendarcommon.recurrence.Duration();
                    dur.parse(duration);
                    long endMillis = eventStartMillis + dur.getMillis();
                    // A duration that would end before the start is logged and ignored, leaving
                    // the end at 0.
                    if (endMillis < eventStartMillis)
                    {
                        LogUtils.debug("EventHelper", "Invalid duration string: " + duration);
                    }
                    else
                    {
                        eventEndMillis = endMillis;
                    }
                }
                catch (DurationParseException e)
                {
                    LogUtils.debug("EventHelper", "Error parsing duration string " + duration, e);
                }
            }
            
            // With no usable duration, the event ends at its start and has zero length.
            if (eventEndMillis == 0)
            {
                eventEndMillis = eventStartMillis;
            }
        }
        
        // allDay 0 gives ISO 8601 date-time strings printed by Joda's dateTime formatter; any
        // other value is treated as all-day and gives yyyy-MM-dd dates.
        if (indexOfAllDay == 0)
        {
            start.setDateTime(ISODateTimeFormat.dateTime().print(eventStartMillis));
            end.setDateTime(ISODateTimeFormat.dateTime().print(eventEndMillis));
        }
        else // all day event
        {
            SimpleDateFormat allDaySdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting in the event's time zone rather than the device zone keeps the day stored
            // for that zone; TimeZone.getTimeZone falls back to GMT for an id it does not know.
            allDaySdf.setTimeZone(TimeZone.getTimeZone(eventTimeZone));
            String eventStartDate = allDaySdf.format(new Date(eventStartMillis));
            start.setDate(eventStartDate);
            String eventEndDate = allDaySdf.format(new Date(eventEndMillis));
            end.setDate(eventEndDate);
        }
        
        event.setStart(start);
        event.setEnd(end);
        
        // Each guest flag is true only when its column is exactly 1.
        event.setGuestsCanModify(c.getInt(EventColumn.GUESTS_CAN_MODIFY.ordinal()) == 1);
        event.setGuestsCanInviteOthers(c.getInt(EventColumn.GUESTS_CAN_INVITE_OTHERS.ordinal()) == 1);
        event.setGuestsCanSeeOtherGuests(c.getInt(EventColumn.GUESTS_CAN_SEE_GUESTS.ordinal()) == 1);
        UserProfile userProfile = new UserProfile();
        
        String organizerEmail = c.getString(EventColumn.ORGANIZER.ordinal());
        // A null organizer column falls back to the latest user server id kept in
        // WpsCalendarPrefs.
        if (organizerEmail == null)
        {
            organizerEmail = WpsCalendarPrefs.getInstance(context).getLatestUserServerId();
        }
        userProfile.setId(organizerEmail);
        event.setOrganizer(userProfile);
        
        event.setiCalUID(c.getString(EventColumn.UID_2445.ordinal()));
        
        if (c.getInt(EventColumn.HAS_ATTENDEE_DATA.ordinal()) == 1)
        {
            // The latest user server id serves as the account name, so AttendeeHelper marks as
            // self the attendee whose identity equals it, ignoring case.
            List<Attendee> attendees = AttendeeHelper
                .queryAttendees(
                    context,
                    WpsCalendarPrefs.getInstance(context).getLatestUserServerId(),
                    c.getLong(EventColumn._ID.ordinal()));
            event.setAttendees(attendees);
        }
        
        // This column is found by name rather than by its EventColumn ordinal, so a cursor without
        // eventColor_index leaves the color unset; an empty value also leaves it unset.
        int indexOfColor = c.getColumnIndex("eventColor_index");
        if (indexOfColor != -1)
        {
            String eventColorIndex = c.getString(indexOfColor);
            if (!TextUtils.isEmpty(eventColorIndex))
            {
                event.setColorId(eventColorIndex);
            }
        }
        
        // Only a non-empty group sync id is copied; the group local id column is not used here.
        String groupEventSyncId = c.getString(EventColumn.GROUP_EVENT_SYNC_ID.ordinal());
        if (!TextUtils.isEmpty(groupEventSyncId))
        {
            event.setGroupEventId(groupEventSyncId);
        }
        
        String eventGeographicCoordinateIndex = c.getString(EventColumn.GEO_COORDINATE.ordinal());
        event.setGeographicCoordinate(eventGeographicCoordinateIndex);
        event.setRecurringEventId(c.getString(EventColumn.ORIGINAL_SYNC_ID.ordinal()));
        // The finish and lunar flags are passed on as their raw integer column values.
        event.setEventFinishProperties(c.getInt(EventColumn.FINSH_EVENT.ordinal()));
        event.setEventLunarProperties(c.getInt(EventColumn.LUNAR_EVENT.ordinal()));
        
        return event;
    }
    
    /**
     * Encodes a status name for the provider: CONFIRMED gives 1, CANCELLED 2, and every other
     * constant, TENTATIVE included, 0, which toStatusName decodes back to TENTATIVE. If getEnum
     * throws, or returns null so that the switch throws, the catch also returns 0.
     */
    public static int toStatusCode(String statusName)
    {
        int statusCode = 0;
        
        try
        {
            EventStatusEnum calendarStatus = EventStatusEnum.getEnum(statusName);
            switch (calendarStatus)
            {
                case CONFIRMED:
                    statusCode = 1;
                    break;
                case CANCELLED:
                    statusCode = 2;
                    break;
                default:
                    break;
            }
            return statusCode;
        }
        catch (Exception e)
        {
            return statusCode;
        }
    }
    
    /**
     * Decodes a provider status code: 1 gives CONFIRMED's name, 2 gives CANCELLED's, and 0 or any
     * other code gives TENTATIVE's.
     */
    public static String toStatusName(int status)
    {
        EventStatusEnum eventStatus = EventStatusEnum.TENTATIVE;
        
        switch (status)
        {
            case 0:
                eventStatus = EventStatusEnum.TENTATIVE;
                break;
            case 1:
                eventStatus = EventStatusEnum.CONFIRMED;
                break;
            case 2:
                eventStatus = EventStatusEnum.CANCELLED;
                break;
            default:
                break;
        }
        return eventStatus.getName();
    }
    
    /**
     * Runs the update at once rather than queuing it. A null etag writes an explicit null into
     * sync_data1, clearing any earlier value. A null organizer or an empty iCalUID leaves those
     * columns as they were, but an organizer whose id is null still writes organizer as null.
     */
    public void updateSyncFields(Uri eventUri, Event event)
    {
        ContentValues values = new ContentValues();
        
        values.put("_sync_id", event.getId());
        
        if (event.getEtag() == null)
        {
            values.putNull("sync_data1");
        }
        else
        {
            values.put("sync_data1", event.getEtag());
        }
        
        // Clear the dirty bit
        values.put("dirty", 0);
        
        if (event.getOrganizer() != null)
        {
            values.put("organizer", event.getOrganizer().getId());
        }
        
        if (!TextUtils.isEmpty(event.getiCalUID()))
        {
            values.put("uid2445", event.getiCalUID());
        }
        context.getContentResolver().update(eventUri, values, null, null);
    }
    
    /**
     * Queues the reset only when it is needed or cannot be ruled out. If the first row's dirty
     * value is anything but 1, nothing is added, but a null cursor or an empty result still queues
     * the update. The update itself runs when the caller applies the batch.
     */
    public void clearDirtyFlag(ArrayList<ContentProviderOperation> operations,
        Uri syncUri)
    {
        Cursor cursor = context.getContentResolver().query(
            syncUri,
            new String[]
            {
                "dirty"
            },
            null,
            null,
            null);
        
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst() && cursor.getInt(0) != 1)
                {
                    return;
                }
            }
            finally
            {
                cursor.close();
            }
        }
        
        ContentValues values = new ContentValues();
        values.put("dirty", 0);
        operations
            .add(ContentProviderOperation.newUpdate(syncUri).withValues(values).build());
    }
    
    /**
     * Deletes at once and returns the row count the resolver reports, 0 when nothing matched.
     */
    public int deleteEvent(Uri eventUri)
    {
        return context.getContentResolver().delete(
            eventUri,
            null, null);
    }
    
    /**
     * Returns false when either account has no calendar, and true otherwise, even if no rows were
     * moved. Example: with account calendar 2 and service calendar 5, every row whose calendar_id
     * is 5 gets calendar_id 2 and the account name as organizer.
     */
    public boolean migrateAccount()
    {
        boolean success = true;
        Account account = GenericAccountService.getAccount(context, BasicContent.ACCOUNT_TYPE);
        Account serviceAccount = GenericAccountService.getServiceAccount(BasicContent.ACCOUNT_TYPE);
        CalendarHelper calendarHelper = new CalendarHelper(context);
        long accountCalendarId = calendarHelper.queryCalendarId(account);
        long serviceCalendarId = calendarHelper.queryCalendarId(serviceAccount);
        
        if (accountCalendarId >= 0 && serviceCalendarId >= 0)
        {
            ContentValues values = new ContentValues();
            values.put("calendar_id", accountCalendarId);
            values.put("organizer", account.name);
            
            // The update goes through a sync-adapter URI built for the service account, not for
            // the user account.
            context.getContentResolver().update(
                CalendarUtilities.buildSyncAdapterUri(CalendarContract2.CalendarColumns2.contentUri, serviceAccount.name, serviceAccount.type),
                values,
                "calendar_id=?",
                new String[]
                {
                    String.valueOf(serviceCalendarId)
                });
        }
        else
        {
            success = false;
        }
        return success;
    }
    
    // 将缓存表中过时的本地日历ID更新
    public void remapCalendarLinks()
    {
        // Finds move records that name the service calendar on either side, points that side at
        // the user account's calendar, and applies all the updates in one batch; if either
        // calendar is missing, nothing changes.
        Account account = GenericAccountService.getAccount(context, BasicContent.ACCOUNT_TYPE);
        Account serviceAccount = GenericAccountService.getServiceAccount(BasicContent.ACCOUNT_TYPE);
        CalendarHelper calendarHelpter = new CalendarHelper(context);
        long accountCalendarId = calendarHelpter.queryCalendarId(account);
        long serviceCalendarId = calendarHelpter.queryCalendarId(serviceAccount);
        if (accountCalendarId < 0 || serviceCalendarId < 0)
        {
            return;
        }
        Uri linkUri = CalendarContract2.MoveRecords.contentUri;
        String selection = "src_cal_local_id=? OR dest_cal_local_id=?";
        String[] selectionArgs = new String[]
        {
            String.valueOf(serviceCalendarId), String.valueOf(serviceCalendarId)
        };
        Cursor cursor = context
            .getContentResolver()
            .query(linkUri, LINK_PROJECTION, selection, selectionArgs, null);
        if (cursor != null)
        {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            try
            {
                while (cursor.moveToNext())
                {
                    ContentValues values = new ContentValues();
                    long linkId = cursor.getLong(0);
                    long src = cursor.getLong(1);
                    long dest = cursor.getLong(2);
                    // The source side is checked first, so a record whose source and destination
                    // both hold the service calendar only has its source rewritten. Example: with
                    // service 5 and account 2, record (src 5, dest 7) becomes (2, 7), and (src 7,
                    // dest 5) becomes (7, 2).
                    if (src == serviceCalendarId)
                    {
                        values.put("src_cal_local_id", accountCalendarId);
                    }
                    else if (dest == serviceCalendarId)
                    {
                        values.put("dest_cal_local_id", accountCalendarId);
                    }
                    operations.add(ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(linkUri, linkId))
                        .withValues(values).build());
                }
            }
            finally
            {
                cursor.close();
                // The batch runs in finally, after the cursor is closed, so updates already built
                // are applied even if reading a later row throws; a failing batch is printed and
                // not rethrown.
                if (!operations.isEmpty())
                {
                    try
                    {
                        context.getContentResolver().applyBatch("com.velberia.calendar", operations);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     *
     * 向事项附件资源表中批量插入数据
     *
     * @param context
     *            ：上下文环境实例
     * @param operations
     *            ：事项附件资源表中的数据集合
     * @param localEventId
     *            ：本地表中事项的id
     * @param event
     *            ：事项实体对象
     */
    public static void addEventExtras(Context context,
        ArrayList<ContentProviderOperation> operations, long localEventId,
        Event event)
    {
        // The account is fetched before the null check, and its name and type build the
        // extended-properties URI; each property is queued only when the event's string for it is
        // non-empty.
        Account account = GenericAccountService.getAccount(context, BasicContent.ACCOUNT_TYPE);
        if (event != null)
        {
            // 添加对于那个是否农历事项,是则把农历信息写入附件表
            String lunarEventStr = event.getEventLunarProperties();
            
            String finishEventStr = event.getEventFinishProperties();
            
            // 产生uri
            Uri syncAdapterUri = CalendarUtilities.buildSyncAdapterUri(
                CalendarContract2.ExtendedProperties.contentUri, account.name, account.type);
            if (!TextUtils.isEmpty(lunarEventStr))
            {
                // 插入附件表时获得表中是否存在农历事项是否存在标记
                insertLunarProperty(context, operations, localEventId,
                    lunarEventStr, syncAdapterUri);
            }
            if (!TextUtils.isEmpty(finishEventStr))
            {
                insertFinishProperty(context, operations, localEventId,
                    account, finishEventStr, syncAdapterUri);
            }
        }
    }
    
    /**
     *
     * 向本地表中插入事项finish标记
     *
     * @param context
     *            ：上下文环境实例
     * @param operations
     *            ：操作本地表的集合
     * @param newlocalEventId
     *            ：事项在表中的id
     * @param account
     *            ：分类对象
     * @param Finishvalue
     *            ：finish字段对应值
     * @param syncAdapterUri
     *            ：Provider路径
     */
    private static void insertFinishProperty(Context context,
        ArrayList<ContentProviderOperation> operations, long newlocalEventId,
        Account account, String Finishvalue, Uri syncAdapterUri)
    {
        int value = 0;
        // Queues an insert only when the value parses as an int and no row with this event, the
        // name finish and this exact value string exists yet. The check reads the provider now, so
        // rows queued but not yet applied are not seen. A row for the same event with a different
        // value is neither matched nor removed.
        Cursor c = context.getContentResolver().query(
            syncAdapterUri,
            null,
            "event_id=? AND name=? AND value=?",
            new String[]
            {
                String.valueOf(newlocalEventId), "finish", Finishvalue
            },
            null);
        try
        {
            // A null cursor queues nothing.
            if (null != c)
            {
                int count = c.getCount();
                if (count <= 0)
                {
                    // A non-numeric value throws NumberFormatException here; it is printed and
                    // nothing is queued.
                    try
                    {
                        // 将value转换为int值
                        value = Integer.parseInt(Finishvalue);
                        addInsertArgsOp(operations, newlocalEventId, account,
                            "finish", value);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }
    
    /**
     *
     * 向操作本地Provider数据List中添加insert参数
     *
     * @param operations
     *            ：待添加数据的集合
     * @param newlocalEventId
     *            ：事项在表中的id
     * @param account
     *            ：分类Account对象
     * @param name
     *            ：字段名
     * @param value
     *            ：字段值
     */
    private static void addInsertArgsOp(
        ArrayList<ContentProviderOperation> operations, long newlocalEventId,
        Account account, String name, int value)
    {
        // The URI is rebuilt from the account rather than taken from the caller's syncAdapterUri;
        // in addEventExtras both come from the same account.
        ContentProviderOperation.Builder builder = ContentProviderOperation
            .newInsert(CalendarUtilities.buildSyncAdapterUri(
                CalendarContract2.ExtendedProperties.contentUri,
                account.name, account.type));
        builder.withValue("event_id", newlocalEventId);
        builder.withValue("name", name);
        // The value is written as an int, while the callers' existence queries bind it as the
        // original string.
        builder.withValue("value", value);
        operations.add(builder.build());
    }
    
    /**
     *
     * 向本地表中插入农历事项标记
     *
     * @param context
     *            ：上下文环境实例
     * @param operations
     *            ：操作本地表的集合
     * @param newlocalEventId
     *            ：事项在表中的id
     * @param lunarValue
     *            ：是否农历事项字段对应值
     * @param syncAdapterUri
     *            ：Provider路径
     */
    private static void insertLunarProperty(Context context,
        ArrayList<ContentProviderOperation> operations, long newlocalEventId,
        String lunarValue, Uri syncAdapterUri)
    {
        int value = 0;
        // Follows the same rule as insertFinishProperty, but for the name lunarEvent, and builds
        // the insert inline on the given syncAdapterUri.
        Cursor c = context.getContentResolver().query(
            syncAdapterUri,
            null,
            "event_id=? AND name=? AND value=?",
            new String[]
            {
                String.valueOf(newlocalEventId), "lunarEvent", lunarValue
            },
            null);
        try
        {
            if (null != c)
            {
                int count = c.getCount();
                if (count <= 0)
                {
                    try
                    {
                        // 将value转换为int值
                        value = Integer.parseInt(lunarValue);
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(syncAdapterUri);
                        builder.withValue("event_id", newlocalEventId);
                        builder.withValue("name", "lunarEvent");
                        builder.withValue("value", value);
                        operations.add(builder.build());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }
}
