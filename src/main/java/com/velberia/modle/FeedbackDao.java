/*
 * Reads and writes rows of the feedback table in feedback.db through a FeedbackDbHelper that each
 * instance creates for itself. Inserts and updates take their row data from
 * FeedbackMessage.toContentValues. Queries filter on read state, message category and role, using
 * FeedbackMessage enum values as arguments. markAllRead also clears the static
 * FeedbackFacade.hasUnread flag, which ties the stored read state to the facade. Each call fetches
 * the database from the helper, and close releases the helper.
 */
package com.velberia.modle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class FeedbackDao {

    private FeedbackDbHelper helper;

    public FeedbackDao(Context context) {
        helper = new FeedbackDbHelper(context);
    }

    /**
     * Returns the new row id, or -1 on failure, because SQLiteDatabase.insert reports failure
     * through its return value rather than by throwing.
     */
    public long insert(FeedbackMessage feed) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues value = feed.toContentValues();
        return db.insert("feedback", null, value);
    }

    /**
     * Inserts the whole list in one transaction and returns false for a null or empty list.
     * db.insert signals a failed row with -1 instead of throwing, so result becomes true once the
     * loop finishes; an exception skips setTransactionSuccessful and rolls the batch back.
     */
    public boolean insertAll(List<FeedbackMessage> objects) {
        boolean result = false;

        if (objects != null && objects.size() > 0) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            try {
                for (FeedbackMessage f : objects) {
                    ContentValues value = f.toContentValues();
                    db.insert("feedback", null, value);
                }

                db.setTransactionSuccessful();
                result = true;
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * A null where clause removes every row and returns how many were deleted.
     */
    public int deleteAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete("feedback", null, null);
    }

    /**
     * Drops dateline and ref_id from the values so the update keeps the stored timestamp and
     * reference id. Returns the rows changed, which is 0 or 1 because _id is the primary key.
     */
    public int updateById(FeedbackMessage feed, long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues value = feed.toContentValues();
        if (value.containsKey("dateline")) {
            value.remove("dateline");
        }
        if (value.containsKey("ref_id")) {
            value.remove("ref_id");
        }

        return db.update("feedback",
                value, "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * Unlike updateById, only dateline is removed here, so ref_id is overwritten. Every row with
     * this messageid is updated, and their count is returned.
     */
    public int updateByMessageId(FeedbackMessage feed, String messageId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues value = feed.toContentValues();
        if (value.containsKey("dateline")) {
            value.remove("dateline");
        }
        return db.update("feedback",
                value, "messageid=?", new String[] {messageId});
    }

    /**
     * Returns true as soon as one row matches the unread filter. A query error is printed and
     * treated as false, and the finally block closes the cursor on every path.
     */
    public boolean hasUnreadItems() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("feedback", null,
                    "isread=?",
                    new String[] { FeedbackMessage.ReadState.UnRead.toString() },
                    null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    // 设置所有反馈为已读
    public int markAllRead() {
        // The static flag is cleared before the update runs. The return value is the number of
        // rows set to the Read ordinal.
        FeedbackFacade.hasUnread = false;

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("isread", FeedbackMessage.ReadState.Read.ordinal());
        return db.update("feedback",
                value, null, null);
    }

    /**
     * Returns an open cursor over non-praise rows, oldest dateline first; the caller must close
     * it.
     */
    public Cursor queryNonPraise() {
        SQLiteDatabase db = helper.getReadableDatabase();

        return db.query("feedback", null,
                "messgetcategory" + " != ? ",
                new String[] { FeedbackMessage.MessageCategory.Praise.toString() },
                null, null, "dateline" + " ASC");
    }

    // 统计客户端发出的非点赞消息数
    public int countClientSide() {
        // Returns the single count(*) value, or 0 when the cursor is empty or the query throws.
        Cursor cursor=null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select count(*) from ").append("feedback")
                    .append(" where ").append("role")
                    .append(" =? and ").append("messgetcategory")
                    .append(" != ? ");
            String str= sb.toString();

            SQLiteDatabase db= helper.getReadableDatabase();

            cursor= db.rawQuery(str,
                    new String[] {
                            FeedbackMessage.Role.ClientSide.toString(),
                            FeedbackMessage.MessageCategory.Praise.toString() });
            if (cursor != null && cursor.moveToFirst()) {

                return cursor.getInt(0);
            }
            return 0;

        } catch (Exception e){
            e.printStackTrace();

            return 0;
        } finally{
            if(cursor!=null)
                cursor.close();
        }
    }

    public void close() {
        if (helper != null) {
            helper.close();
        }
    }
}
