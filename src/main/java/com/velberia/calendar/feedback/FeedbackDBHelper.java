/*
 * Creates and migrates the SQLite database that stores feedback messages in a single table. The
 * full current schema lives in one CREATE statement. onCreate runs it for a fresh file, and the
 * version 4 to 5 step and the downgrade branches reuse it when they rebuild the table: they rename
 * the table, create it anew and copy the rows across. onUpgrade runs a chain of steps, each
 * guarded by the old version, so an old file passes through every later step in order. Column
 * names come from FeedbackColumns, which the DB operator also uses in its queries.
 */
package com.velberia.calendar.feedback;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velberia.mail.utils.LogUtils;

public class FeedbackDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "FeedbackProvider";

    // changes in new database scheme
    // V2:dateline long
    // V3:type, imagepath,
    // V4:isread,messagetype,sendstate
    // V5:praisestate,ref_id, messgetcategory replaces messagetype
    // V6:compressimagepath,rawimagepath
    // V7:image_url
    private static final int DB_VERSION = 7;

    private static final String DB_NAME = "feedback.db";

    public static final String FEEDBACK_TABLE_NAME = "feedback";

    /**
     * Column name constants shared by the schema SQL here and the selections in
     * FeedbackDBOperator. The strings are the stored names, so changing one without a migration
     * breaks access to existing files.
     */
    public static class FeedbackColumns {
        public final static String _ID = "_id";
        public final static String MESSAGE_ID = "messageid";
        public final static String CONTENT = "content";
        public final static String TYPE = "type";
        public final static String ROLE = "role";
        public final static String DATELINE = "dateline";
        public final static String PREVIEW_IMAGE_PATH = "imagepath"; // preview view image
        public final static String COMPRESS_IMAGE_PATH = "compressimagepath";
        public final static String RAW_IMAGE_PATH = "rawimagepath";
        public final static String RECEIVE_IMAGE_URL = "image_url";
        public final static String ISREAD = "isread";
        /**
         * Stored under this exact spelling; the version 4 to 5 step copies the old messagetype
         * values into it.
         */
        public final static String MESSAGE_CATEGORY = "messgetcategory";
        public final static String SENDSTATE = "sendstate";
        public final static String PRAISESTATE = "praisestate";
        public final static String REF_ID = "ref_id";
    }

    /**
     * Always the latest schema, in this column order. The downgrade copies insert without a target
     * column list, so their select order must match this order. A new column therefore needs a new
     * upgrade step as well as matching changes in every copy statement.
     */
    private static final String CREATE_FEEDBACK_TABLE = "create table " + FEEDBACK_TABLE_NAME + " ("
            + FeedbackColumns._ID + " integer primary key autoincrement, " + FeedbackColumns.MESSAGE_ID + " text, "
            + FeedbackColumns.CONTENT + " text, " + FeedbackColumns.DATELINE + " long, "
            + FeedbackColumns.PREVIEW_IMAGE_PATH + " text, " + FeedbackColumns.COMPRESS_IMAGE_PATH + " text, "
            + FeedbackColumns.RAW_IMAGE_PATH + " text, " + FeedbackColumns.RECEIVE_IMAGE_URL + " text, "
            + FeedbackColumns.TYPE + " text, " + FeedbackColumns.ROLE + " text, " + FeedbackColumns.ISREAD + " int, "
            + FeedbackColumns.MESSAGE_CATEGORY + " int, " + FeedbackColumns.SENDSTATE + " int, "
            + FeedbackColumns.PRAISESTATE + " int, " + FeedbackColumns.REF_ID + " text" + "); ";

    /**
     * Opening is lazy: the schema callbacks below run on the first getWritableDatabase or
     * getReadableDatabase call, comparing the version stored in the file against DB_VERSION.
     */
    public FeedbackDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file gets the version 7 schema directly, so none of the upgrade steps run for it.
        db.execSQL(CREATE_FEEDBACK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each guard uses <= so that, for example, a version 3 file runs the v3 to v4, v4 to v5,
        // v5 to v6 and v6 to v7 steps in that order. SQL errors in a step are logged and not
        // rethrown, so later steps still run.
        if (oldVersion <= 1) {
            // This first step has no transaction of its own; a failed alter is only logged.
            try {
                db.execSQL("alter table feedback add dateline long");
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception upgrading " + DB_NAME + " from v1 to v2", e);
            }
        }
        if (oldVersion <= 2) {
            // Both columns are added inside one transaction; if either throws,
            // setTransactionSuccessful is skipped and the step is not marked successful.
            db.beginTransaction();
            try {
                db.execSQL("alter table feedback add type text");
                db.execSQL("alter table feedback add imagepath text");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception upgrading " + DB_NAME + " from v2 to v3", e);
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion <= 3) {
            db.beginTransaction();
            try {
                // The defaults fill these columns in every existing row: isread and sendstate
                // become 1, messagetype becomes 0.
                db.execSQL("alter table feedback add isread int default 1 ");
                db.execSQL("alter table feedback add messagetype int default 0 ");
                db.execSQL("alter table feedback add sendstate int default 1 ");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception upgrading " + DB_NAME + " from v3 to v4", e);
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion <= 4) {
            db.beginTransaction();
            try {
                db.execSQL("alter table feedback add praisestate int default 0 ");
                // After adding the two columns the table is rebuilt, so that messagetype ends up
                // under the new category column name.
                db.execSQL("alter table feedback add ref_id text ");

                // rename old table
                // create new table
                // copy data from old table to new table
                // drop old table
            	String OLD_FEEDBACK_TABLE_NAME = "old_feedback";
                // Renaming first keeps the rows under old_feedback while a table with the current
                // schema takes the original name.
                db.execSQL("alter table " + FEEDBACK_TABLE_NAME + " rename to " + OLD_FEEDBACK_TABLE_NAME);
                // Because this is the full current schema, the table also gains compressimagepath,
                // rawimagepath and image_url here. That is why the later steps check for those
                // columns before adding them.
                db.execSQL(CREATE_FEEDBACK_TABLE);

                // the new table has more columns than the copied ones, so name the target columns
                String copyData = "insert into " + FEEDBACK_TABLE_NAME + " (" + FeedbackColumns._ID + ", "
                        + FeedbackColumns.MESSAGE_ID + ", " + FeedbackColumns.CONTENT + ", " + FeedbackColumns.DATELINE
                        + ", " + FeedbackColumns.PREVIEW_IMAGE_PATH + ", " + FeedbackColumns.TYPE + ", "
                        + FeedbackColumns.ROLE + ", " + FeedbackColumns.ISREAD + ", "
                        + FeedbackColumns.MESSAGE_CATEGORY + ", " + FeedbackColumns.SENDSTATE + ", "
                        + FeedbackColumns.PRAISESTATE + ", " + FeedbackColumns.REF_ID + ") select " + FeedbackColumns._ID + ", "
                        + FeedbackColumns.MESSAGE_ID + ", " + FeedbackColumns.CONTENT + ", " + FeedbackColumns.DATELINE
                        + ", " + FeedbackColumns.PREVIEW_IMAGE_PATH + ", " + FeedbackColumns.TYPE + ", "
                        + FeedbackColumns.ROLE + ", " + FeedbackColumns.ISREAD + ", " + "messagetype as "
                        + FeedbackColumns.MESSAGE_CATEGORY + ", " + FeedbackColumns.SENDSTATE + ", "
                        + FeedbackColumns.PRAISESTATE + ", " + FeedbackColumns.REF_ID + " from "
                        + OLD_FEEDBACK_TABLE_NAME;
                // Copied rows keep their _id values, and messagetype is read under the alias of
                // the new category column. The three image columns not listed stay null.
                db.execSQL(copyData);

                // Dropping the renamed table frees the old_feedback name for any later rebuild.
                db.execSQL("drop table " + OLD_FEEDBACK_TABLE_NAME);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception upgrading " + DB_NAME + " from v4 to v5", e);
            } finally {
                db.endTransaction();
            }

        }
        if (oldVersion <= 5) {
            db.beginTransaction();
            try {
                // A file that went through the version 4 to 5 rebuild already has these columns,
                // and adding the same column twice fails, so each is added only when absent.
                if ( !FeedbackUtils.isColumnExist(db, "feedback", FeedbackColumns.COMPRESS_IMAGE_PATH))
                    db.execSQL("alter table feedback add compressimagepath text ");
                if ( !FeedbackUtils.isColumnExist(db, "feedback", FeedbackColumns.RAW_IMAGE_PATH))
                    db.execSQL("alter table feedback add rawimagepath text ");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception upgrading " + DB_NAME + " from v5 to v6", e);
            } finally {
                db.endTransaction();
            }
        }
        // Only a file saved at version 6 enters here. It gets the same checked additions of the
        // two image path columns before the v6 to v7 step.
        if( oldVersion == 6) {
            db.beginTransaction();
            try {
                if ( !FeedbackUtils.isColumnExist(db, "feedback", FeedbackColumns.COMPRESS_IMAGE_PATH))
                	db.execSQL("alter table feedback add compressimagepath text ");
                if ( !FeedbackUtils.isColumnExist(db, "feedback", FeedbackColumns.RAW_IMAGE_PATH))
                	db.execSQL("alter table feedback add rawimagepath text ");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception upgrading " + DB_NAME + " from v5 to v6", e);
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion <= 6) {
            db.beginTransaction();
            try {
                // Checked first because the version 4 to 5 rebuild already creates image_url.
                if ( !FeedbackUtils.isColumnExist(db, "feedback", FeedbackColumns.RECEIVE_IMAGE_URL))
                    db.execSQL("alter table feedback add image_url text ");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception upgrading " + DB_NAME + " from v6 to v7", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldver, int newver) {
        // SQLiteOpenHelper calls this when the version stored in the file is above DB_VERSION,
        // passing DB_VERSION as newver.
        LogUtils.w(TAG, "downgrading " + DB_NAME + " from " + oldver + " to " + newver);
        if (newver == 5) {
        	final String OLD_FEEDBACK_TABLE_NAME = "old_feedback";
            try {
                // Renaming keeps the existing rows readable as old_feedback while the current
                // schema is created under the original name.
                db.execSQL("alter table " + FEEDBACK_TABLE_NAME + " rename to " + OLD_FEEDBACK_TABLE_NAME);
                db.execSQL(CREATE_FEEDBACK_TABLE);
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading rename feedback");
            }
            try {
                // No target column list is given, so the selected values fill the new table's
                // columns by position.
                String copyData = "insert into " + FEEDBACK_TABLE_NAME + " select " + FeedbackColumns._ID + ", "
                        + FeedbackColumns.MESSAGE_ID + ", " + FeedbackColumns.CONTENT + ", " + FeedbackColumns.DATELINE
                        + ", " + FeedbackColumns.PREVIEW_IMAGE_PATH + ", "
                        + FeedbackColumns.TYPE + ", " + FeedbackColumns.ROLE + ", " + FeedbackColumns.ISREAD + ", "
                        + FeedbackColumns.MESSAGE_CATEGORY + ", " + FeedbackColumns.PRAISESTATE + ", "
                        + FeedbackColumns.SENDSTATE + ", " + FeedbackColumns.REF_ID + " from "
                        + OLD_FEEDBACK_TABLE_NAME;
                db.execSQL(copyData);

            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading copy data", e);
            }
            try {
                db.execSQL("drop table " + OLD_FEEDBACK_TABLE_NAME);
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading drop old table", e);
            }
        } else if (newver < 5) {
            // The base SQLiteOpenHelper implementation refuses a downgrade by throwing.
            super.onDowngrade(db, oldver, newver);
        }
        if (newver == 6) {
        	final String OLD_FEEDBACK_TABLE_NAME = "old_feedback";
            try {
                db.execSQL("alter table " + FEEDBACK_TABLE_NAME + " rename to " + OLD_FEEDBACK_TABLE_NAME);
                db.execSQL(CREATE_FEEDBACK_TABLE);
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading rename feedback");
            }
            try {
                String copyData = "insert into " + FEEDBACK_TABLE_NAME + " select " + FeedbackColumns._ID + ", "
                        + FeedbackColumns.MESSAGE_ID + ", " + FeedbackColumns.CONTENT + ", " + FeedbackColumns.DATELINE
                        + ", " + FeedbackColumns.PREVIEW_IMAGE_PATH + ", " + FeedbackColumns.COMPRESS_IMAGE_PATH
                        + ", " + FeedbackColumns.RAW_IMAGE_PATH + ", " + " " + FeedbackColumns.TYPE + ", "
                        + FeedbackColumns.ROLE + ", " + FeedbackColumns.ISREAD + ", " + FeedbackColumns.MESSAGE_CATEGORY
                        + ", " + FeedbackColumns.PRAISESTATE + ", " + FeedbackColumns.SENDSTATE + ", "
                        + FeedbackColumns.REF_ID + " from " + OLD_FEEDBACK_TABLE_NAME;
                db.execSQL(copyData);

            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading copy data", e);
            }
            try {
                db.execSQL("drop table " + OLD_FEEDBACK_TABLE_NAME);
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading drop old table", e);
            }
        } else if (newver < 5) {
            super.onDowngrade(db, oldver, newver);
        }
        // Rebuilds the table to the current schema, keeping the 15 named columns and dropping any
        // other columns the newer file had.
        if (newver == 7) {
        	final String OLD_FEEDBACK_TABLE_NAME = "old_feedback";
            try {
                db.execSQL("alter table " + FEEDBACK_TABLE_NAME + " rename to " + OLD_FEEDBACK_TABLE_NAME);
                db.execSQL(CREATE_FEEDBACK_TABLE);
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading rename feedback");
                // Rethrowing here and after the copy lets a failed rename, create or copy reach
                // the caller of getWritableDatabase or getReadableDatabase, instead of continuing
                // with an empty table.
                throw e;
            }
            try {
                // This select list follows the CREATE order column for column, which the
                // positional insert needs. The old table must have all 15 columns, or the insert
                // throws.
                String copyData = "insert into " + FEEDBACK_TABLE_NAME + " select " + FeedbackColumns._ID + ", "
                        + FeedbackColumns.MESSAGE_ID + ", " + FeedbackColumns.CONTENT + ", " + FeedbackColumns.DATELINE
                        + ", " + FeedbackColumns.PREVIEW_IMAGE_PATH + ", " + FeedbackColumns.COMPRESS_IMAGE_PATH
                        + ", " + FeedbackColumns.RAW_IMAGE_PATH + ", " + " " + FeedbackColumns.RECEIVE_IMAGE_URL + ", " + FeedbackColumns.TYPE + ", "
                        + FeedbackColumns.ROLE + ", " + FeedbackColumns.ISREAD + ", " + FeedbackColumns.MESSAGE_CATEGORY
                        + ", " + FeedbackColumns.SENDSTATE + ", " + FeedbackColumns.PRAISESTATE + ", "
                        + FeedbackColumns.REF_ID + " from " + OLD_FEEDBACK_TABLE_NAME;
                db.execSQL(copyData);

            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading copy data", e);
                throw e;
            }
            try {
                // By this point the rows are already in the new table, so a failed drop is only
                // logged.
                db.execSQL("drop table " + OLD_FEEDBACK_TABLE_NAME);
            } catch (SQLException e) {
                LogUtils.e(TAG, "Exception downgrading drop old table", e);
            }
        } else {
            super.onDowngrade(db, oldver, newver);
        }
    }
}
