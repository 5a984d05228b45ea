/*
 * Syncs the events of one calendar in both directions between the local calendar provider and a
 * remote API client. syncCalendar reads the calendar row, pushes locally created rows, then
 * locally changed rows, then pages through the server's event list using the stored sync token and
 * saves each event through saveEvent. Pulled events become provider rows through buildEventValues,
 * and their reminders, attendees, extras and attachment rows are queued into the same operation
 * batch. Maps from iCal UID and from server id to local row id are read from existing rows and
 * grow as events are saved, so instances and group events can point at local rows;
 * updateGroupEventLocalIds fills in group links that could not be resolved at insert time.
 * Checklist attachment rows are written into the description as '- [ ]' and '- [x]' lines on push,
 * and a JSON checklist in a pulled description is turned into the same lines.
 */
package com.velberia.calendar.sync;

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
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.calendar.attachment.Attachment2;
import com.android.calendar.attachment.InlineAttachment;
import com.android.calendar.utils.CalendarUtilities;
import com.google.android.collect.Lists;
import com.google.android.collect.Sets;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.log.LogUtils;
import com.velberia.calendar.data.helper.AttendeeHelper;
import com.velberia.calendar.data.helper.EventHelper;
import com.velberia.calendar.data.helper.ReminderUtils;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.resultBean.EventListResult;
import com.velberia.calendar.resultBean.enums.EventStatusEnum;
import com.velberia.calendar.resultBean.model.Attachment;
import com.velberia.calendar.resultBean.model.Attendee;
import com.velberia.calendar.resultBean.model.DateEntity;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.service.SyncService;
import com.velberia.util2.PerformanceTimer;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Each instance is bound to one account and one local calendar id. calendarSyncId and the other
 * calendar fields are set only by syncCalendar, and pushNewEvents, pushDirtyEvents and the fetch
 * all send calendarSyncId to the server, so those calls only have a calendar to target after
 * syncCalendar has read the row.
 */
public class EventSyncHandler extends BaseSyncHandler {
    /**
     * Columns read from the calendar row in syncCalendar; they are looked up by name there, so
     * their order here does not matter.
     */
    public static final String[] CALENDAR_PROJECTION = new String[] {
            "_id", // 0
            "_sync_id",
            "calendar_color",
            "calendar_color_index",
            "cal_sync1",
            "cal_sync2",
            "calendar_displayName"
    };

    /**
     * Column order is tied to the EventColumn enum: rows read with this projection are indexed by
     * the enum constants' ordinal(), so adding, removing or reordering a column here without doing
     * the same in EventColumn reads the wrong column.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            "_id", // 0
            "_sync_id",
            "organizer",
            "uid2445",
            "original_sync_id",
            "group_event_local_id",
            "group_event_uid2445",
            "geo_coordinate"
    };

    /**
     * Used by saveEvent, which reads index 0 as the local row id and index 1 as the stored etag
     * (sync_data1).
     */
    private static final String[] ID_ETAG_PROJECTION = new String[] {
            "_id", // 0
            "sync_data1"
    };
    /**
     * Maps color keys to color values; buildEventValues looks up "1_" plus the event's colorId.
     * The map passed to the constructor replaces this initial empty one.
     */
    private HashMap<String, Integer> colorIdMap = new HashMap<String, Integer>();
    /**
     * Each constant's ordinal() is the index of the same-named column in EVENT_PROJECTION, e.g.
     * UID_2445.ordinal() is 3 and selects "uid2445".
     */
    private enum EventColumn {
        _ID, // 0
        _SYNC_ID,
        ORGANIZER,
        UID_2445,
        ORIGINAL_SYNC_ID,
        GROUP_EVENT_LOCAL_ID,
        GROUP_EVENT_UID_2445,
        GEO_COORDINATE
    }

    private long calendarId;
    private String calendarSyncId;
    private int calendarColor;
    private String calendarColorIndex;
    private String calendarDisplayName;
    /**
     * Collects the display name each time syncCalendar finds the calendar row; it is only ever
     * added to here.
     */
    private List<String> calendarNames = new ArrayList<String>();

    /**
     * Delegates with -1 as the calendar sync id.
     */
    public EventSyncHandler(Context context, Account account, long calendarId, HashMap<String, Integer> colorIdMap, Bundle bundle) {
        this(context, account, calendarId, -1L, colorIdMap, bundle);
    }

    /**
     * Only the local calendar id and the color map are kept; calendarSyncId stays unset until
     * syncCalendar reads it from the calendar row.
     */
    public EventSyncHandler(Context context, Account account, long calendarId, long calendarSyncId, HashMap<String, Integer> colorIdMap, Bundle bundle) {
        super(context, account, bundle);
        this.calendarId = calendarId;
        this.colorIdMap = colorIdMap;
    }

    /**
     * Builds the iCal UID to local id map from every event row in this calendar, then finds rows
     * whose group_event_uid2445 is set but whose group_event_local_id is still 0 and points them
     * at the local row carrying that UID. fetchAndSaveEvents calls it after all pages, because a
     * group event can arrive before the event it references, so buildEventValues could not resolve
     * the link yet.
     */
    public void updateGroupEventLocalIds() throws RemoteException, OperationApplicationException {
        Map<String, Long> uid2Ids = new HashMap<String, Long>();
        loadExistingEvents(null, uid2Ids, null, null);

        // Only rows whose link is unresolved (0) and that have a group UID are selected, so rows
        // already linked are left alone.
        Cursor c = resolver.query(CalendarContract2.CalendarColumns2.contentUri, EVENT_PROJECTION,
                    "account_name=? AND account_type=? AND calendar_id=? AND group_event_local_id = 0 AND group_event_uid2445 not null",
                    new String[] {
                        account.name, account.type, String.valueOf(calendarId)
                    }, null);
        if (c == null) {
            LogUtils.error("EventSyncHandler", "cursor is null in EventSyncHandler");
        } else {
            try {

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(c.getCount());
                while (c.moveToNext()) {
                    String uid2445 = c.getString(EventColumn.GROUP_EVENT_UID_2445.ordinal());
                    Long localId = c.getLong(EventColumn._ID.ordinal());
                    // Rows whose group UID matches no local event keep 0 and are tried again on
                    // the next run.
                    if (uid2Ids.containsKey(uid2445)) {
                        ContentValues cv = new ContentValues();
                        cv.put("group_event_local_id", uid2Ids.get(uid2445));
                        ops.add(ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri),
                                        localId)).withValues(cv).build());
                    }
                }

                // Runs even when no row matched; an empty list applies no operations.
                resolver.applyBatch("com.velberia.calendar", ops);

            } finally {
                c.close();
            }
        }
    }

    /**
     * Order matters: new rows are pushed, then dirty rows, and only then are server changes
     * fetched. Pulled values set dirty to 0 and saveEvent clears the dirty flag, so fetching first
     * could overwrite a locally edited row and drop its dirty mark before the edit was sent.
     */
    public void syncCalendar() throws RemoteException, OperationApplicationException {
        Cursor c = resolver.query(CalendarContract2.CalendarColumns.contentUri, CALENDAR_PROJECTION,
                "account_name=? AND account_type=? AND _id=?",
                new String[] {
                        account.name, account.type, String.valueOf(this.calendarId)
                }, null);
        if (c == null) {
            LogUtils.error("EventSyncHandler", "cursor is null in EventSyncHandler");
        } else {
            try {
            // Nothing runs when the calendar row is not found for this account, so no push or
            // fetch happens for an unknown calendar id.
            if (c.moveToNext()) {
                calendarSyncId = c.getString(c.getColumnIndex("_sync_id"));
                calendarColor = c.getInt(c.getColumnIndex("calendar_color"));
                calendarColorIndex = c.getString(c.getColumnIndex("calendar_color_index"));
                calendarDisplayName = c.getString(c.getColumnIndex("calendar_displayName"));
                // The display name is recorded before pushing; the calendar fields read here are
                // used by the push and fetch steps that follow.
                calendarNames.add(calendarDisplayName);

                this.pushNewEvents();

                this.pushDirtyEvents();

                PerformanceTimer.startTimingWithPoint("sync_cal", "sync_cal", calendarSyncId);
                // cal_sync2 holds the etag saved by saveSyncToken on the last completed fetch;
                // when it is empty the fetch asks the server for a full list.
                String timestamp = c.getString(c.getColumnIndex("cal_sync2"));
                fetchAndSaveEvents(calendarSyncId, timestamp);
                PerformanceTimer.endTimingWithPoint("sync_cal", "sync_cal", calendarSyncId);
            }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Reads every event row of this calendar once and fills whichever of the four maps are
     * non-null, so callers pay for one query and pass null for maps they do not need. With
     * duplicate keys the later row wins in uid2Ids and cid2IdsToNew, e.g. two rows sharing a UID
     * leave only the second row's id in uid2Ids. A null cursor leaves the maps untouched, and the
     * method always returns true.
     */
    public boolean loadExistingEvents(Map<Long, String> localId2UidsToNew,
            Map<String, Long> uid2Ids, Map<Long, String> id2OrganizersMap, Map<String, Long> cid2IdsToNew) {

        Cursor c = resolver.query(CalendarContract2.CalendarColumns2.contentUri, EVENT_PROJECTION,
                "account_name=? AND account_type=? AND calendar_id=? ",
                new String[] {
                        account.name, account.type, String.valueOf(this.calendarId)
                }, null);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Long localId = c.getLong(EventColumn._ID.ordinal());
                    String uid2445 = c.getString(EventColumn.UID_2445.ordinal());
                    // The server's event id is stored locally as _sync_id, so cid2IdsToNew maps
                    // server id to local row id.
                    String cid = c.getString(EventColumn._SYNC_ID.ordinal()); // sync_id
                    String organizer = c.getString(EventColumn.ORGANIZER.ordinal()); // organizer

                    if (localId2UidsToNew != null) {
                        localId2UidsToNew.put(localId, uid2445);
                    }

                    if (uid2Ids != null) {
                        uid2Ids.put(uid2445, localId);
                    }

                    if (id2OrganizersMap != null) {
                        id2OrganizersMap.put(localId, organizer);
                    }

                    if (cid2IdsToNew != null) {
                        cid2IdsToNew.put(cid, localId);
                    }
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        return true;
    }

    /**
     * Stores the token in cal_sync2 of the calendar row as a sync adapter call, so the next
     * syncCalendar sends it as syncToken and gets only changes.
     */
    private void saveSyncToken(long calId, String timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("cal_sync2", timestamp);

        resolver.update(ContentUris.withAppendedId(addSyncAdapterParams(CalendarContract2.CalendarColumns.contentUri), calId),
                cv, null, null);
    }

    /**
     * Pages through the server's events for the calendar: the first request carries only the sync
     * token (if any), and each later request adds the previous page's nextPageToken. Each event is
     * saved through saveEvent, and its new local id is added to all three maps so later events in
     * the same run can resolve their recurring master and group event to local rows. The sync
     * token is stored only when a non-empty page without a next page token has a non-empty etag. A
     * failed request stops paging without saving a token. The result is always null.
     */
    private EventListResult fetchAndSaveEvents(String calendarSyncId, String timestamp) throws RemoteException, OperationApplicationException {

        Map<String, Object> remoteMetas = Maps.newHashMap();

        Map<Long, String> localId2UidsToNew = new HashMap<Long, String>();
        Map<String, Long> uid2Ids = new HashMap<String, Long>();
        Map<String, Long> cid2IdsToNew = new HashMap<String, Long>();
        // The organizer map is not needed here, so null is passed and loadExistingEvents skips it.
        loadExistingEvents(localId2UidsToNew, uid2Ids, null, cid2IdsToNew);

        if (!TextUtils.isEmpty(timestamp)) {
            remoteMetas.put("syncToken", timestamp);
        }

        EventListResult listResult = null;
        String pageToken = null;

        do {
            if (listResult != null && !TextUtils.isEmpty(listResult.getNextPageToken())) {
                remoteMetas.put("pageToken", listResult.getNextPageToken());
                pageToken = listResult.getNextPageToken();
            } else {
                // "0" only labels the first page in the timing points; no pageToken is placed in
                // remoteMetas for the first request.
                pageToken = "0";
            }

            PerformanceTimer.startTimingWithPoint("sync_cal_events", "sync_cal_events", this.calendarSyncId);
            PerformanceTimer.startTimingWithPoint("sync_cal_events_by_page", "sync_cal_events_by_page_ " + this.calendarSyncId, pageToken);
            try {

                PerformanceTimer.startTimingWithPoint("get_cal_events_by_page", "get_cal_events_by_page_ " + this.calendarSyncId, pageToken);
                // Requests up to 1000 events per page; larger result sets arrive over several
                // pages through nextPageToken.
                remoteMetas.put("maxResults", 1000);
                listResult = apiClient.getEvents(calendarSyncId, remoteMetas);
                PerformanceTimer.endTimingWithPoint("get_cal_events_by_page", "get_cal_events_by_page_ " + this.calendarSyncId, pageToken);
            } catch (Exception e) {
                LogUtils.warn("EventSyncHandler", e.getMessage());
                break;
            }

            if (listResult != null && listResult.getItems() != null && !listResult.getItems().isEmpty()) {
                for (Event event : listResult.getItems()) {
                    long locId = saveEvent(uid2Ids, cid2IdsToNew, event);
                    // Only events that produced a local row and carry an iCal UID are added to the
                    // maps; a failed or skipped save returns -1 and leaves the maps unchanged.
                    if (locId > 0 && !TextUtils.isEmpty(event.getiCalUID())) {
                        localId2UidsToNew.put(locId, event.getiCalUID());
                        uid2Ids.put(event.getiCalUID(), locId);
                        cid2IdsToNew.put(event.getId(), locId);
                    }
                }

                // While a next page token exists, continue goes back to the top of the
                // do-while(true) loop, which then puts that token into remoteMetas.
                if (!TextUtils.isEmpty(listResult.getNextPageToken())) {
                    PerformanceTimer.endTimingWithPoint("sync_cal_events_by_page", "sync_cal_events_by_page_ " + this.calendarSyncId, pageToken);
                    continue;
                }
                // Reached only on a non-empty page with no next page token, so the stored token
                // always comes from the page that ends the listing.
                if (!TextUtils.isEmpty(listResult.getEtag())) {
                    saveSyncToken(calendarId, listResult.getEtag());
                }
            }

            PerformanceTimer.endTimingWithPoint("sync_cal_events_by_page", "sync_cal_events_by_page_ " + this.calendarSyncId, pageToken);
            PerformanceTimer.endTimingWithPoint("sync_cal_events", "sync_cal_events", this.calendarSyncId);
            // Any page that does not continue ends the loop, including an empty page or a missing
            // result.
            break;
        } while (true);

        // update group_event_local_id
        updateGroupEventLocalIds();
        return null;
    }

    /**
     * Writes one server event into the provider and returns its local row id, or -1 when there is
     * no row. An existing row is found by server id (_sync_id) within this calendar. If its stored
     * etag equals the event's etag, the event row is left as it is. A cancelled event updates the
     * row when it is an instance and deletes it when it is not, then returns early. Any other
     * change updates the row. A missing row is inserted unless the event is cancelled and not an
     * instance. Reminders, attendees, extras, the dirty flag and attachments are then queued into
     * one batch, which the finally block applies.
     */
    public long saveEvent(Map<String, Long> uid2Ids, Map<String, Long> cid2IdsToNew, Event event) {
        long localId = -1;
        // Without a server id there is nothing to match or store, so the event is skipped before
        // any query or timing point.
        if (TextUtils.isEmpty(event.getId())) {
            LogUtils.warn("EventSyncHandler", "event id is empty: " + event);
            return localId;
        }
        PerformanceTimer.startTimingWithPoint("save_one_events", "save_one_events", event.getiCalUID());

        Cursor c = resolver.query(
                CalendarContract2.CalendarColumns2.contentUri,
                ID_ETAG_PROJECTION,
                "account_name=? AND account_type=? AND _sync_id=? AND calendar_id=?",
                new String[] {
                        account.name, account.type, event.getId(), String.valueOf(calendarId)
                }, null);

        if (c == null) {
            LogUtils.error("EventSyncHandler", "cursor is null in EventSyncHandler");
        } else {
            ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
            try {

                if (c.moveToNext()) {
                    localId = c.getLong(0);
                    String etag = c.getString(1);
                    // Equal etags (ignoring case) mean the server copy has not changed, so no
                    // event update is queued. Reminders, attendees, extras, the dirty flag and
                    // attachments below still run, because localId is positive.
                    if (etag != null && etag.equalsIgnoreCase(event.getEtag())) {
                        // no update event
                    } else if (EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {
                        // A cancelled instance is kept as a row with values rebuilt from the
                        // event, so the instance can still be matched to its series, while a
                        // cancelled non-instance event has its row deleted.
                        if (!TextUtils.isEmpty(event.getRecurringEventId())) {
                            ContentValues cv = buildEventValues(context, event, uid2Ids, cid2IdsToNew);
                            // delete instance
                            ops.add(ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId))
                                    .withValues(cv).build());
                        } else {
                            //cancelled
                            ops.add(ContentProviderOperation.newDelete(
                                    ContentUris.withAppendedId(addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId))
                                    .build());
                        }
                        // The return inside try still runs the finally block, so the queued update
                        // or delete is applied and the timer is ended; reminders, attendees and
                        // attachments are skipped for cancelled rows.
                        return localId;
                    } else {
                        ContentValues cv = buildEventValues(context, event, uid2Ids, cid2IdsToNew);
                        ops.add(ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId))
                                .withValues(cv).build());

                    }
                } else {
                    if (!EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {
                        // Inserting goes straight through the resolver rather than the batch,
                        // because the new row id is needed for the reminder, attendee and
                        // attachment operations queued below.
                        localId = insertEvent(context, event, uid2Ids, cid2IdsToNew);
                    } else if (EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {
                        if (!TextUtils.isEmpty(event.getRecurringEventId())) {
                            localId = insertEvent(context, event, uid2Ids, cid2IdsToNew);
                        } else {
                            // A cancelled event that is not an instance and has no local row is
                            // not stored, so there is nothing to delete.
                            localId = -1;
                        }
                    } else {
                        localId = -1;
                    }
                }

                // Child rows and the dirty flag are only written for a real local row.
                if (localId > 0) {
                    if (localId > 0 && event.getReminders() != null) {
                        ReminderUtils.updateReminders(context, ops, account, event.getReminders().getOverrides(), localId);
                    }

                    if (localId > 0 && event.getAttendees() != null) {
                        AttendeeHelper.buildSyncOperations(context, ops, account, event.getAttendees(), localId);
                        // Each attendee's id is collected into a set, so duplicates trigger one
                        // user sync; nulls are dropped by skipNulls when the ids are joined, e.g.
                        // ids a, b, a give one call with "a,b" in some order.
                        Set<String> userIds = new HashSet<String>();
                        for (Attendee att : event.getAttendees()) {
                            userIds.add(att.getId());
                        }

                        if (!userIds.isEmpty()) {
                            SyncService.startUserSync(context, Joiner.on(",").skipNulls().join(userIds));
                        }
                    }

                    // 保存阴历/完成标识
                    if (localId > 0 && (!TextUtils.isEmpty(event.getEventLunarProperties())
                            || !TextUtils.isEmpty(event.getEventFinishProperties()))) {
                        EventHelper.addEventExtras(context, ops, localId, event);
                    }

                    // The dirty flag is cleared after the other operations are queued, so a
                    // freshly saved server copy is not treated as a local change by
                    // pushDirtyEvents.
                    EventHelper eventHelper = new EventHelper(context);
                    // clear dirty flag
                    eventHelper.clearDirtyFlag(ops,
                            ContentUris.withAppendedId(addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId));
                }

                // saveAttachments returns without queuing anything when the event has no
                // attachment list.
                saveAttachments(ops, event.getAttachments(), localId);
                // The delete that always follows removes this event's attachment rows whose type
                // is not 1 and whose status is not 2; the type 1 rows managed by saveAttachments
                // are never matched.
                ops.add(buildDeleteAttachmentsOp(localId));

            } finally {
                c.close();

                // The batch is applied in finally so it also runs after the early return for
                // cancelled events; a failed batch is only printed, and localId is still returned.
                if (!ops.isEmpty()) {
                    try {
                        resolver.applyBatch("com.velberia.calendar", ops);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                PerformanceTimer.endTimingWithPoint("save_one_events", "save_one_events", event.getiCalUID());
            }
        }

        return localId;
    }

    /**
     * Pushes rows that have never received an etag (sync_data1 is null) to the server. A row that
     * is an instance of a series (it has a recurring event id) is deleted on the server when
     * cancelled and updated when confirmed; any other status for an instance is not sent. Every
     * other row is created on the server. After a successful push, updateSyncFields writes the
     * server's answer back to the row, which gives it the etag and removes it from this query on
     * later runs.
     */
    public void pushNewEvents() {
        EventHelper eventHelper = new EventHelper(context);
        // The ORDER BY ranks rows with a group UID as 0, rows with a reference sync id as 1 and
        // all others as 2, sorted descending: plain events go first, then events with a reference,
        // then group events last.
        Cursor c = resolver.query(CalendarContract2.CalendarColumns2.contentUri, EventHelper.EVENT_PROJECTION,
                    "account_name=? AND account_type=? AND calendar_id=? AND sync_data1 is null",
                    new String[] {
                            account.name, account.type, String.valueOf(calendarId)
                    }, "case when length(group_event_uid2445)>0 then 0   when length(ref_event_sync_id)>0 then 1  else 2 end desc");
        if (c == null) {
            LogUtils.error("EventSyncHandler", "cursor is null in EventSyncHandler");
        } else {
            try {
                while (c.moveToNext()) {
                    long localId = c.getLong(0);
                    Event event = eventHelper.fromCursor(c);

                    // Only attachment rows matching loadAttachments' filter are sent; checklist
                    // rows are sent as description text instead.
                    event.setAttachments(loadAttachments(localId));

                    // When the event has checklist rows, the description sent to the server is
                    // replaced by the checklist text.
                    String richText = buildChecklistDescription(localId);

                    if (!TextUtils.isEmpty(richText)) {
                        event.setDescription(richText);
                    }

                    event.setCalendarId(calendarSyncId);
                    boolean pushed = false;
                    String recurringEventId = event.getRecurringEventId();
                    if (!TextUtils.isEmpty(recurringEventId)) {
                        String instanceId = event.getId();
                        if (TextUtils.isEmpty(instanceId)) {
                            // A new instance has no server id yet, so one is built from the series
                            // id and the instance's original start time; the value is set on the
                            // event so the server call and updateSyncFields both use it.
                            instanceId = buildInstanceId(c, recurringEventId);
                            event.setId(instanceId);
                        }

                        if (EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {

                            // delete one instance
                            Result<String> res = apiClient.deleteEvent(calendarSyncId, instanceId, null);
                            // Code 0 is read as success; any other code or null leaves the row
                            // unpushed, so it is selected again on the next sync.
                            if (res != null && res.getCode() == 0) {
                                pushed = true;
                                eventHelper.updateSyncFields(ContentUris.withAppendedId(
                                        addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId), event);
                            }
                        } else if (EventStatusEnum.CONFIRMED.getName().equalsIgnoreCase(event.getStatus())) {
                            // modify one instance
                            Event res = apiClient.updateEvent(calendarSyncId, event, null);
                            LogUtils.error("EventSyncHandler", "modify one instance:" + res);
                            if (res != null) {
                                pushed = true;
                                eventHelper.updateSyncFields(ContentUris.withAppendedId(
                                        addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId), res);
                            }
                        }
                    } else {
                        Event outEvent = apiClient.createEvent(calendarSyncId, event, null);
                        if (outEvent != null) {
                            pushed = true;
                            eventHelper.updateSyncFields(ContentUris.withAppendedId(
                                    addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId), outEvent);
                        }

                        LogUtils.error("EventSyncHandler", "create event:" + outEvent);
                    }

                    // Once pushed, checklist items (type 0) live in the description text, so their
                    // local attachment rows are deleted. This happens only when the push
                    // succeeded.
                    if (pushed && !TextUtils.isEmpty(richText)) {
                        // delete all checkitems
                        context.getContentResolver().delete(CalendarContract2.Attachments.contentUri,
                                "eventId = ? AND type=?",
                                new String[] {
                                        String.valueOf(localId), String.valueOf(0)
                                });
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Builds a server id for one instance as the series id, "_", then the instance's original
     * start in UTC: only the date for all-day series, date and time with a trailing Z otherwise.
     * For example series "abc" gives "abc_" followed by an eight-digit date for an all-day series,
     * or by the date, "T", six time digits and "Z" for a timed one.
     */
    @NonNull
    private String buildInstanceId(Cursor c, String recurringEventId) {
        long originalInstanceTime = c.getLong(
                c.getColumnIndexOrThrow("originalInstanceTime"));

        StringBuilder instanceId = new StringBuilder();
        instanceId.append(recurringEventId).append("_");

        // check all-day or not
        Cursor allDayCur = resolver.query(CalendarContract2.CalendarColumns2.contentUri, EventHelper.EVENT_PROJECTION,
                            "_sync_id=?", new String[] {
                                    recurringEventId
                            }, null);

        int allDay = 0;
        if (allDayCur != null && allDayCur.getCount() > 0) {
            while (allDayCur.moveToNext()) {
                allDay = allDayCur.getInt(allDayCur.getColumnIndexOrThrow("allDay")) == 1 ? 1 : 0;
            }

            if (!allDayCur.isClosed()) {
                allDayCur.close();
            }
        }

        // A missing or non-positive originalInstanceTime yields null instead of an id.
        if (originalInstanceTime > 0) {
            Date date = new Date(originalInstanceTime);
            date.setTime(originalInstanceTime);
            SimpleDateFormat format = null;
            if (allDay == 1) {
                format = new SimpleDateFormat("yyyyMMdd");
            } else {
                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            }

            // Formatting in UTC keeps the suffix independent of the device time zone.
            format.setTimeZone(CalendarUtilities.utcZone);
            instanceId.append(format.format(date));

            return instanceId.toString();
        }

        return null;
    }

    /**
     * Loads this event's type 1 attachment rows whose status is one of 4, 16, 1 or 0 and maps them
     * to server attachment objects. Sizes and created times are sent as decimal strings. A null
     * cursor gives null, while no matching rows gives an empty list.
     */
    private List<Attachment> loadAttachments(long localId) {
        Cursor attachmentCursor = context.getContentResolver().query(
                CalendarContract2.Attachments.contentUri,
                CalendarContract2.Attachments.projection,
                "eventId=? AND (fileId IS NOT NULL OR  fileId = '') AND (status=? OR status=? OR status=? OR status=? ) AND type=?",
                new String[] {
                        String.valueOf(localId), String.valueOf(4), String.valueOf(16),
                        String.valueOf(1), String.valueOf(0), String.valueOf(1)
                }, null);
        List<Attachment> attachments = null;

        if (attachmentCursor != null) {
            attachments = Lists.newArrayList();
            try {
                while (attachmentCursor.moveToNext()) {
                    Attachment2 attachment2 = Attachment2.fromCursor(attachmentCursor);
                    Attachment att = new Attachment();
                    att.setFileId(attachment2.getFileId());
                    att.setFileUrl(attachment2.getFileUrl());
                    att.setIconLink(attachment2.getIconLink());
                    att.setMimeType(attachment2.getMimeType());
                    att.setTitle(attachment2.getTitle());
                    att.setFileSize(String.valueOf(attachment2.getTotalSize()));
                    att.setTimestamp(String.valueOf(attachment2.getCreatedTime()));
                    attachments.add(att);
                }
            } finally {
                attachmentCursor.close();
            }
        }

        return attachments;
    }

    /**
     * Turns this event's checklist rows (type 0, status not 8) into one line per row, ordered by
     * createdTime: "- [x] " when the status is non-zero, "- [ ] " when it is 0, then the title.
     * For example two rows, "A" with status 0 and "B" with status 1, give "- [ ] A\n- [x] B". The
     * last newline is trimmed, and no rows, a null cursor or a read error give null.
     */
    private String buildChecklistDescription(long localId) {
        String richText = null;
        Cursor attachmentCursor = context.getContentResolver().query(
                CalendarContract2.Attachments.contentUri,
                CalendarContract2.Attachments.projection,
                "eventId=? AND (status!=? ) AND type=?",
                new String[] {
                        String.valueOf(localId), String.valueOf(8), String.valueOf(0)
                }, "createdTime");
        StringBuilder builder = new StringBuilder();

        if (attachmentCursor != null) {
            try {
                while (attachmentCursor.moveToNext()) {
                    Attachment2 attachment2 = Attachment2.fromCursor(attachmentCursor);
                    String title = attachment2.getTitle();

                    if (attachment2.getStatus() != 0) {
                        builder.append("- [x] ");
                    } else {
                        builder.append("- [ ] ");
                    }
                    builder.append(title).append("\n");
                }

                if (builder.length() > 0) {
                    builder.delete(builder.length() - 1, builder.length());
                }
            } catch (Exception e) {
                // The cursor is still closed by finally after this early return.
                return richText;
            } finally {
                attachmentCursor.close();
            }

            richText = builder.length() > 0 ? builder.toString() : null;
        }

        return richText;
    }

    /**
     * Pushes rows that already have a server id and are marked dirty. Rows are ordered by deleted
     * descending, so deletions are sent before updates. A cancelled row is deleted on the server
     * and, only if the server answers with code 0, deleted locally. Other rows are sent as updates
     * with their attachments, and the server's answer is written back through updateSyncFields.
     * Each row's errors are caught and logged, so one failure does not stop the others.
     */
    public void pushDirtyEvents() {
        EventHelper eventHelper = new EventHelper(context);
        Cursor c = resolver.query(
                    CalendarContract2.CalendarColumns2.contentUri,
                    EventHelper.EVENT_PROJECTION,
                    "account_name=? AND account_type=? AND calendar_id=? AND _sync_id not null AND dirty=1",
                    new String[] {
                            account.name, account.type, String.valueOf(calendarId)
                    }, "deleted desc");

        if (c == null) {
            LogUtils.error("EventSyncHandler", "cursor is null in EventSyncHandler");
        } else {
            try {
                while (c.moveToNext()) {
                    long localId = c.getLong(0);
                    Event event = eventHelper.fromCursor(c);
                    event.setCalendarId(calendarSyncId);

                    if (EventStatusEnum.CANCELLED.getName().equalsIgnoreCase(event.getStatus())) {
                        // delete the event from server
                        try {
                            Result<String> delResult = apiClient.deleteEvent(calendarSyncId, event.getId(), null);
                            // On failure the local row stays dirty and is retried on the next
                            // sync.
                            if (delResult == null || delResult.getCode() != 0) {
                                LogUtils.error("EventSyncHandler", "delete event error: " + event.getId());
                            } else {
                                eventHelper.deleteEvent(
                                        ContentUris.withAppendedId(addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.error("EventSyncHandler", "delete event error: " + event.getId());
                        }
                    } else {
                        event.setAttachments(loadAttachments(localId));
                        try {
                            Event outEvent = apiClient.updateEvent(calendarSyncId, event, null);
                            LogUtils.error("EventSyncHandler", "update event:" + outEvent);
                            if (outEvent != null) {
                                // The return leaves the whole method, so dirty rows after this one
                                // wait for the next sync; the finally block still closes the
                                // cursor.
                                if (TextUtils.isEmpty(outEvent.getId())) {
                                    LogUtils.error("EventSyncHandler", "syncId should't be null from server");
                                    return;
                                }
                                eventHelper.updateSyncFields(ContentUris.withAppendedId(
                                        addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), localId), outEvent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.error("EventSyncHandler", "update event error: " + event.getId());
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Queues operations that make this event's type 1 attachment rows match the server's list.
     * Unknown file ids are inserted with status 16, no local path and current size 0. Known ones
     * get status 0 when their local file exists and 16 otherwise, plus the server's created time.
     * Rows with status 0 or 16 whose file id is not in the list are then deleted. A null list
     * changes nothing, while an empty list deletes every status 0 or 16 row of the event.
     */
    public void saveAttachments(ArrayList<ContentProviderOperation> ops, List<Attachment> attachments, long eventId) {
        if (attachments == null) {
            return;
        }

        Set<String> fileIds = Sets.newHashSet();

        for (Attachment attachment : attachments) {
            // Looked up before anything is queued; the batch is applied later, so rows inserted
            // earlier in the same batch are not visible to this lookup.
            Attachment2 localAttachment = Attachment2.findByFileId(context, eventId, attachment.getFileId());
            fileIds.add(attachment.getFileId());
            long timeStamp = System.currentTimeMillis();
            try {
                // A missing or non-numeric timestamp keeps the current time as the created time.
                timeStamp = Long.valueOf(attachment.getTimestamp());
            } catch (Exception e) {
                LogUtils.warn("EventSyncHandler", "attachment created time is missing: " + attachment);
            }
            ContentProviderOperation op;

            if (localAttachment == null) {
                long fileSize = 0;
                try {
                    // A missing or non-numeric size stores 0 as the total size.
                    fileSize = Long.valueOf(attachment.getFileSize());
                } catch (Exception e) {
                    LogUtils.warn("EventSyncHandler", "file size is missing: " + attachment);
                }
                op = ContentProviderOperation
                        .newInsert(
                                CalendarContract2.Attachments.contentUri)
                        .withValue("fileUrl",
                                attachment.getFileUrl())
                        .withValue("filePath", null)
                        .withValue("status", 16)
                        .withValue("currentSize", 0)
                        .withValue("totalSize", fileSize)
                        .withValue("title", attachment.getTitle())
                        .withValue("eventId", eventId)
                        .withValue("createdTime", timeStamp)
                        .withValue("fileId",
                                attachment.getFileId())
                        .withValue("mimeType",
                                attachment.getMimeType())
                        .withValue("iconLink",
                                attachment.getIconLink())
                        .withValue("type", 1)
                        .build();
            } else {
                int status = 16;
                String attFilePath = localAttachment.getFilePath();
                // Status 0 is used only when the recorded path points at a file that exists; a
                // missing or removed file resets the row to 16.
                if (!TextUtils.isEmpty(attFilePath)) {
                    File localAtt = new File(attFilePath);
                    if (localAtt.exists()) {
                        status = 0;
                    }
                }

                op = ContentProviderOperation
                        .newUpdate(
                                CalendarContract2.Attachments.contentUri)
                        .withSelection("fileId=? AND eventId=?",
                                new String[] {
                                        attachment.getFileId(), String.valueOf(eventId)
                                })
                        .withValue("status", status)
                        .withValue("createdTime", timeStamp)
                        .build();
            }

            ops.add(op);
        }

        List<Long> attachmentIdsToDelete = Lists.newArrayList();
        // The query sees the rows as they were before this batch, so attachments queued for insert
        // above are not candidates for deletion.
        Cursor attachmentCursor = context.getContentResolver().query(
                CalendarContract2.Attachments.contentUri,
                CalendarContract2.Attachments.projection,
                "eventId=?",
                new String[] {
                        String.valueOf(eventId)
                }, null);

        if (attachmentCursor != null) {
            try {
                while (attachmentCursor.moveToNext()) {
                    Attachment2 attachment2 = Attachment2.fromCursor(attachmentCursor);

                    if (attachment2 != null
                            && !fileIds.contains(attachment2.getFileId())
                            && (attachment2.getStatus() == 0 || attachment2.getStatus() == 16)) {
                        attachmentIdsToDelete.add(attachment2.getId());
                    }
                }
            } finally {
                attachmentCursor.close();
            }
        }

        if (!attachmentIdsToDelete.isEmpty()) {
            // delete old attachments
            ops.add(ContentProviderOperation.newDelete(CalendarContract2.Attachments.contentUri)
                    .withSelection("_id IN (" + Joiner.on(",").join(attachmentIdsToDelete) + ")", null).build());
        }
    }

    /**
     * Reads the description as a JSON list of inline attachments and returns one checkbox line per
     * entry, in the same format as buildChecklistDescription, with null entries skipped and the
     * last newline trimmed. A description that is not a JSON list, or that Gson parses to null, is
     * returned unchanged, and null stays null. An empty JSON list gives an empty string.
     */
    public static String toChecklistText(String richText) {
        if (richText != null) {
            List<InlineAttachment> attachments = null;

            Type listType = new TypeToken<ArrayList<InlineAttachment>>() {
            }.getType();

            try {
                attachments = new Gson().fromJson(richText, listType);
            } catch (Exception e) {
                LogUtils.warn("EventSyncHandler", "Invalid inline attachment");
                return richText;
            }

            if (attachments == null) {
                return richText;
            }

            StringBuilder builder = new StringBuilder();

            for (InlineAttachment att : attachments) {
                if (att == null) {
                    LogUtils.warn("EventSyncHandler", "invalid inline attachment");
                    continue;
                }

                String title = att.getTitle();

                if (att.getStatus() != 0) {
                    builder.append("- [x] ");
                } else {
                    builder.append("- [ ] ");
                }

                builder.append(title).append("\n");
            }

            if (builder.length() > 0) {
                builder.delete(builder.length() - 1, builder.length());
            }

            richText = builder.toString();
        }
        return richText;
    }

    /**
     * 删除附件
     * @param eventId 日程Id
     */
    private ContentProviderOperation buildDeleteAttachmentsOp(long eventId) {
        return ContentProviderOperation.newDelete(CalendarContract2.Attachments.contentUri)
                .withSelection("eventId=? AND type!=? AND status!=?",
                        new String[] {
                                String.valueOf(eventId), String.valueOf(1), String.valueOf(2)
                        })
                .build();
    }

    // Marks the uri as a sync adapter call for the current account.
    public Uri addSyncAdapterParams(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", account.name)
                .appendQueryParameter("account_type", account.type)
                .build();
    }

    /**
     * Inserts the event as a sync adapter call and returns the new id parsed from the second path
     * segment of the returned uri, e.g. segments [x, 42] give 42; a null uri gives -1.
     */
    public long insertEvent(Context context, Event event,
            Map<String, Long> uid2Ids, Map<String, Long> cid2IdsToNew) {
        ContentValues cv = buildEventValues(context, event, uid2Ids, cid2IdsToNew);
        Uri uri = context.getContentResolver().insert(
                addSyncAdapterParams(CalendarContract2.CalendarColumns2.contentUri), cv);
        long localId = uri != null ? Long.parseLong(uri.getPathSegments().get(1)) : -1;
        return localId;
    }

    /**
     * Used by buildEventValues to remove the DTSTART part from each recurrence line.
     */
    final String DTSTART_MARKER = "DTSTART";
    final String PROPERTY_SEPARATOR = ";";

    // Removes the given property and its value (up to the next ';') from the line.
    private String stripProperty(String line, String property) {
        if (TextUtils.isEmpty(line)) {
            return "";
        }

        // For "RRULE:FREQ=DAILY;DTSTART=X;COUNT=3" the text before DTSTART, "RRULE:FREQ=DAILY;",
        // is kept and the text after the next ';', "COUNT=3", is appended. When DTSTART is the
        // last part, the result keeps the trailing ';', e.g. "RRULE:FREQ=DAILY;".
        int pos = line.indexOf(property);
        if (pos < 0) {
            return line;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(line.substring(0, pos));

        // The search starts one past the property's start, so a ';' inside the property's own
        // value is what ends it.
        int sep = line.indexOf(PROPERTY_SEPARATOR, pos + 1);

        // With no following separator, or a separator at the very end, everything from the
        // property on is dropped.
        if (sep == -1 || sep == line.length() - 1) {
            return line.substring(0, pos);
        }

        if (sep + 1 < line.length()) {
            sb.append(line.substring(sep + 1));
        }

        return sb.toString();
    }

    /**
     * Builds the content values for an event received from the server.
     */
    public ContentValues buildEventValues(Context context, Event entity,
            Map<String, Long> uid2Ids, Map<String, Long> cid2IdsToNew) {
        ContentValues values = new ContentValues();

        // Initialize unset fields
        values.put("dirty", 0);
        // The mutators column is only written on API 18 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            values.put("mutators",
                    context.getPackageName());
        }

        values.put("title", entity.getSummary());
        // A JSON checklist description is stored as checkbox lines; other text is stored as it
        // arrives.
        values.put("description", toChecklistText(entity.getDescription()));
        values.put("eventLocation", entity.getLocation());
        values.put("calendar_id", calendarId);
        values.put("_sync_id", entity.getId());

        int eventStatus = EventHelper.toStatusCode(entity.getStatus());
        values.put("eventStatus", eventStatus);

        if (entity.getStart() != null) {
            values.put("allDay", TextUtils.isEmpty(entity.getStart().getDateTime()) ? 1 : 0);
            values.put("eventTimezone", entity.getStart().getTimeZone());
        }

        // originalAllDay is 0 only when the original start has a dateTime, so an event with no
        // original start is stored with 1.
        if (entity.getOriginalStartTime() != null && !TextUtils.isEmpty(entity.getOriginalStartTime().getDateTime())) {
            values.put("originalAllDay", 0);
        } else {
            values.put("originalAllDay", 1);
        }

        values.put("ref_event_sync_id", entity.getRefEventId());

        String recurringEventId = entity.getRecurringEventId();
        if (!TextUtils.isEmpty(recurringEventId)) {
            values.put("original_sync_id", recurringEventId);
            // The series' local id is known only if its row existed before this fetch or was saved
            // earlier in it; otherwise only original_sync_id is stored.
            if (cid2IdsToNew.containsKey(recurringEventId) && cid2IdsToNew.get(recurringEventId) > 0) {
                values.put("original_id", cid2IdsToNew.get(recurringEventId));
            }
        }

        values.put("accessLevel", 0);

        values.put("deleted", eventStatus == 2 ? 1 : 0);

        values.put("hasAlarm", (entity.getReminders() != null && entity
                .getReminders().getOverrides() != null && !entity.getReminders().getOverrides()
                .isEmpty()) ? 1 : 0);

        // Each recurrence line is uppercased, stripped of DTSTART and routed by its prefix; lines
        // with other prefixes are ignored, and a later line of the same kind overwrites an earlier
        // one. When the list is present but lacks a kind, that key is not put, so an update leaves
        // that column as it was, while a missing list clears all four.
        if (entity.getRecurrence() != null) {
            // parse the recurrence strings
            for (String recurrenceString : entity.getRecurrence()) {
                if (TextUtils.isEmpty(recurrenceString)) continue;

                // This is the RRULE, RDATE, EXRULE, or EXDATE string
                String recurrence = recurrenceString.toUpperCase();

                // Strip off the DTSTART
                recurrence = stripProperty(recurrence, DTSTART_MARKER);

                if (recurrence.startsWith("RRULE:")) {
                    values.put("rrule", recurrence.substring("RRULE:".length()));
                } else if (recurrence.startsWith("RDATE:")) {
                    values.put("rdate", recurrence.substring("RDATE:".length()));
                } else if (recurrence.startsWith("EXRULE:")) {
                    values.put("exrule", recurrence.substring("EXRULE:".length()));
                } else if (recurrence.startsWith("EXDATE:")) {
                    values.put("exdate", recurrence.substring("EXDATE:".length()));
                }
            }
        } else {
            values.putNull("rrule");
            values.putNull("rdate");
            values.putNull("exrule");
            values.putNull("exdate");
        }

        // An event with no start is treated as timed, and a missing start or end reads as 0.
        boolean inAllDayMode = entity.getStart() != null && TextUtils.isEmpty(entity.getStart().getDateTime());
        long startMillis = entityToMillis(entity.getStart());
        values.put("dtstart", startMillis);
        DateEntity originalStartTime = entity.getOriginalStartTime();
        if (originalStartTime != null) {
            values.put("originalInstanceTime", originalEntityToMillis(originalStartTime));
        }
        long endMillis = entityToMillis(entity.getEnd());


        // All-day events whose end equals their start are stretched to one day, e.g. start 0 and
        // end 0 become end 86400000.
        if (inAllDayMode && startMillis == endMillis) {
            // end should be one day later
            endMillis = startMillis + DateUtils.DAY_IN_MILLIS;
        }

        // A series keeps its length as a duration. All-day lengths round up to whole days: exactly
        // 2 days gives "P2D" and 36 hours gives (129600000 + 86399999) / 86400000 = 2, so "P2D".
        // Timed lengths are in seconds, so 90 minutes gives "P5400S". An end before the start
        // falls back to "P1D" or "P3600S".
        if ((values.containsKey("rrule") &&
                !TextUtils.isEmpty(values.getAsString("rrule")))
                || (values.containsKey("rdate") &&
                        !TextUtils.isEmpty(values.getAsString("rdate")))) {
            String duration;
            if (endMillis >= startMillis) {
                if (inAllDayMode) {
                    long durationInDays = (endMillis - startMillis + DateUtils.DAY_IN_MILLIS - 1)
                            / DateUtils.DAY_IN_MILLIS;
                    duration = "P" + durationInDays + "D";
                } else {
                    duration = "P" + (endMillis - startMillis) / 1000 + "S";
                }
            } else {
                duration = inAllDayMode ? "P1D" : "P3600S";
            }
            values.put("duration", duration);
            values.put("dtend", (Long) null);
        } else {
            values.put("dtend", endMillis);
            values.put("duration", (String) null);
        }

        // With no time zone from the server, all-day events use UTC and timed events use the
        // device's default zone.
        if (TextUtils.isEmpty(values.getAsString("eventTimezone"))) {
            values.put("eventTimezone", inAllDayMode ?
                Time.TIMEZONE_UTC : TimeZone.getDefault().getID());
        }
        // Set free/busy status
        values.put("availability", 0);


        if (entity.getEnd() != null) {
            values.put("eventEndTimezone", entity.getEnd().getTimeZone());
        }

        // Can guests modify?
        if (entity.getGuestsCanModify() == null) {
            values.put("guestsCanModify", 1); // default value
        } else {
            values.put("guestsCanModify", Boolean.TRUE.equals(entity.getGuestsCanModify()) ? 1 : 0);
        }

        // 是否可以邀请其他人
        values.put("guestsCanInviteOthers",
                Boolean.TRUE.equals(entity.getGuestsCanInviteOthers()) ? 1
                        : 0);
        // 是否可以查看参与者
        values.put("guestsCanSeeGuests",
                Boolean.TRUE.equals(entity.getGuestsCanSeeOtherGuests()) ? 1
                        : 0);

        if (entity.getOrganizer() != null) {
            values.put("organizer", entity.getOrganizer().getId());
        }

        // 设置uid_2445, 跟服务端保持一.
        values.put("uid2445", entity.getiCalUID());

        // set is_organizer
        if (entity.getOrganizer() != null && entity.getOrganizer().getId() != null && entity.getOrganizer().getId().equalsIgnoreCase(entity.getOwner())) {
            values.put("isOrganizer", 1);
        }

        values.put("customAppPackage", context.getPackageName());
        values.put("sync_data1", entity.getEtag());


        if (entity.getAttendees() != null && !entity.getAttendees().isEmpty()) {
            values.put("hasAttendeeData", 1);
        }

        // 对于群组日程, 设置uid2445与 group_event_local_id外键字段
        String grpEventUid = entity.getGroupEventId();

        if (!TextUtils.isEmpty(grpEventUid)) {
            values.put("group_event_uid2445", grpEventUid);
            // Unresolved group links are left without group_event_local_id here;
            // updateGroupEventLocalIds fills them after the fetch.
            if (uid2Ids.containsKey(grpEventUid) && uid2Ids.get(grpEventUid) > 0) {
                values.put("group_event_local_id", uid2Ids.get(grpEventUid));
            }
        }

        values.put("geo_coordinate", entity.getGeographicCoordinate());

        // A color id missing from the map stores a null eventColor.
        values.put("eventColor", colorIdMap.get("1_" + entity.getColorId()));

        values.put("eventColor_index", entity.getColorId());

        /*
            扩展属性, 阴历
         */
        String lunar = entity.getEventLunarProperties();
        // Only the value "1" marks a lunar event; other values leave both keys unset.
        if (!TextUtils.isEmpty(lunar) && lunar.equalsIgnoreCase("1")) {
            values.put("hasExtendedProperties", 1);
            values.put("lunarEvent", 1);
        }
        /*
            扩展属性, 完成
         */
        String finish = entity.getEventFinishProperties();
        // "1" and "0" set finish and hasExtendedProperties together; any other value leaves both
        // unchanged.
        if (!TextUtils.isEmpty(finish)) {
            if (String.valueOf(1).equalsIgnoreCase(finish)) {
                values.put("hasExtendedProperties", 1);
                values.put("finish", 1);
            } else if (String.valueOf(0).equalsIgnoreCase(finish)) {
                values.put("hasExtendedProperties", 0);
                values.put("finish", 0);
            }

        }

        return values;
    }

    /**
     * Converts a server date or date-time to epoch milliseconds; null, or an entity with neither
     * field, gives 0. A dateTime is parsed as ISO 8601 with its own offset. A date longer than 10
     * characters is cut to its first 10, a shorter one is reformatted (today is used if it cannot
     * be parsed), and "T00:00:00+00:00" is appended, so the result is midnight UTC of that date.
     */
    private long entityToMillis(DateEntity entity) {
        long millis = 0;
        if (entity == null) {
            return millis;
        }
        String dateTime = entity.getDateTime();

        if (!TextUtils.isEmpty(dateTime)) {
            millis = org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseMillis(dateTime);
        } else {
            String dateStr = entity.getDate();
            if (!TextUtils.isEmpty(dateStr)) {
                if (dateStr.length() > 10) {
                    dateStr = dateStr.substring(0, 10);
                } else if (dateStr.length() < 10) {
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-mm-dd");
                    try {
                        Date date = formater.parse(dateStr);
                        dateStr = formater.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        dateStr = formater.format(new Date());
                    }
                }

                dateStr = dateStr + "T00:00:00+00:00";
                millis = org.joda.time.format.ISODateTimeFormat.dateTimeNoMillis().parseDateTime(dateStr).getMillis();
            }
        }

        return millis;
    }

    /**
     * Same conversion as entityToMillis but without the null check; buildEventValues calls it only
     * when the original start time is present.
     */
    private long originalEntityToMillis(DateEntity entity) {
        long millis = 0;
        String dateTime = entity.getDateTime();
        if (!TextUtils.isEmpty(dateTime)) {
            millis = org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseMillis(dateTime);
        } else {
            String dateStr = entity.getDate();
            if (!TextUtils.isEmpty(dateStr)) {
                if (dateStr.length() > 10) {
                    dateStr = dateStr.substring(0, 10);
                } else if (dateStr.length() < 10) {
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-mm-dd");
                    try {
                        Date date = formater.parse(dateStr);
                        dateStr = formater.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();

                        dateStr = formater.format(new Date());
                    }
                }

                dateStr = dateStr + "T00:00:00+00:00";
                millis = org.joda.time.format.ISODateTimeFormat.dateTimeNoMillis().parseDateTime(dateStr).getMillis();
            }
        }

        return millis;
    }
}
