/*
 * Reads and writes rows of the feedback table through one FeedbackDBHelper, fetching the database
 * from it on each call. Writes cover single and batched inserts, deleting all rows, updates keyed
 * by _id or messageid that leave dateline untouched, and marking everything read, which also
 * clears FeedbackController's static unread flag. Reads check for unread rows, list non-praise
 * messages and count client-side ones. dispose closes the helper.
 */
package com.velberia.calendar.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velberia.calendar.feedback.FeedbackDBHelper.FeedbackColumns;
import com.velberia.calendar.feedback.FeedbackMessage.MessageCategory;

import java.util.List;

public class FeedbackDBOperator {

    private FeedbackDBHelper mDBHelper;
    public FeedbackDBOperator(Context context) {
        mDBHelper = new FeedbackDBHelper(context);
    }

    public long insertMessage(FeedbackMessage msg) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // Returns the new row id, or -1 when the insert fails, since SQLiteDatabase.insert logs
        // the error rather than throwing it.
        return db.insert(FeedbackDBHelper.FEEDBACK_TABLE_NAME, null, msg.toContentValues());
    }

    public boolean insertMessage(List<FeedbackMessage> list) {
        // A null or empty list returns false without opening the database.
        if (null != list && list.size() > 0) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (FeedbackMessage msg : list) {
                    // A failed row returns -1 here without ending the loop, so true means the
                    // transaction committed, not that every row was stored.
                    db.insert(FeedbackDBHelper.FEEDBACK_TABLE_NAME, null, msg.toContentValues());
                }
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        } else {
            return false;
        }
    }

    public int deleteALlMessage() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.delete(FeedbackDBHelper.FEEDBACK_TABLE_NAME, null, null);
    }

    /**
     * 避免dateline被更新
     * @param msg
     * @return
     */
    public int updateMessage(FeedbackMessage msg, long _id) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues contentValues=msg.toContentValues();
        if (contentValues.containsKey(FeedbackColumns.DATELINE)) {
            contentValues.remove(FeedbackColumns.DATELINE);
        }
        // ref_id is dropped as well, so both keep the values they had when the row was inserted.
        // The result is the count of changed rows, 0 when no row has this _id.
        if (contentValues.containsKey(FeedbackColumns.REF_ID)) {
            contentValues.remove(FeedbackColumns.REF_ID);
        }

        return db.update(FeedbackDBHelper.FEEDBACK_TABLE_NAME, contentValues
                , FeedbackColumns._ID + "=?", new String[] {
                    String.valueOf(_id)
                });
    }

    public int updateMessage(FeedbackMessage msg, String messageid) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues contentValues=msg.toContentValues();
        // Unlike the _id variant, only dateline is removed, so ref_id is overwritten with whatever
        // toContentValues holds. Every row with this messageid is updated.
        if (contentValues.containsKey(FeedbackColumns.DATELINE)) {
            contentValues.remove(FeedbackColumns.DATELINE);
        }
        return db.update(FeedbackDBHelper.FEEDBACK_TABLE_NAME,contentValues, FeedbackColumns.MESSAGE_ID + "=?", new String[]{messageid});
    }

    /**
     * 检测是否有数据未读
     * @return
     */
    public boolean hasUnreadMessage() {
        Cursor cursor = null;
        try {
            // The isread value is bound as the string from UnRead.toString(). Only whether any row
            // matches matters, so finding a first row is enough.
            cursor = mDBHelper.getReadableDatabase().query( FeedbackDBHelper.FEEDBACK_TABLE_NAME,
                    null , FeedbackColumns.ISREAD + "=?" , new String[]{ FeedbackMessage.ReadState.UnRead.toString() }, null,
                    null , null);
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 更新消息为已读
     * @return
     */
    public int markAllMessageRead() {
        // The static flag is cleared before the update runs, so it is false even if the update
        // throws.
        FeedbackController.sHasUnreadFeedback = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Stores the enum's ordinal, an int, in isread for every row and returns the number of
        // rows updated.
        cv.put(FeedbackColumns.ISREAD, FeedbackMessage.ReadState.Read.ordinal());
        return db.update(FeedbackDBHelper.FEEDBACK_TABLE_NAME, cv,
                null, null);
    }

    public Cursor queryAllMessage() {
        // The caller owns the returned cursor and must close it. Rows come oldest dateline first.
        // Because != against NULL is never true in SQL, rows whose category is NULL are left out
        // along with praise rows.
        return mDBHelper.getReadableDatabase().query(FeedbackDBHelper.FEEDBACK_TABLE_NAME,
                null, FeedbackColumns.MESSAGE_CATEGORY + " != ? ",
                new String[] {
                    MessageCategory.Praise.toString()
                }, null, null, "dateline ASC");
    }

    public int getFeedbackCount() {
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            // Counts rows whose role is ClientSide and whose category is not Praise; an error or
            // an empty cursor yields 0.
            selection.append("select count(*) from ").append(FeedbackDBHelper.FEEDBACK_TABLE_NAME).append(" where ")
                    .append(FeedbackColumns.ROLE).append(" =? and ").append(FeedbackColumns.MESSAGE_CATEGORY)
                    .append(" != ? ");
            cursor = mDBHelper.getReadableDatabase().rawQuery(selection.toString(), new String[] {
                    FeedbackMessage.Role.ClientSide.toString(), MessageCategory.Praise.toString()
            });
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 释放资源
     */
    public void dispose() {
        // Closes any database the helper has open.
        if (mDBHelper != null) {
            mDBHelper.close();
        }
    }
}
