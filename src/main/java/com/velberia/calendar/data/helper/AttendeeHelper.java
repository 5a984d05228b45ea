/*
 * Maps attendee rows of the calendar provider to Attendee models and back, and turns a wanted
 * attendee list into provider operations. fromCursor decodes the integer relationship, type and
 * status codes of one row, and queryAttendees runs it over every attendee row of one local event.
 * toResponseCode and toContentValues encode the other way for writes. buildSyncOperations compares
 * the wanted list with queryAttendees' result to queue deletes and inserts through a sync-adapter
 * URI. The class holds no state and every method is static.
 */
package com.velberia.calendar.data.helper;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velberia.calendar.resultBean.enums.ResponseStatusEnum;
import com.velberia.calendar.resultBean.model.Attendee;
import com.velberia.calendar.provider.CalendarContract2;

import java.util.ArrayList;
import java.util.List;
import com.android.calendar.utils.CalendarUtilities;

@TargetApi(value = 16)
public class AttendeeHelper
{
    /**
     * Each constant's ordinal is the index of its column in PROJECTION, so the two lists must keep
     * the same order; fromCursor reads columns only through these ordinals.
     */
    public enum AttendeeColumn
    {
        _ID,
        ATTENDEE_NAME,
        ATTENDEE_EMAIL,
        ATTENDEE_RELATIONSHIP,
        ATTENDEE_TYPE,
        ATTENDEE_STATUS,
        ATTENDEE_IDENTITY,
        ATTENDEE_ID_NAMESPACE;
    }
    
    /**
     * Column list for the query in queryAttendees; _id and attendeeIdNamespace are fetched but
     * fromCursor does not read them.
     */
    public static final String[] PROJECTION = {
        "_id", "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus",
        "attendeeIdentity", "attendeeIdNamespace"};
    
    /**
     * Needs a cursor positioned on a row of a query made with PROJECTION. Unknown relationship,
     * type or status codes keep the defaults: not organizer, optional, not a resource, and no
     * response status set. Example: relationship 2, type 1 and status 4 give an organizer who is
     * required and TENTATIVE.
     */
    public static Attendee fromCursor(Cursor cursor)
    {
        Attendee attendee = new Attendee();
        attendee.setDisplayName(cursor.getString(AttendeeColumn.ATTENDEE_NAME.ordinal()));
        attendee.setEmail(cursor.getString(AttendeeColumn.ATTENDEE_EMAIL.ordinal()));
        attendee.setId(cursor.getString(AttendeeColumn.ATTENDEE_IDENTITY.ordinal()));
        int attendeeRelationship = cursor.getInt(AttendeeColumn.ATTENDEE_RELATIONSHIP.ordinal());
        int attendeeType = cursor.getInt(AttendeeColumn.ATTENDEE_TYPE.ordinal());
        int attendeeStatus = cursor.getInt(AttendeeColumn.ATTENDEE_STATUS.ordinal());
        
        // Optional starts true, so only type 1 makes an attendee required; type 2 and unknown
        // types stay optional, and type 3 marks a resource that also stays optional.
        boolean optional = true;
        boolean resource = false;
        boolean organizer = false;
        
        // relationship: 0 none, 1 attendee, 2 organizer
        switch (attendeeRelationship)
        {
            case 0:
                organizer = false;
                break;
            case 1:
                organizer = false;
                break;
            case 2:
                organizer = true;
                break;
            default:
                break;
        }
        
        // type: 1 required, 3 resource
        switch (attendeeType)
        {
            case 1:
                optional = false;
                break;
            case 3:
                resource = true;
                break;
            default:
                break;
        }
        
        // Codes 0 and 3 both decode to NEEDS_ACTION; any other unlisted code leaves the response
        // status unset.
        switch (attendeeStatus)
        {
            case 0:
                attendee.setResponseStatus(ResponseStatusEnum.NEEDS_ACTION.getName());
                break;
            case 1:
                attendee.setResponseStatus(ResponseStatusEnum.ACCEPTED.getName());
                break;
            case 2:
                attendee.setResponseStatus(ResponseStatusEnum.DECLINED.getName());
                break;
            case 3:
                attendee.setResponseStatus(ResponseStatusEnum.NEEDS_ACTION.getName());
                break;
            case 4:
                attendee.setResponseStatus(ResponseStatusEnum.TENTATIVE.getName());
                break;
            default:
                break;
        }
        
        attendee.setOptional(optional);
        attendee.setResource(resource);
        attendee.setOrganizer(organizer);
        return attendee;
    }
    
    /**
     * Returns an empty list, never null, when the query gives no cursor or no rows. accountName
     * must be non-null because it is compared with each attendee's identity; self is true only on
     * a case-insensitive match, and a null identity gives false. The cursor is closed in finally
     * even if fromCursor throws.
     */
    public static List<Attendee> queryAttendees(Context context, String accountName, long eventLocalId)
    {
        List<Attendee> attendees = new ArrayList<Attendee>();
        String orderBy = null;
        ContentResolver contentResolver = context.getContentResolver();
        
        Cursor cursor = contentResolver.query(CalendarContract2.Attendees.contentUri, PROJECTION, "event_id=?",
            new String[]
            {
                String.valueOf(eventLocalId)
            }, orderBy);
        
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    Attendee attendee = fromCursor(cursor);
                    attendee.setSelf(accountName.equalsIgnoreCase(attendee.getId()));
                    attendees.add(attendee);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return attendees;
    }
    
    /**
     * Encodes a response status name for the attendeeStatus column: TENTATIVE gives 4, ACCEPTED 1,
     * DECLINED 2, and every other constant 0. The name is upper-cased before Enum.valueOf, so
     * "accepted" also gives 1. A null name, or one matching no constant, throws inside the try and
     * yields 0.
     */
    public static int toResponseCode(String boolName)
    {
        int responseCode = 0;
        
        try
        {
            ResponseStatusEnum responseStatus = ResponseStatusEnum.valueOf(boolName.toUpperCase());
            switch (responseStatus)
            {
                case TENTATIVE:
                    responseCode = 4;
                    break;
                case ACCEPTED:
                    responseCode = 1;
                    break;
                case DECLINED:
                    responseCode = 2;
                    break;
                default:
                    break;
            }
            return responseCode;
        }
        catch (Exception e)
        {
            return responseCode;
        }
    }
    
    /**
     * The written codes do not fully mirror fromCursor: a non-organizer is always stored with
     * relationship 1.
     */
    public static ContentValues toContentValues(long eventLocalId, Attendee attendee)
    {
        // Builds the row for an insert; event_id ties the new row to the event's local id.
        ContentValues values = new ContentValues();
        values.put("event_id", eventLocalId);
        values.put("attendeeName", attendee.getDisplayName());
        values.put("attendeeEmail", attendee.getEmail());
        values.put("attendeeStatus", toResponseCode(attendee.getResponseStatus()));
        
        int relationship;
        if (attendee.getOrganizer())
        {
            relationship = 2;
        }
        else
        {
            relationship = 1;
        }
        
        values.put("attendeeRelationship", relationship);
        
        // Resource takes precedence over optional: a resource that is also optional is written as
        // type 3, an optional non-resource as 2, and anything else as 1.
        int type;
        if (attendee.getResource())
        {
            type = 3;
        }
        else if (attendee.getOptional())
        {
            type = 2;
        }
        else
        {
            type = 1;
        }
        
        values.put("attendeeType", type);
        values.put("attendeeIdentity", attendee.getId());
        // Every written row gets this fixed namespace; fromCursor does not read it back.
        values.put("attendeeIdNamespace", "calendar.example");
        return values;
    }
    
    /**
     * Appends operations without applying them, so that the event's stored attendees come to match
     * the given list; a null list queues nothing. Deletes are appended before inserts. Example:
     * wanted {A, B} and stored {B, C} give a delete for C and an insert for A, and B is left
     * untouched. Matching uses Attendee.equals, through removeAll and the loop below.
     */
    public static void buildSyncOperations(Context context, ArrayList<ContentProviderOperation> operations,
            Account account, List<Attendee> attendees, long eventLocalId)
    {
        if (attendees != null)
        {
            List<Attendee> srcAttendees = new ArrayList<Attendee>(attendees);
            List<Attendee> insertAttendees = new ArrayList<Attendee>(attendees.size());
            List<Attendee> deleteAttendees = new ArrayList<Attendee>(attendees.size());
            // The stored list is read from the provider now, so operations queued earlier but not
            // yet applied are not seen; account must be non-null.
            List<Attendee> attendeeList = queryAttendees(context, account.name, eventLocalId);
            insertAttendees.addAll(srcAttendees);
            // insertAttendees ends as the wanted attendees that equal no stored attendee.
            insertAttendees.removeAll(attendeeList);
            deleteAttendees.addAll(attendeeList);
            
            // deleteAttendees ends as the stored attendees that equal no wanted attendee.
            for (Attendee attendee : attendeeList)
            {
                for (Attendee srcAttendee : srcAttendees)
                {
                    if (attendee.equals(srcAttendee))
                    {
                        deleteAttendees.remove(attendee);
                    }
                }
            }
            
            Uri attendeeUri = CalendarUtilities.buildSyncAdapterUri(CalendarContract2.Attendees.contentUri, account.name, account.type);
            
            for (Attendee attendee : deleteAttendees)
            {
                // A delete matches by event and identity, not by row id, so it removes every
                // stored row of this event with that identity; a null identity matches all of the
                // event's rows whose identity is null.
                operations.add(ContentProviderOperation
                        .newDelete(attendeeUri)
                        .withSelection(attendee.getId() == null ? "event_id=? and attendeeIdentity is null "
                                : "event_id=? and attendeeIdentity=? ",
                                attendee.getId() == null ? new String[]
                                {
                                    String.valueOf(eventLocalId)
                                } : new String[]
                                {
                                    String.valueOf(eventLocalId), attendee.getId()
                                }).build());
            }
            
            for (Attendee attendee : insertAttendees)
            {
                operations.add(ContentProviderOperation
                    .newInsert(attendeeUri)
                    .withValues(toContentValues(eventLocalId, attendee))
                    .build());
            }
        }
    }
}
