/*
 * Maps attendee rows of the calendar provider to Attendee objects and back, and plans the attendee
 * changes for one event. loadAttendees queries rows by event_id with ATTENDEES_PROJECTION and
 * turns each row into an Attendee through getAttendeeFromCursor, whose column indexes are the
 * ordinals of ATTENDEES_PROJECTION_INDEX. saveList compares a wanted list with that loaded list
 * and appends delete and insert operations to a batch the caller supplies. It builds insert rows
 * with toContentValue, which in turn uses convertStatus. Nothing here writes to the provider; the
 * caller applies the batch.
 */
package com.velberia.calendar.syncHandler.modelHelpers;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import android.provider.CalendarContract;
import com.velberia.calendar.resultBean.enums.ResponseStatusEnum;
import com.velberia.calendar.resultBean.model.Attendee;
import com.velberia.calendar.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * 参与人业务逻辑实现
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AttendeeHelper {
    //查询参数的定义，通过ATTENDEES_PROJECTION_INDEX可以取到需要的字段index
    public static final String[] ATTENDEES_PROJECTION = new String[]{
            CalendarContract.Attendees._ID,
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            CalendarContract.Attendees.ATTENDEE_TYPE,
            CalendarContract.Attendees.ATTENDEE_STATUS,
            CalendarContract.Attendees.ATTENDEE_IDENTITY,
            CalendarContract.Attendees.ATTENDEE_ID_NAMESPACE,
    };

    /**
     * 需要读取的参数字段的index
     */
    public enum ATTENDEES_PROJECTION_INDEX {
        /**
         * Constant order must match ATTENDEES_PROJECTION exactly, since getAttendeeFromCursor uses
         * each ordinal as a column index; adding or reordering a column in one without the other
         * reads the wrong field.
         */
        _ID,
        ATTENDEE_NAME,
        ATTENDEE_EMAIL,
        ATTENDEE_RELATIONSHIP,
        ATTENDEE_TYPE,
        ATTENDEE_STATUS,
        ATTENDEE_IDENTITY,
        ATTENDEE_ID_NAMESPACE
    }


    /**
     * 从游标中读取数据
     * @param cur   游标
     * @return      对应的参与人实体对象
     */
    public static Attendee getAttendeeFromCursor(Cursor cur){
        // The cursor must already sit on a row queried with ATTENDEES_PROJECTION; _ID and
        // ATTENDEE_ID_NAMESPACE are not read, and the entity id comes from the identity column.
        Attendee attendee = new Attendee();
        attendee.setDisplayName(cur.getString(ATTENDEES_PROJECTION_INDEX.ATTENDEE_NAME.ordinal()));
        attendee.setEmail(cur.getString(ATTENDEES_PROJECTION_INDEX.ATTENDEE_EMAIL.ordinal()));
        attendee.setId(cur.getString(ATTENDEES_PROJECTION_INDEX.ATTENDEE_IDENTITY.ordinal()));

        int relationship = cur.getInt(ATTENDEES_PROJECTION_INDEX.ATTENDEE_RELATIONSHIP.ordinal());
        // Only RELATIONSHIP_ORGANIZER marks the organizer; every other relationship value leaves
        // it false.
        boolean organizer = false;
        switch (relationship) {
            case CalendarContract.Attendees.RELATIONSHIP_ORGANIZER:
                organizer = true;
                break;
        }

        int type = cur.getInt(ATTENDEES_PROJECTION_INDEX.ATTENDEE_TYPE.ordinal());
        // Any type other than TYPE_REQUIRED leaves optional true, including TYPE_RESOURCE and
        // unknown values, so a resource row reads back as both resource and optional.
        boolean optional = true;
        boolean resource = false;
        switch (type) {
            case CalendarContract.Attendees.TYPE_OPTIONAL:
                optional = true;
                break;
            case CalendarContract.Attendees.TYPE_REQUIRED:
                optional = false;
                break;
            case CalendarContract.Attendees.TYPE_RESOURCE:
                resource = true;
                break;
        }
        // Both ATTENDEE_STATUS_NONE and ATTENDEE_STATUS_INVITED map to NEEDS_ACTION; a status
        // outside these five cases leaves the response status unset.
        int responseStatus = cur.getInt(ATTENDEES_PROJECTION_INDEX.ATTENDEE_STATUS.ordinal());
        switch (responseStatus){
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                attendee.setResponseStatus(ResponseStatusEnum.ACCEPTED.getName());
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                attendee.setResponseStatus(ResponseStatusEnum.DECLINED.getName());
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_NONE:
                attendee.setResponseStatus(ResponseStatusEnum.NEEDS_ACTION.getName());
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED:
                attendee.setResponseStatus(ResponseStatusEnum.NEEDS_ACTION.getName());
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                attendee.setResponseStatus(ResponseStatusEnum.TENTATIVE.getName());
                break;
        }

        attendee.setOptional(optional);
        attendee.setResource(resource);
        attendee.setOrganizer(organizer);
        return attendee;
    }

    /**
     * 读取同步进来的event的参与人列表
     *
     * @param context       上下文
     * @param Owner         所有者
     * @param eventLocalId  本地eventID(而不是commonID)
     */
    public static List<Attendee> loadAttendees(Context context, String Owner, long eventLocalId){
        // Returns an empty list, never null, when the query yields no cursor or no rows.
        List<Attendee> attendees = new ArrayList<Attendee>();
        Cursor cur = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract2.Attendees.contentUri;
        String selection = "event_id=?";
        String[] selectionArgs = new String[]{String.valueOf(eventLocalId)};
        cur = cr.query(uri, ATTENDEES_PROJECTION, selection, selectionArgs,null);
        if (cur != null) {
            try{
                while (cur.moveToNext()) {
                    Attendee attendee = getAttendeeFromCursor(cur);
                    // Owner must be non-null; self is true when it equals the attendee identity
                    // ignoring letter case.
                    attendee.setSelf(Owner.equalsIgnoreCase(attendee.getId()));
                    attendees.add(attendee);
                }
            }
            finally {
                // Closing in finally releases the cursor even if mapping a row throws.
                cur.close();
            }
        }
        return attendees;
    }

    /**
     * Reverses the status switch in getAttendeeFromCursor for four enum constants; NEEDS_ACTION
     * goes back to ATTENDEE_STATUS_NONE, never INVITED.
     */
    public static int convertStatus(String responseStatus){
        int ret = 0;
        ResponseStatusEnum responseStatusEnum = null;
        try{
            // Matches by enum constant name after upper-casing, so "accepted" yields ACCEPTED; a
            // null string or an unknown name throws here and the catch returns 0.
            responseStatusEnum = ResponseStatusEnum.valueOf(responseStatus.toUpperCase());
        }
        catch (Exception e){
            return ret;
        }
        switch (responseStatusEnum){
            case NEEDS_ACTION:
                ret = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
                break;
            case TENTATIVE:
                ret = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
                break;
            case ACCEPTED:
                ret = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
                break;
            case DECLINED:
                ret = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
                break;
        }
        return ret;
    }

    public static ContentValues toContentValue(long eventId, Attendee attendee){
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.getDisplayName());
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.getEmail());
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, convertStatus(attendee.getResponseStatus()));
        // True stores RELATIONSHIP_ORGANIZER and false stores RELATIONSHIP_ATTENDEE, so no other
        // relationship value is ever written.
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP
                , attendee.getOrganizer()
                    ? CalendarContract.Attendees.RELATIONSHIP_ORGANIZER
                    : CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
        // Resource takes precedence over optional; a required attendee is stored as TYPE_REQUIRED.
        int type = CalendarContract.Attendees.TYPE_REQUIRED;
        if (attendee.getResource()){
            type = CalendarContract.Attendees.TYPE_RESOURCE;
        }
        else if (attendee.getOptional()){
            type = CalendarContract.Attendees.TYPE_OPTIONAL;
        }
        values.put(CalendarContract.Attendees.ATTENDEE_TYPE
                , type);

        // The identity written here is what loadAttendees reads back as the id and what saveList
        // deletes by, paired with a fixed namespace string.
        values.put(CalendarContract.Attendees.ATTENDEE_IDENTITY, attendee.getId());
        values.put(CalendarContract.Attendees.ATTENDEE_ID_NAMESPACE, "office.example");
        return values;
    }

    public static void saveList(Context context, ArrayList<ContentProviderOperation> contentProviderOpList,
                                Account mEmailAccount, List<Attendee> attendees, long LocalId) {
        // A null list makes no changes, while an empty list deletes every attendee row loaded for
        // the event.
        if (attendees == null) {
            return;
        }
        List<Attendee> newAttendeeList = new ArrayList<Attendee>(attendees);
        List<Attendee> insertList = new ArrayList<Attendee>(attendees.size());
        List<Attendee> deleteList = new ArrayList<Attendee>(attendees.size());

        // The account name serves as the owner that sets self on the stored attendees, which are
        // fetched by the local event id.
        List<Attendee> serverList = loadAttendees(context, mEmailAccount.name, LocalId);
        insertList.addAll(newAttendeeList);
        // Both removeAll calls rely on Attendee's equals. Example: wanted [A, B] and stored [B, C]
        // give insertList [A] and deleteList [C], leaving B untouched.
        insertList.removeAll(serverList);
        deleteList.addAll(serverList);
        deleteList.removeAll(newAttendeeList);

        Uri uri = CommonUtil.asSyncAdapter(CalendarContract2.Attendees.contentUri, mEmailAccount);
        // Deletes are appended before inserts, so the batch applies them first; the uri is built
        // by CommonUtil.asSyncAdapter from the account.
        for(Attendee attendee : deleteList){
            // Deletes match on the event and identity; a null identity matches rows whose
            // identity is null.
            ContentProviderOperation cpo = ContentProviderOperation.newDelete(uri)
                    .withSelection(attendee.getId() == null ? "event_id=? and attendeeIdentity is null "
                            : "event_id=? and attendeeIdentity=? ", attendee.getId() == null
                            ? new String[]{String.valueOf(LocalId)}
                            : new String[]{String.valueOf(LocalId), attendee.getId()})
                    .build();
            contentProviderOpList.add(cpo);
        }
        // Each insert writes a full row from toContentValue for the local event id.
        for(Attendee attendee : insertList){
            ContentProviderOperation cpo = ContentProviderOperation.newInsert(uri)
                    .withValues(toContentValue(LocalId, attendee))
                    .build();
            contentProviderOpList.add(cpo);
        }
    }
}
