/*
 * Keeps the events of one local calendar of an account in step with a remote calendar server,
 * reading and writing rows through the app's calendar content provider and calling the server
 * through mClient. handleSync drives the work and reads the calendar row first, which fills the
 * server calendar id, color and name fields that the upload steps and the row mapping read later.
 * It then runs, in this order: filling missing UIDs, copying parent UIDs into group sub-events,
 * uploading new rows, uploading dirty rows, and downloading server changes page by page. Each
 * downloaded event goes through saveOneEvent, which uses getEventUpdateCV to turn the server model
 * into provider columns and also writes reminders, attendees, extended properties and attachments.
 * After the last page, buildEventRelations links group sub-events to the local ids of their
 * parents.
 */
package com.velberia.calendar.syncHandler;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.calendar.attachment.InlineAttachment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import com.android.utils.CalendarDateUtils;
import com.google.android.collect.Lists;
import com.google.android.collect.Sets;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.resultBean.EventListResult;
import com.velberia.calendar.resultBean.enums.EventStatusEnum;
import com.velberia.calendar.resultBean.model.Attachment;
import com.velberia.calendar.resultBean.model.Attendee;
import com.velberia.calendar.resultBean.model.DateEntity;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.syncHandler.modelHelpers.AttendeeHelper;
import com.velberia.calendar.syncHandler.modelHelpers.EventHelper;
import com.velberia.calendar.syncHandler.modelHelpers.ReminderHelper;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.format.ISODateTimeFormat;
import com.velberia.calendar.provider.CalendarContract2;

public class EventSyncHandler extends AbstractSyncHandler {
    private static final String TAG = "CalendarListSyncHandler";
    private static final String EVENT_SYNC_TOKEN = Events.SYNC_DATA1;
    private static final String[] EVENT_ID_PROJECTION = new String[] { Events._ID, Events.SYNC_DATA1 };
    private static final int EVENT_ID_COLUMN = 0;
    /**
     * SYNC_DATA1 holds the server etag that getEventUpdateCV writes, so saveOneEvent reads this
     * column to tell whether a downloaded event differs from the stored row.
     */
    private static final int EVENT_ETAG_COLUMN = 1;
    private static final String EVENT_SELECTION_ACCOUNT_AND_CAL_ID =
            "account_name=? AND account_type=? AND calendar_id=? ";
    /**
     * Selects rows that already have a server id and carry local edits; handleUploadModifiedEvent
     * sends these as updates or deletes.
     */
    private static final String EVENT_SELECTION_ACCOUNT_AND_DIRTY =
            "account_name=? AND account_type=? AND calendar_id=? AND _sync_id not null AND dirty=1";
    /**
     * Selects rows that have never received a server id; handleUploadNewEvent creates these on the
     * server.
     */
    private static final String EVENT_SELECTION_ACCOUNT_AND_NO_SYNC_ID =
            "account_name=? AND account_type=? AND calendar_id=? AND _sync_id is null";

    private static final String EVENT_SELECTION_ACCOUNT_AND_EVENT_LOCAL_ID =
            "account_name=? AND account_type=? AND calendar_id=? AND _id =?";
    /**
     * Selects sub-events whose parent UID is known but whose parent local id is still 0;
     * buildEventRelations resolves them once the parent has been saved locally.
     */
    private static final String EVENT_SELECTION_NEED_LOCAL_GROUP_EVENT_UID =
            "account_name=? AND account_type=? AND calendar_id=? AND group_event_local_id = 0 AND group_event_uid2445 not null";
    public static final String CALENDAR_SELECTION_ACCOUNT_AND_ID =
            "account_name=? AND account_type=? AND _id=?";
    private static final String EVENT_SELECTION_ACCOUNT_AND_SYNC_ID =
            "account_name=? AND account_type=? AND _sync_id=? AND calendar_id=?";
    private static final String EVENT_SELECTION_ACCOUNT_AND_NO_UID2445_WITH_EVENT_ID =
            "account_name=? AND account_type=? AND calendar_id=? AND uid2445 is null AND _id=?";
    /**
     * Selects the opposite case, where the parent local id is set but its UID is missing;
     * genGroupEventUid fills it from the parent row.
     */
    private static final String EVENT_SELECTION_NEED_GROUP_EVENT_UID =
            "account_name=? AND account_type=? AND calendar_id=? AND group_event_local_id>0 AND group_event_uid2445 is null";
    /**
     * Selects the rows that generateUUIDs gives a fresh UID.
     */
    private static final String EVENT_SELECTION_ACCOUNT_AND_NO_UID2445 =
            "account_name=? AND account_type=? AND calendar_id=? AND uid2445 is null";
    public static final String[] CALENDAR_ID_SYNC_PROJECTION = new String[] {Calendars._ID, Calendars._SYNC_ID, Calendars.CALENDAR_COLOR,
            Calendars.CALENDAR_COLOR_KEY, Calendars.CAL_SYNC1, Calendars.CAL_SYNC2, Calendars.CALENDAR_DISPLAY_NAME };
    /**
     * Columns are read by the ordinal of EVENT_ID_SYNC_INFO_PROJECTION_INDEX, so this order and
     * the enum order must stay the same; the last three names are the provider's own columns.
     */
    public static final String[] EVENT_ID_SYNC_INFO_PROJECTION = new String[] { Events._ID, Events._SYNC_ID, Events.ORGANIZER, Events.UID_2445,
            Events.ORIGINAL_SYNC_ID, "group_event_local_id", "group_event_uid2445", "geo_coordinate" };

    final String DTSTART = "DTSTART";
    final String SEMICOLON = ";";

    private int mCalendarColor;
    private String mCalendarColorKey;
    private String mCalendarName;
    /**
     * Set only by handleSync from the calendar row; the upload methods and the instance id build
     * read it, so they depend on handleSync having run first.
     */
    private String mCalendarServerId;
    /**
     * Fixed at construction; every event query and every row written by getEventUpdateCV is scoped
     * to this calendar id.
     */
    private long mCalendarLocalId;

    /**
     * Lookup table for event colors; getEventUpdateCV reads it with the key "1_" followed by the
     * server color id.
     */
    private HashMap<String, Integer> mColorsMap = new HashMap<String, Integer>();
    /**
     * Gains one entry each time handleSync finds the calendar row.
     */
    private List<String> mCalendarNameList = new ArrayList<String>();

    /**
     * Keeps the calendar id and color map for the life of the handler; the account and extras go
     * to the base class.
     */
    public EventSyncHandler(Context context, Account account, long localCalId, long parentEventLocalId, HashMap<String, Integer> colorMap,Bundle extras) {
        super(context, account, extras);
        mCalendarLocalId = localCalId;
        mColorsMap = colorMap;
    }

    public EventSyncHandler(Context context, Account account, long localCalId, HashMap<String, Integer> colorMap, Bundle extras) {
        this(context, account, localCalId, -1, colorMap, extras);
    }

    /**
     * Gives every event of this calendar that has no UID_2445 a random UUID-based value, all in
     * one batch. It runs first in handleSync so that genGroupEventUid and the uploads find a UID
     * on each row.
     */
    public void generateUUIDs() throws RemoteException, OperationApplicationException {
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns2.contentUri, EVENT_ID_SYNC_INFO_PROJECTION, EVENT_SELECTION_ACCOUNT_AND_NO_UID2445,
                new String[] { mAccount.name, mAccount.type, String.valueOf(mCalendarLocalId) }, null);
        if (c == null) {
            LogUtils.e(TAG, "cursor is null in CalendarListSyncHandler");
            return;
        }
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(c.getCount());
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                // A random UUID with a fixed domain suffix, giving a value such as
                // "<uuid>@calendar.example".
                String uid = UUID.randomUUID().toString() + "@calendar.example";
                values.put(Events.UID_2445, uid);
                Uri updateUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, c.getLong(EVENT_ID_SYNC_INFO_PROJECTION_INDEX._ID.ordinal()));
                operations.add(ContentProviderOperation.newUpdate(updateUri).withValues(values).build());
            }
            // The batch is applied even when no row matched; an empty list makes no changes.
            mContentResolver.applyBatch("com.velberia.calendar", operations);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * For sub-events that know their parent's local id but not its UID, copies the parent's UID
     * into group_event_uid2445. For example, a child whose group_event_local_id is 12 receives the
     * UID_2445 of row 12.
     */
    public void genGroupEventUid() throws RemoteException, OperationApplicationException {
        Map<Long, String> idUidMap = new HashMap<>();
        // Builds a map from local id to UID over every event in this calendar; the other three
        // maps are not needed here.
        loadLocalIds(idUidMap, null, null, null);
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns2.contentUri, EVENT_ID_SYNC_INFO_PROJECTION,
                EVENT_SELECTION_NEED_GROUP_EVENT_UID, new String[] { mAccount.name, mAccount.type, String.valueOf(mCalendarLocalId) }, null);
        if (c == null) {
            LogUtils.e(TAG, "cursor is null in CalendarListSyncHandler");
            return;
        }
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(c.getCount());
            while (c.moveToNext()) {
                // A parent outside this calendar is not in the map, so that child row is skipped
                // and stays unresolved.
                long parentEventLocalId = c.getLong(EVENT_ID_SYNC_INFO_PROJECTION_INDEX.GROUP_EVENT_LOCAL_ID.ordinal());
                if (idUidMap.containsKey(parentEventLocalId)) {
                    ContentValues values = new ContentValues();
                    values.put("group_event_uid2445", idUidMap.get(parentEventLocalId));
                    Uri updateUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, c.getLong(EVENT_ID_SYNC_INFO_PROJECTION_INDEX._ID.ordinal()));
                    operations.add(ContentProviderOperation.newUpdate(updateUri).withValues(values).build());
                }
            }
            mContentResolver.applyBatch("com.velberia.calendar", operations);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The reverse of genGroupEventUid: a sub-event that knows its parent UID gets the local id of
     * the row carrying that UID. syncOneCal calls it after all pages, because a sub-event can be
     * stored before its parent arrives on a later page.
     */
    public void buildEventRelations() throws RemoteException, OperationApplicationException {
        Map<String, Long> uidIdMap = new HashMap<>();
        loadLocalIds(null, uidIdMap, null, null);
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns2.contentUri, EVENT_ID_SYNC_INFO_PROJECTION,
                EVENT_SELECTION_NEED_LOCAL_GROUP_EVENT_UID, new String[] { mAccount.name, mAccount.type, String.valueOf(mCalendarLocalId) }, null);
        if (c == null) {
            LogUtils.e(TAG, "cursor is null in CalendarListSyncHandler");
            return;
        }
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(c.getCount());
            while (c.moveToNext()) {
                String groupEventUid = c.getString(EVENT_ID_SYNC_INFO_PROJECTION_INDEX.GROUP_EVENT_UID_2445.ordinal());
                Long eventId = c.getLong(EVENT_ID_SYNC_INFO_PROJECTION_INDEX._ID.ordinal());
                // Rows whose parent UID matches no local event are left with group_event_local_id
                // 0 and are selected again the next time this runs.
                if (uidIdMap.containsKey(groupEventUid)) {
                    ContentValues values = new ContentValues();
                    values.put("group_event_local_id", uidIdMap.get(groupEventUid));
                    // Written as the sync adapter, like the other download-side writes.
                    Uri updateUri = ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri), eventId);
                    operations.add(ContentProviderOperation.newUpdate(updateUri).withValues(values).build());
                }
            }
            mContentResolver.applyBatch("com.velberia.calendar", operations);
        } finally {
            c.close();
        }
    }

    /**
     * Does nothing unless the calendar row for this account and local id exists. The cached
     * calendar fields must be set before the uploads, because those read the server calendar id.
     */
    public void handleSync() throws RemoteException, OperationApplicationException {
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns.contentUri, CALENDAR_ID_SYNC_PROJECTION,
                CALENDAR_SELECTION_ACCOUNT_AND_ID, new String[] { mAccount.name, mAccount.type, String.valueOf(mCalendarLocalId)}, null);
        if (c == null) {
            LogUtils.e(TAG, "cursor is null in CalendarListSyncHandler");
            return;
        }
        try {
            // Only the first matching row is used; the selection is by _id, so at most one is
            // expected.
            if (c.moveToNext()) {
                mCalendarServerId = c.getString(c.getColumnIndex(Calendars._SYNC_ID));
                mCalendarColor = c.getInt(c.getColumnIndex(Calendars.CALENDAR_COLOR));
                mCalendarColorKey = c.getString(c.getColumnIndex(Calendars.CALENDAR_COLOR_KEY));
                mCalendarName = c.getString(c.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
                // Recorded so that getNameList can report which calendars were synced.
                mCalendarNameList.add(mCalendarName);

                // UIDs are created before the group UID copy so that parents in this calendar
                // already have a UID to copy.
                generateUUIDs();
                genGroupEventUid();
                // Uploads run before syncOneCal, whose writes set DIRTY to 0, so pending local
                // changes are sent before a server copy could replace them.
                handleUploadNewEvent();
                handleUploadModifiedEvent();
                // CAL_SYNC2 holds the token stored by updateCalSyncToken in the previous run; an
                // empty value makes syncOneCal ask for everything.
                syncOneCal(mCalendarServerId, c.getString(c.getColumnIndex(Calendars.CAL_SYNC2)));
            }
        } finally {
            c.close();
        }

    }

    /**
     * Returns null rather than an empty list when handleSync never found the calendar row.
     */
    public List<String> getNameList() {
        return mCalendarNameList.size() > 0 ? mCalendarNameList : null;
    }

    /**
     * One query over all events of this calendar fills whichever maps are non-null: id to UID, UID
     * to id, id to organizer and server sync id to id. If keys repeat, later rows overwrite
     * earlier ones; rows without a UID or sync id go in under a null key. The result is true even
     * when the query returns no cursor.
     */
    public boolean loadLocalIds(Map<Long, String> idUidMap, Map<String, Long> uidIdMap, Map<Long, String> uidIdOrganizer,
            Map<String, Long> syncIdMap) {
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns2.contentUri, EVENT_ID_SYNC_INFO_PROJECTION,
                EVENT_SELECTION_ACCOUNT_AND_CAL_ID, new String[] { mAccount.name, mAccount.type, String.valueOf(mCalendarLocalId) }, null);
        if (c != null) {
            try {
                while(c.moveToNext()) {
                    Long id = c.getLong(EVENT_ID_SYNC_INFO_PROJECTION_INDEX._ID.ordinal());
                    String uid = c.getString(EVENT_ID_SYNC_INFO_PROJECTION_INDEX.UID_2445.ordinal());
                    String syncId = c.getString(EVENT_ID_SYNC_INFO_PROJECTION_INDEX._SYNC_ID.ordinal());
                    String organizer = c.getString(EVENT_ID_SYNC_INFO_PROJECTION_INDEX.ORGANIZER.ordinal());
                    if (idUidMap != null) {
                        idUidMap.put(id, uid);
                    }
                    if (uidIdMap != null) {
                        uidIdMap.put(uid, id);
                    }
                    if (uidIdOrganizer != null) {
                        uidIdOrganizer.put(id, organizer);
                    }
                    if (syncIdMap != null) {
                        syncIdMap.put(syncId, id);
                    }
                }
            } finally {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return true;
    }

    /**
     * Stores the token in CAL_SYNC2, where handleSync reads it back as the starting token of the
     * next run.
     */
    private void updateCalSyncToken(long localCalendarId, String syncToken) {
        ContentValues cv = new ContentValues();
        cv.put(Calendars.CAL_SYNC2, syncToken);
        mContentResolver.update(ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns.contentUri), localCalendarId), cv, null, null);
    }


    /**
     * Downloads server changes for one calendar, resuming from the stored token, and saves each
     * event locally. The local id maps are loaded once and then grown as events are saved, so
     * later events in the same run can refer to earlier ones. The return value is not used by
     * handleSync.
     */
    private EventListResult syncOneCal(String serverCalId, String syncToken) throws RemoteException, OperationApplicationException {
        Map<String, Object> params = Maps.newHashMap();
        Map<Long, String> idUidMap = new HashMap<Long, String>();
        Map<String, Long> uidIdMap = new HashMap<String, Long>();
        Map<String, Long> syncIdMap = new HashMap<>();
        // The organizer map is not needed for downloads, so null is passed for it.
        loadLocalIds(idUidMap, uidIdMap, null, syncIdMap);

        // resume from the stored sync token
        if (!TextUtils.isEmpty(syncToken)) {
            params.put("syncToken", syncToken);
        }
        EventListResult eventListResult = null;
        // Page loop: the first request has no pageToken, and each later request carries the
        // nextPageToken of the previous response.
        while (true) {
            if (eventListResult != null && !TextUtils.isEmpty(eventListResult.getNextPageToken())) {
                params.put("pageToken", eventListResult.getNextPageToken());
            }
            eventListResult = mClient.getEvents(serverCalId, params);
            // A missing or empty page ends the loop without storing a new sync token, so the next
            // run starts again from the old token.
            if (eventListResult == null || eventListResult.getItems() == null || eventListResult.getItems().isEmpty()) {
                break;
            }
            // save normal events before group sub events
            Collections.sort(eventListResult.getItems(), new Comparator<Event>() {
                // The comparator sorts by priority descending, so normal events (1) come before
                // events with a group id (0); the sort is stable, so order inside each group is
                // kept.
                private final int PRIORITY_SUB_EVENT = 0;
                private final int PRIORITY_NORMAL_EVENT = 1;

                @Override
                public int compare(Event event1, Event event2) {
                    int p1 = getPriority(event1);
                    int p2 = getPriority(event2);

                    if (p1 == p2) {
                        return 0;
                    } else {
                        // The larger priority sorts first, which places normal events ahead of
                        // sub-events.
                        return p1 > p2 ? -1 : 1;
                    }
                }


                private int getPriority(Event event) {
                    if (!TextUtils.isEmpty(event.getGroupEventId())) {
                        return PRIORITY_SUB_EVENT;
                    }

                    return PRIORITY_NORMAL_EVENT;
                }
            });
            // saveOneEvent reads the maps while this loop writes to them, so a sub-event saved
            // after its parent in the same page finds the parent's local id.
            for (Event event : eventListResult.getItems()) {
                long newEventId = saveOneEvent(uidIdMap, syncIdMap, event);
                // Only saved rows with a UID are added; an event with id -1 or no iCalUID leaves
                // the maps unchanged.
                if (newEventId > 0 && !TextUtils.isEmpty(event.getiCalUID())) {
                    idUidMap.put(newEventId, event.getiCalUID());
                    uidIdMap.put(event.getiCalUID(), newEventId);
                    syncIdMap.put(event.getId(), newEventId);
                }
            }
            // On the last page, its etag becomes the stored sync token; if it is empty, the old
            // token stays.
            if (TextUtils.isEmpty(eventListResult.getNextPageToken())) {
                if (!TextUtils.isEmpty(eventListResult.getEtag())) {
                    updateCalSyncToken(mCalendarLocalId, eventListResult.getEtag());

                }
                break;
            }
        }
        // Links any sub-events whose parents were saved after them, including across pages.
        buildEventRelations();

        return null;
    }

    /**
     * Applies one server event to the local store and returns its local id, or -1 when nothing was
     * stored. The row is found by server id within this calendar. A changed event is rewritten, a
     * cancelled plain event is deleted, and a cancelled recurring instance is kept as a row.
     * Reminders, attendees, extended properties and attachments are then refreshed through one
     * batch that is applied in the finally block.
     */
    public long saveOneEvent(Map<String, Long> uidIdMap,Map<String, Long> syncIdMap, Event event) {
        if (TextUtils.isEmpty(event.getId())) {
            LogUtils.w(TAG, "event id is empty: " + event);
            return -1;
        }
        // Looks up the local row whose _sync_id equals the server id inside this calendar.
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns2.contentUri, EVENT_ID_PROJECTION,
                EVENT_SELECTION_ACCOUNT_AND_SYNC_ID, new String[] { mAccount.name, mAccount.type, event.getId(), String.valueOf(mCalendarLocalId) }, null);
        if (c == null) {
            LogUtils.e(TAG, "cursor is null in CalendarListSyncHandler");
            return -1;
        }
        long eventLocalId = -1;
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        try {
            if (c.moveToNext()) {
                eventLocalId = c.getLong(EVENT_ID_COLUMN);
                // A null stored etag counts as changed, so such a row is always rewritten.
                String cEtag = c.getString(EVENT_ETAG_COLUMN);
                // an unchanged event only gets its related rows refreshed below
                if (cEtag == null || !cEtag.equalsIgnoreCase(event.getEtag())) {
                    // Not cancelled: the row is overwritten with the mapped values.
                    if (!EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {
                        ContentValues values = getEventUpdateCV(mContext, event, uidIdMap, syncIdMap);
                        ContentProviderOperation operation = ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri), eventLocalId)).withValues(values).build();
                        operations.add(operation);
                    } else {
                        // A cancelled instance of a recurring event is kept as a row;
                        // getEventUpdateCV marks it DELETED because of its status.
                        if (!TextUtils.isEmpty(event.getRecurringEventId())) {
                            ContentValues values = getEventUpdateCV(mContext, event, uidIdMap, syncIdMap);
                            ContentProviderOperation operation = ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri), eventLocalId)).withValues(values).build();
                            operations.add(operation);
                        } else {
                            // A cancelled event that is not a recurring instance is removed from
                            // the provider.
                            ContentProviderOperation operation = ContentProviderOperation.newDelete(
                                    ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri), eventLocalId)).build();
                            operations.add(operation);
                        }
                        // Returning here skips the related-row steps, but the finally block still
                        // closes the cursor and applies the queued update or delete.
                        return eventLocalId;
                    }
                }
            } else {
                // A new event is inserted at once rather than batched, so its local id can be used
                // by the related rows below. A cancelled event with no recurring parent is not
                // stored and the id stays -1.
                if (!EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {
                    eventLocalId = createEvent(mContext, event, uidIdMap, syncIdMap);
                } else if (EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus()) && !TextUtils.isEmpty(event.getRecurringEventId())) {
                    eventLocalId = createEvent(mContext, event, uidIdMap, syncIdMap);
                }
            }
            // Related rows are written only for an event that exists locally, including an
            // unchanged one whose etag matched.
            if (eventLocalId > 0) {
                if (eventLocalId > 0 &&null != event.getReminders()) {
                    ReminderHelper.saveList(mContext, operations, mAccount, event.getReminders().getOverrides(), eventLocalId);
                }
                if (eventLocalId > 0 && null != event.getAttendees()) {
                    AttendeeHelper.saveList(mContext, operations, mAccount, event.getAttendees(), eventLocalId);
                    // Attendee ids are de-duplicated through the set; syncUsersInfo receives them
                    // joined by commas, with null ids skipped.
                    final HashSet<String> attendeeIds = new HashSet<String>();
                    for (Attendee attendee : event.getAttendees()) {
                        attendeeIds.add(attendee.getId());
                    }
                    if (!attendeeIds.isEmpty()) {
                        CommonUtil.syncUsersInfo(mContext, Joiner.on(",").skipNulls().join(attendeeIds));
                    }
                }
                if (eventLocalId > 0 && (!TextUtils.isEmpty(event.getEventLunarProperties())
                        || !TextUtils.isEmpty(event.getEventFinishProperties()))) {
                    EventHelper.saveExtendedProperties(mContext, operations, eventLocalId, event);
                }

                // Appended after the other operations of this event, so it runs last in the same
                // batch.
                EventHelper eventHelper = new EventHelper(mContext);
                eventHelper.resetDirtyFlag(
                        operations,
                        ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri),
                                eventLocalId));
            }
            // Both attachment steps add to the same batch as the event changes.
            updateLocalAttachments(operations, event.getAttachments(), eventLocalId);
            updateLocalInlineAttachments(operations, event.getDescription(), eventLocalId);
        } finally {
            // A failed batch is only printed; the method still returns the local id it found or
            // created.
            c.close();
            if (!operations.isEmpty()) {
                try {
                    mContentResolver.applyBatch("com.velberia.calendar", operations);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
        return eventLocalId;
    }

    /**
     * Creates on the server each local row that has no server id. A recurring instance instead
     * gets an instance id and is deleted or updated on the server; a plain event is created. The
     * sort key gives 2 to plain rows, 1 to rows with ref_event_sync_id and 0 to rows with a group
     * parent UID, and descending order uploads plain events first, then referencing rows, then
     * group sub-events.
     */
    public void handleUploadNewEvent() {
        EventHelper eventHelper = new EventHelper(mContext);
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns2.contentUri, EventHelper.EVENT_SYNC_PROJECT,
                EVENT_SELECTION_ACCOUNT_AND_NO_SYNC_ID, new String[] { mAccount.name, mAccount.type, String.valueOf(mCalendarLocalId) },
                "case when length(group_event_uid2445)>0 then 0" +
                        "   when length(ref_event_sync_id)>0" + " then 1" +
                        "  else 2 end desc");
        if (c == null) {
            LogUtils.e(TAG, "cursor is null in CalendarListSyncHandler");
            return;
        }
        try {
            while (c.moveToNext()) {
                // Column 0 of the sync projection is read as the local event id.
                long eventLocalId = c.getLong(0);
                Event event = eventHelper.getSyncableEvent(c);
                event.setCalendarId(mCalendarServerId);
                String originId = event.getRecurringEventId();

                // A row with a recurring parent is an exception instance, so its server id is
                // built from the parent's sync id and its original start rather than by creating a
                // new event.
                if (!TextUtils.isEmpty(originId)) {
                    long originInstanceTime = c.getLong(c.getColumnIndexOrThrow(Events.ORIGINAL_INSTANCE_TIME));
                    StringBuilder builder = new StringBuilder();
                    builder.append(originId).append("_");
                    Uri originEventUrl = CalendarContract2.CalendarColumns2.contentUri;
                    // Reads the parent's time zone and all-day flag; if several rows match, the
                    // last one wins.
                    Cursor c2 = mContentResolver.query(originEventUrl, EventHelper.EVENT_SYNC_PROJECT, Events._SYNC_ID+"=?", new String[] { originId }, null);

                    // Defaults used when the parent is not found locally: the device time zone and
                    // a timed event.
                    String originTimezone = TimeZone.getDefault().getID();
                    boolean isOriginAllday = false;

                    if (c2 != null) {
                        if (c2.getCount() > 0) {
                            while (c2.moveToNext()) {
                                originTimezone = c2.getString(c2.getColumnIndexOrThrow(Events.EVENT_TIMEZONE));
                                int allDay = c2.getInt(c2.getColumnIndexOrThrow(Events.ALL_DAY));
                                if (allDay == 1) {
                                    isOriginAllday = true;
                                } else {
                                    isOriginAllday = false;
                                }
                            }
                        }

                        if (!c2.isClosed()) {
                            c2.close();
                        }
                    }
                    // With no original instance time, nothing is sent for this row and its local
                    // etag is not updated.
                    if (originInstanceTime > 0) {
                        // the instance id is the original sync id followed by the UTC original start
                        originInstanceTime = CalendarDateUtils.convertLocalToUTC(null, originInstanceTime, originTimezone);
                        Date date = new Date();
                        date.setTime(originInstanceTime);
                        SimpleDateFormat sdf;
                        // All-day instances use a date-only suffix, timed ones a date-time suffix
                        // ending in Z, so the id is the parent sync id, an underscore, then the
                        // formatted start.
                        if (isOriginAllday) {
                            sdf = new SimpleDateFormat("yyyyMMdd");
                        } else {
                            sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                        }
                        builder.append(sdf.format(date));
                        String instanceId = builder.toString();
                        event.setId(instanceId);
                        // Only CANCELLED and CONFIRMED instances are sent; any other status is
                        // skipped.
                        if (EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {
                            Result<String> result = mClient.deleteEvent(mCalendarServerId, instanceId, null);
                            // A result code of 0 is treated as success; only then is the local
                            // etag updated.
                            if (null != result && result.getCode() == 0) {
                                eventHelper.updateLocalETag(
                                        ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri), eventLocalId),
                                        event);
                            }
                        } else if (EventStatusEnum.CONFIRMED.getName().equalsIgnoreCase(event.getStatus())) {
                            Event newEvent = mClient.updateEvent(mCalendarServerId, event, null);
                            LogUtils.e(TAG, "modify one instance:" + newEvent);
                            if (null != newEvent) {
                                eventHelper.updateLocalETag(
                                        ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri), eventLocalId),
                                        newEvent);
                            }
                        }
                    }
                } else {
                    // A plain new event is created on the server, and the returned event's values
                    // are written back to the local row.
                    Event newEvent = mClient.createEvent(mCalendarServerId, event, null);
                    if (null != newEvent) {
                        eventHelper.updateLocalETag(
                                ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri), eventLocalId),
                                newEvent);
                    }
                    LogUtils.e(TAG, "create event:" + newEvent);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Collects this event's attachment rows whose status is one of the four listed values,
     * converted to the server model with size and create time as strings. The result is null only
     * when the query returns no cursor; otherwise it is a list, possibly empty.
     */
    private List<Attachment> getAttachments(long eventLocalId) {
        List<Attachment> list = null;
        Cursor c = mContext.getContentResolver().query(CalendarContract2.Attachments.contentUri, CalendarContract2.Attachments.projection,
                "eventId=? AND (fileId IS NOT NULL OR  fileId = '') AND (status=? OR status=? OR status=? OR status=? )",
                new String[] {String.valueOf(eventLocalId), String.valueOf(4), String.valueOf(16),
                String.valueOf(1), String.valueOf(0)}, null);
        if (c != null) {
            try {
                list = Lists.newArrayList();
                while (c.moveToNext()) {
                    final com.android.calendar.attachment.Attachment attachment = com.android.calendar.attachment.Attachment.restoreWithCursor(c);
                    Attachment serverAttachment = new Attachment();
                    serverAttachment.setFileId(attachment.getFileId());
                    serverAttachment.setFileUrl(attachment.getFileUrl());
                    serverAttachment.setIconLink(attachment.getIconLink());
                    serverAttachment.setMimeType(attachment.getMimeType());
                    serverAttachment.setTitle(attachment.getTitle());
                    serverAttachment.setFileSize(String.valueOf(attachment.getTotalSize()));
                    serverAttachment.setTimestamp(String.valueOf(attachment.getCreateTime()));
                    list.add(serverAttachment);
                }
            } finally {
                c.close();
            }
        }
        return list;
    }



    /**
     * Sends each dirty row that already has a server id: cancelled rows become server deletes and
     * the others become updates that carry the current attachment list. Deleted rows sort first.
     * Errors are logged per event so that one failure does not stop the loop, and a failed delete
     * leaves the row as it is.
     */
    public void handleUploadModifiedEvent() {
        EventHelper eventHelper = new EventHelper(mContext);
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns2.contentUri, EventHelper.EVENT_SYNC_PROJECT, EVENT_SELECTION_ACCOUNT_AND_DIRTY,
                new String[] { mAccount.name, mAccount.type, String.valueOf(mCalendarLocalId) }, Events.DELETED + " desc");

        if (c == null) {
            LogUtils.e(TAG, "cursor is null in CalendarListSyncHandler");
            return;
        }
        try {
            while (c.moveToNext()) {
                long eventLocalId = c.getLong(0);
                Event event = eventHelper.getSyncableEvent(c);
                event.setCalendarId(mCalendarServerId);
                // The status produced by getSyncableEvent decides between delete and update.
                if (EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {
                    try {
                        Result<String> result = mClient.deleteEvent(mCalendarServerId, event.getId(), null);
                        // A null result or a non-zero code is logged as a failure, and nothing is
                        // changed locally.
                        if (null == result || result.getCode() != 0) {
                            LogUtils.e(TAG, "delete event error: " + event.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "delete event error: " + event.getId());
                    }
                } else {
                    // The whole local list replaces the event's attachments in the upload; a null
                    // list is passed on as null.
                    List<Attachment> list = getAttachments(eventLocalId);
                    // just set all attachments in pojo
                    event.setAttachments(list);
                    // Only a non-null returned event refreshes the local etag.
                    try {
                        Event newEvent = mClient.updateEvent(mCalendarServerId, event, null);
                        LogUtils.e(TAG, "update event:" + newEvent);
                        if (null != newEvent) {
                            eventHelper.updateLocalETag(
                                    ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri), eventLocalId),
                                    newEvent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "update event error: " + event.getId());
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Merges the server's attachment list into local rows of type 1: unknown file ids are
     * inserted, known ones get a refreshed status and time, and local rows missing from the server
     * list are deleted if their status is 0 or 16. A null list changes nothing, while an empty
     * list still runs the deletion check.
     */
    private void updateLocalAttachments(ArrayList<ContentProviderOperation> operations, List<Attachment> attachments, long eventLocalId) {
        if (null != attachments) {
            final Set<String> attachmentFileIds = Sets.newHashSet();
            for (Attachment attachment : attachments) {
                // The existing local row is found by event id and file id; the file id is also
                // recorded for the deletion check below.
                final com.android.calendar.attachment.Attachment found = com.android.calendar.attachment.Attachment.restoreWithEventIdAndFileId(mContext, eventLocalId, attachment.getFileId());
                attachmentFileIds.add(attachment.getFileId());
                // The current time is used when the server timestamp is missing or not a number.
                long timestamp = System.currentTimeMillis();
                try {
                    timestamp = Long.valueOf(attachment.getTimestamp());
                } catch(Exception e) {
                    LogUtils.w(TAG, "attachment created time is missing: " + attachment);
                }
                // New rows start with status 16, no local path and size 0 downloaded; an
                // unreadable file size becomes 0.
                if (null == found) {
                    long fileSize = 0;
                    try {
                        fileSize = Long.valueOf(attachment.getFileSize());
                    } catch (Exception e) {
                        LogUtils.w(TAG, "file size is missing: " + attachment);
                    }
                    operations.add(ContentProviderOperation.newInsert(CalendarContract2.Attachments.contentUri)
                            .withValue("fileUrl", attachment.getFileUrl())
                            .withValue("filePath", null)
                            .withValue("status", 16)
                            .withValue("currentSize", 0)
                            .withValue("totalSize", fileSize)
                            .withValue("title", attachment.getTitle())
                            .withValue("eventId", eventLocalId)
                            .withValue("createdTime", timestamp)
                            .withValue("fileId", attachment.getFileId())
                            .withValue("mimeType", attachment.getMimeType())
                            .withValue("iconLink", attachment.getIconLink())
                            .withValue("type", 1)
                            .build());
                }else {
                    // A known row whose file still exists on disk gets status 0; otherwise,
                    // including when it has no path, it is set to 16.
                    int newStatus = 16;
                    final String filePath = found.getFilePath();
                    if (!TextUtils.isEmpty(filePath)) {
                        final File file = new File(filePath);
                        if (file.exists()) {
                            newStatus = 0;
                        }
                    }
                    operations.add(ContentProviderOperation.newUpdate(CalendarContract2.Attachments.contentUri)
                            .withSelection("fileId=? AND eventId=?", new String[] {attachment.getFileId(), String.valueOf(eventLocalId)})
                            .withValue("status", newStatus)
                            .withValue("createdTime", timestamp)
                            .build());
                }
            }
            // check local attachments
            final List<Long> deletedAttchmentIds = Lists.newArrayList();
            // Reads all local attachment rows of the event, inline ones included, to find those
            // the server no longer lists.
            Cursor c = mContext.getContentResolver().query(CalendarContract2.Attachments.contentUri, CalendarContract2.Attachments.projection, "eventId=?", new String[] { String.valueOf(eventLocalId) }, null);
            if (null != c) {
                try{
                    while (c.moveToNext()) {
                        final com.android.calendar.attachment.Attachment local = com.android.calendar.attachment.Attachment.restoreWithCursor(c);
                        // Only rows with status 0 or 16 are removed; rows in any other state are
                        // kept even when the server no longer lists them.
                        if (local != null && !attachmentFileIds.contains(local.getFileId())) {
                            if (local.getStatus() == 0 || local.getStatus() == 16) {
                                deletedAttchmentIds.add(local.getId());
                            }
                        }
                    }
                }finally {
                    c.close();
                }
            }
            if (!deletedAttchmentIds.isEmpty()) {
                // A single delete covers every collected id, for example "_id IN (3,8)".
                operations.add(ContentProviderOperation.newDelete(CalendarContract2.Attachments.contentUri).withSelection("_id IN (" + Joiner.on(",").join(deletedAttchmentIds) + ")",null).build());
            }
        }
    }

    /**
     * Treats the event description as a JSON array of inline attachments and replaces the event's
     * non-type-1 attachment rows with type 0 rows built from it. The delete runs on the resolver
     * at once, while the inserts join the caller's batch.
     */
    private void updateLocalInlineAttachments(ArrayList<ContentProviderOperation> operations, String description, long eventLocalId) {
        if (description != null) {
            Type type = new TypeToken<ArrayList<InlineAttachment>>() {}.getType();
            List<InlineAttachment> list = null;
            try {
                // A description that is not a JSON array throws, which is logged, and the list
                // stays null.
                list = new Gson().fromJson(description, type);
            }catch (Exception e) {
                LogUtils.w(TAG, "Invalid inline attachment");
            }
            // Only a successfully parsed list clears and re-inserts the inline rows; null entries
            // in it are skipped.
            if (list != null) {
                // clear all local inline attachments
                mContext.getContentResolver().delete(CalendarContract2.Attachments.contentUri,
                        "eventId=? AND type!=?",
                        new String[] { String.valueOf(eventLocalId), String.valueOf(1)});
                for (InlineAttachment attachment : list) {
                    if (attachment == null) {
                        LogUtils.w(TAG, "invalid inline attachment");
                        continue;
                    }
                    operations.add(ContentProviderOperation.newInsert(CalendarContract2.Attachments.contentUri)
                            .withValue("title", attachment.getTitle())
                            .withValue("eventId", eventLocalId)
                            .withValue("type", 0)
                            .withValue("status", attachment.getStatus())
                            .withValue("createdTime", attachment.getCreateTime())
                            .build());
                }
            }
            // The check covers the whole shared batch, so the fallback delete is queued only when
            // no other operation has been queued for this event.
            if (operations.isEmpty()) {
                operations.add(createDeleteOption(eventLocalId));
            }

        } else {
            // With no description, inline rows of the event are always queued for deletion.
            operations.add(createDeleteOption(eventLocalId));
        }
    }

    /**
     * Deletes the event's attachment rows of every type except 1, which updateLocalAttachments
     * manages.
     */
    private ContentProviderOperation createDeleteOption(long eventLocalId) {
        return ContentProviderOperation.newDelete(CalendarContract2.Attachments.contentUri)
                .withSelection("eventId=? AND type!=?",
                        new String[] { String.valueOf(eventLocalId), String.valueOf(1)})
                .build();
    }

    /**
     * Adds the calendar contract's sync-adapter flag and the account name and type to the URI used
     * for the download-side writes.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Events.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Events.ACCOUNT_TYPE, mAccount.type).build();
    }

    /**
     * Inserts the mapped row at once, not in a batch, and returns its local id, or -1 when the
     * insert returns no URI.
     */
    public long createEvent(Context context, Event event, Map<String, Long> uidIdMap, Map<String, Long> syncIdMap) {
        ContentValues cv = getEventUpdateCV(context, event, uidIdMap, syncIdMap);
        Uri uri = context.getContentResolver().insert(
                CalendarContract2.CalendarColumns2.contentUri
                        .buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(Events.ACCOUNT_NAME, mAccount.name)
                        .appendQueryParameter(Events.ACCOUNT_TYPE, mAccount.type).build(), cv);
        long eventId;
        if (uri != null) {
            // The second path segment of the returned URI is parsed as the new row id.
            String id = uri.getPathSegments().get(1);
            eventId = Long.parseLong(id);
        } else {
            eventId = -1;
        }
        return eventId;
    }

    /**
     * Removes the first occurrence of name together with everything up to and including the next
     * semicolon. For example, "RRULE:FREQ=DAILY;DTSTART=X;COUNT=3" becomes
     * "RRULE:FREQ=DAILY;COUNT=3". A rule with no match comes back unchanged, and a null or empty
     * rule gives "".
     */
    private String removePart(String rule, String name) {
        String resultRule = "";
        if (!TextUtils.isEmpty(rule)) {
            int index = rule.indexOf(name);
            if (index >= 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(rule.substring(0, index));
                // The search starts after the match so the semicolon that closes this part is
                // found.
                int semicolonIndex = rule.indexOf(";",index + 1);
                // When the part is the last one, or its semicolon ends the string, nothing after
                // it is kept, so "A;DTSTART=X" becomes "A;".
                if (semicolonIndex != -1 && semicolonIndex != rule.length() - 1) {
                    int startIndex = semicolonIndex + 1;
                    if (startIndex < rule.length()) {
                        builder.append(rule.substring(startIndex));
                    }
                }
                resultRule = builder.toString();
            } else {
                resultRule = rule;
            }
        }
        return resultRule;
    }

    private String removeInvalidRruleParts(String rule) {
        String[] parts = new String[] {
                "DTSTART"
        };
        for (String part : parts) {
            rule = removePart(rule, part);
        }
        return rule;
    }

    /**
     * Builds the provider row for a server event. DIRTY is 0 so the data is not uploaded again as
     * a local change. An event without a start, such as a cancelled instance, falls back to its
     * original start time.
     */
    public ContentValues getEventUpdateCV(Context context, Event event, Map<String, Long> uidIdMap, Map<String, Long> syncIdMap) {
        ContentValues cv = new ContentValues();
        cv.put(Events.DIRTY, 0);

        // MUTATORS exists only from API 18, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cv.put(Events.MUTATORS, context.getPackageName());
        }

        cv.put(Events.TITLE, event.getSummary());
        cv.put(Events.DESCRIPTION, event.getDescription());
        cv.put(Events.EVENT_LOCATION, event.getLocation());
        cv.put(Events.CALENDAR_ID, mCalendarLocalId);
        cv.put(Events._SYNC_ID, event.getId());
        //here map the event status
        int status = EventHelper.convertStatus(event.getStatus());
        cv.put(Events.STATUS, status);
        // The row is all-day when the start has a date but no date-time; without a start, ALL_DAY
        // and EVENT_TIMEZONE are left unset here.
        if (event.getStart() != null) {
            boolean isAllday = TextUtils.isEmpty(event.getStart().getDateTime());
            cv.put(Events.ALL_DAY, isAllday ? 1 : 0);
            cv.put(Events.EVENT_TIMEZONE, event.getStart().getTimeZone());
        }
        // ORIGINAL_ALL_DAY is 1 when there is no original start or it has no date-time.
        cv.put(Events.ORIGINAL_ALL_DAY, event.getOriginalStartTime() == null ? 1 : (TextUtils.isEmpty(event.getOriginalStartTime().getDateTime()) ? 1 : 0));
        cv.put("ref_event_sync_id", event.getRefEventId());
        String originId = event.getRecurringEventId();
        // ORIGINAL_ID is set only when the parent series is already stored locally with an id
        // above 0; otherwise only the parent sync id is kept.
        if (!TextUtils.isEmpty(originId)) {
            cv.put(Events.ORIGINAL_SYNC_ID, originId);
            if (syncIdMap.containsKey(originId)) {
                if (syncIdMap.get(originId) > 0) {
                    cv.put(Events.ORIGINAL_ID, syncIdMap.get(originId));
                }
            }
        }

        cv.put(Events.ACCESS_LEVEL, Events.ACCESS_DEFAULT);
        // Cancelled events are written with DELETED set to 1, which is how cancelled recurring
        // instances are kept as rows.
        cv.put(Events.DELETED, status == Events.STATUS_CANCELED ? 1 : 0);
        cv.put(Events.HAS_ALARM, event.getReminders() != null && event.getReminders().getOverrides() != null && !event.getReminders().getOverrides().isEmpty() ? 1: 0);
        // Each recurrence line is upper-cased, its DTSTART part removed, and its prefix used to
        // pick the column; if several lines share a prefix, the last one wins.
        if (event.getRecurrence() != null) {
            for (String recurrenceRule : event.getRecurrence()) {
                if (!TextUtils.isEmpty(recurrenceRule)) {
                    String upperRule = recurrenceRule.toUpperCase();
                    upperRule = removePart(upperRule, "DTSTART");
                    if (upperRule.startsWith("RRULE:")) {
                        cv.put(Events.RRULE, upperRule.substring("RRULE:".length()));
                    } else if (upperRule.startsWith("RDATE:")) {
                        cv.put(Events.RDATE, upperRule.substring("RDATE:".length()));
                    } else if (upperRule.startsWith("EXRULE:")) {
                        cv.put(Events.EXRULE, upperRule.substring("EXRULE:".length()));
                    } else if (upperRule.startsWith("EXDATE:")) {
                        cv.put(Events.EXDATE, upperRule.substring("EXDATE:".length()));
                    }
                }
            }
        }

        // Without a start, the original start is used; with neither, dtstart is 0 and the row
        // counts as all-day.
        DateEntity startEntity = event.getStart() != null ? event.getStart() : event.getOriginalStartTime();
        boolean isAllDay = startEntity == null || TextUtils.isEmpty(startEntity.getDateTime());
        long dtstart = startEntity == null ? 0 : convertTime(startEntity, true);
        cv.put(Events.DTSTART, dtstart);
        DateEntity originDateEntity = event.getOriginalStartTime();
        if (null != originDateEntity) {
            cv.put(Events.ORIGINAL_INSTANCE_TIME, convertOriginalInstanceTime(originDateEntity));
        }
        // A missing end gives a zero-length event. For a date-only end, convertTime adds one day.
        long dtend = event.getEnd() == null ? dtstart : convertTime(event.getEnd(), false);
        // Rows with RRULE or RDATE store a DURATION and a null DTEND, as the calendar provider
        // expects for repeating events; other rows store DTEND and clear DURATION.
        if (!cv.containsKey(Events.RRULE) && !cv.containsKey(Events.RDATE)) {
            cv.put(Events.DURATION, (String) null);
            cv.put(Events.DTEND, dtend);
        } else {
            String duration = "";
            // All-day durations are rounded up to whole days and timed ones use whole seconds. For
            // example, 86,400,000 ms gives "P1D" and 5,400,000 ms gives "P5400S"; a date-only end
            // one day after the start becomes two days after the offset, giving "P2D".
            if (dtend >= dtstart) {
                if (isAllDay) {
                    long days = (dtend - dtstart + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
                    duration = "P" + days + "D";
                } else {
                    long seconds = (dtend - dtstart) / 1000;
                    duration = "P" + seconds + "S";
                }
            } else {
                // An end before the start falls back to one day for all-day rows or one hour for
                // timed ones.
                if (isAllDay) {
                    duration = "P1D";
                } else {
                    duration = "P3600S";
                }
            }
            cv.put(Events.DURATION, duration);
            cv.put(Events.DTEND, (Long) null);
        }

        // A missing zone is filled with a fixed zone for all-day rows and with the device zone for
        // timed ones.
        String timezone = cv.getAsString(Events.EVENT_TIMEZONE);
        if (TextUtils.isEmpty(timezone)) {
            cv.put(Events.EVENT_TIMEZONE,isAllDay ? "Europe/London" : TimeZone.getDefault().getID());
        }

        cv.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
        if (event.getEnd() != null) {
            cv.put(Events.EVENT_END_TIMEZONE, event.getEnd().getTimeZone());
        }
        // Boolean.TRUE.equals makes a null server flag count as false, so it is stored as 0.
        cv.put(Events.GUESTS_CAN_MODIFY, Boolean.TRUE.equals(event.getGuestsCanModify()) ? 1 : 0);
        cv.put(Events.GUESTS_CAN_INVITE_OTHERS, Boolean.TRUE.equals(event.getGuestsCanInviteOthers()) ? 1 : 0);
        cv.put(Events.GUESTS_CAN_SEE_GUESTS, Boolean.TRUE.equals(event.getGuestsCanSeeOtherGuests()) ? 1 : 0);
        if (event.getOrganizer() != null) {
            cv.put(Events.ORGANIZER, event.getOrganizer().getId());
        }
        cv.put(Events.UID_2445, event.getiCalUID());

        // IS_ORGANIZER is set only when the organizer id matches the owner, ignoring case;
        // otherwise the column is left out of the values.
        if (null != event.getOrganizer() && event.getOrganizer().getId() != null
                && event.getOrganizer().getId().equalsIgnoreCase(event.getOwner())) {
            cv.put(Events.IS_ORGANIZER, 1);
        }

        cv.put(Events.CUSTOM_APP_PACKAGE, context.getPackageName());
        // The etag stored here is what saveOneEvent compares on the next download.
        cv.put(Events.SYNC_DATA1, event.getEtag());
        if (null != event.getAttendees() && !event.getAttendees().isEmpty()) {
            cv.put(Events.HAS_ATTENDEE_DATA, 1);
        }
        // The parent UID is always stored, but the local parent id only when the parent is already
        // saved; buildEventRelations fills it in later otherwise.
        String parentEventId = event.getGroupEventId();
        if (!TextUtils.isEmpty(parentEventId)) {
            cv.put("group_event_uid2445", parentEventId);
            if (uidIdMap.containsKey(parentEventId) && uidIdMap.get(parentEventId) > 0) {
                cv.put("group_event_local_id", uidIdMap.get(parentEventId));
            }
        }
        cv.put("geo_coordinate", event.getGeographicCoordinate());

        // A color id not present in the map stores a null color.
        cv.put(Events.EVENT_COLOR, mColorsMap.get("1_" + event.getColorId()));
        cv.put(Events.EVENT_COLOR_KEY, event.getColorId());

        // The lunar flag can only set the extended-properties marker to 1, while the finish flag
        // can also set it to 0; the finish flag is written last, so lunar "1" with finish "0" ends
        // as 0.
        String eventLunarProperties = event.getEventLunarProperties();
        if (!TextUtils.isEmpty(eventLunarProperties)
                && eventLunarProperties.equalsIgnoreCase("1")) {
            cv.put(Events.HAS_EXTENDED_PROPERTIES, 1);
        }
        String eventFinishProperties = event.getEventFinishProperties();
        if (!TextUtils.isEmpty(eventFinishProperties)) {
            if ("1".equalsIgnoreCase(eventFinishProperties)) {
                cv.put(Events.HAS_EXTENDED_PROPERTIES, 1);
            } else if ("0".equalsIgnoreCase(eventFinishProperties)) {
                cv.put(Events.HAS_EXTENDED_PROPERTIES, 0);
            }
        }
        return cv;
    }

    /**
     * Converts a server date entity to epoch milliseconds. A date-time is parsed as ISO 8601; a
     * date-only value becomes midnight UTC, plus one day when it is an end time. With neither
     * value, the result is 0.
     */
    private long convertTime(DateEntity dateEntity, boolean isStartTime) {
        long time = 0;
        String dateTime = dateEntity.getDateTime();
        if (!TextUtils.isEmpty(dateTime)) {
            // The date-time string carries its own offset, so the result does not depend on the
            // device zone.
            time = ISODateTimeFormat.dateTime().parseMillis(dateTime);
        } else {
            // A date longer than ten characters is cut to its first ten, and a shorter one goes
            // through a SimpleDateFormat round trip, with the current date used if parsing fails.
            dateTime = dateEntity.getDate();
            if (!TextUtils.isEmpty(dateTime)) {
                long offset = 0;
                if (!isStartTime) {
                    offset = DateUtils.DAY_IN_MILLIS;
                }
                if (dateTime.length() > 10) {
                    dateTime = dateTime.substring(0, 10);
                } else if (dateTime.length() < 10) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-mm-dd");
                    try {
                        Date date = format.parse(dateTime);
                        dateTime = format.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        dateTime = format.format(new Date());
                    }
                }
                // Midnight with a zero offset is appended so the date-only value can be parsed as
                // a full date-time.
                dateTime = dateTime + "T00:00:00+00:00";
                time = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(dateTime).getMillis() + offset;
            }
        }
        return time;
    }

    /**
     * Same conversion as convertTime for a start time, with no end-of-day offset, used for
     * ORIGINAL_INSTANCE_TIME.
     */
    private long convertOriginalInstanceTime(DateEntity dateEntity) {
        long time = 0;
        String dateTime = dateEntity.getDateTime();
        if (!TextUtils.isEmpty(dateTime)) {
            time = ISODateTimeFormat.dateTime().parseMillis(dateTime);
        } else {
            dateTime = dateEntity.getDate();
            if (!TextUtils.isEmpty(dateTime)) {
                if (dateTime.length() > 10) {
                    dateTime = dateTime.substring(0, 10);
                } else if (dateTime.length() < 10) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-mm-dd");
                    try {
                        Date date = format.parse(dateTime);
                        dateTime = format.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        dateTime = format.format(new Date());
                    }
                }
                dateTime = dateTime + "T00:00:00+00:00";
                time = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(dateTime).getMillis();
            }
        }
        return time;
    }

    /**
     * The ordinals of these names are the column indexes of EVENT_ID_SYNC_INFO_PROJECTION, so
     * adding or reordering a column means changing both together.
     */
    private enum EVENT_ID_SYNC_INFO_PROJECTION_INDEX {
        _ID, _SYNC_ID, ORGANIZER, UID_2445, ORIGINAL_SYNC_ID, GROUP_EVENT_LOCAL_ID, GROUP_EVENT_UID_2445, GEO_COORDINATE
    }
}
