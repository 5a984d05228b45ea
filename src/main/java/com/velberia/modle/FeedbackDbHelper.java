/*
 * Opens feedback.db and keeps its one feedback table at the version 7 layout. A fresh install gets
 * the whole table at once in onCreate. An older file walks through cumulative upgrade steps keyed
 * on oldVersion, and a file written at a higher version is rebuilt into the current layout by
 * onDowngrade. Upgrade steps either add columns with alter table or, from version 4 and older,
 * rename the table to old_feedback, recreate it and copy the rows across. Each step catches
 * SQLException and logs it through LogUtils, and later steps still run. The same fifteen-column
 * create statement appears five times, so a schema change must be made in all of them.
 */
package com.velberia.modle;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velberia.log.LogUtils;
import com.velberia.util2.StorageUtils;

public class FeedbackDbHelper extends SQLiteOpenHelper{
    /**
     * Fixes the file name and schema version 7. On first open, SQLiteOpenHelper compares this
     * number with the version stored in the file to choose between onCreate, onUpgrade and
     * onDowngrade.
     */
    public FeedbackDbHelper(Context context) {
        super(context, "feedback.db", null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new install gets the full current layout here, so none of the onUpgrade steps run for
        // it.
        String sql = "create table feedback "
                + "(_id integer primary key autoincrement, "
                + "messageid text, "
                + "content text, "
                + "dateline long, "
                + "imagepath text, "
                + "compressimagepath text, "
                + "rawimagepath text, "
                + "image_url text, "
                + "type text, "
                + "role text, "
                + "isread int, "
                + "messgetcategory int, "
                + "sendstate int, "
                + "praisestate int, "
                + "ref_id text"
                + "); ";
        db.execSQL(sql);
    }

    /**
     * Steps are keyed on oldVersion with <=, so one call runs every step from the stored version
     * upward, in order. Example: oldVersion 2 runs the type and imagepath step, the version 3 step
     * and the version 4 rebuild, skips the == 5 and == 6 blocks, and in the last step finds
     * image_url already present.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This first step runs outside a transaction, unlike the later ones; a failure is logged
        // and the next step still runs.
        if (oldVersion <= 1) {
            try {
                db.execSQL("alter table feedback add dateline long");
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception upgrading feedback.db from v1 to v2",
                        e);
            }
        }
        if (oldVersion <= 2) {
            // Both alters share one transaction, so an error in the second rolls back the first as
            // well before it is logged.
            db.beginTransaction();
            try {
                db.execSQL("alter table feedback add type text");
                db.execSQL("alter table feedback add imagepath text");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider",
                        "Exception upgrading feedback.db from v2 to v3", e);
            } finally {
                // endTransaction in finally commits only when setTransactionSuccessful was
                // reached; otherwise it rolls the step back.
                db.endTransaction();
            }
        }
        if(oldVersion <= 3) {
            db.beginTransaction();
            try {
                // Adding a column with a default fills that value into existing rows, so old
                // messages read as isread 1, messagetype 0 and sendstate 1.
                db.execSQL("alter table feedback add isread int default 1 ");
                db.execSQL("alter table feedback add messagetype int default 0 ");
                db.execSQL("alter table feedback add sendstate int default 1 ");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider",
                        "Exception upgrading feedback.db from v3 to v4", e);
            } finally {
                db.endTransaction();
            }
        }
        if(oldVersion <= 4) {
            db.beginTransaction();
            try {
                // praisestate and ref_id are added to the old table first because the copy below
                // selects them from old_feedback.
                db.execSQL("alter table feedback add praisestate int default 0 ");
                db.execSQL("alter table feedback add ref_id text ");

                final String oldTableName = "old_feedback";

                // Renaming keeps the existing rows under old_feedback while a new table is created
                // under the original name.
                final String renameTempSql = "alter table feedback"
                        + " rename to " + oldTableName;
                db.execSQL(renameTempSql);

                // 重建新表
                String createFeedbackSql = "create table feedback "
                        + "(_id integer primary key autoincrement, "
                        + "messageid text, "
                        + "content text, "
                        + "dateline long, "
                        + "imagepath text, "
                        + "compressimagepath text, "
                        + "rawimagepath text, "
                        + "image_url text, "
                        + "type text, "
                        + "role text, "
                        + "isread int, "
                        + "messgetcategory int, "
                        + "sendstate int, "
                        + "praisestate int, "
                        + "ref_id text"
                        + "); ";
                // Uses the same statement as onCreate, so an upgraded file ends with the same
                // layout as a new one.
                db.execSQL(createFeedbackSql);

                // 迁移原有数据
                final String migrateData = "insert into feedback "
                        + "(_id, messageid, content, dateline, imagepath, type, role, isread, "
                        + "messgetcategory, sendstate, praisestate, ref_id)"
                        + " select "
                        + "_id, "
                        + "messageid, "
                        + "content, "
                        + "dateline, "
                        + "imagepath, "
                        + "type, "
                        + "role, "
                        + "isread, "
                        + "messagetype as messgetcategory, "    // messagetype 迁移为 messgetcategory
                        + "sendstate, "
                        + "praisestate, "
                        + "ref_id "
                        + "from " + oldTableName;
                db.execSQL(migrateData);

                // 删除旧表
                final String dropOldTable = "drop table " + oldTableName;
                // The old table is dropped only after the copy. All of this step runs in one
                // transaction, so any failure rolls back the alters, the rename and the copy
                // together.
                db.execSQL(dropOldTable);

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider",
                        "Exception upgrading feedback.db from v4 to v5", e);
            } finally {
                db.endTransaction();
            }
        }
        // From version 4 or older, the step above already built the table with compressimagepath
        // and rawimagepath, so only a version 5 database takes these alters.
        if(oldVersion == 5) {
            db.beginTransaction();
            try {
                db.execSQL("alter table feedback add compressimagepath text ");
                db.execSQL("alter table feedback add rawimagepath text ");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider",
                        "Exception upgrading feedback.db from v5 to v6", e);
            } finally {
                db.endTransaction();
            }
        }
        // A version 6 file may or may not hold these columns. Each alter runs only when
        // StorageUtils.columnExists returns false, which avoids a duplicate-column error.
        if(oldVersion == 6) {
            db.beginTransaction();
            try {
                // 仅在列不存在时添加
                if (!StorageUtils.columnExists(db, "feedback", "compressimagepath")) {
                    db.execSQL("alter table feedback add compressimagepath text ");
                }
                if (!StorageUtils.columnExists(db, "feedback", "rawimagepath")) {
                    db.execSQL("alter table feedback add rawimagepath text ");
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider",
                        "Exception upgrading feedback.db from v5 to v6", e);
            } finally {
                db.endTransaction();
            }
        }

        // Also reached from version 5 or older; a rebuilt table already has image_url, so this
        // alter is then skipped.
        if(oldVersion <= 6) {
            db.beginTransaction();
            try {
                if (!StorageUtils.columnExists(db, "feedback", "image_url")) {
                    db.execSQL("alter table feedback add image_url text ");
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider",
                        "Exception upgrading feedback.db from v6 to v7", e);
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Runs when the file's stored version is above 7; the constructor passes 7, so newVersion is 7
     * here. Trace with newVersion 7: the first chain skips both its branch and its else, the
     * second chain does the same, and the last block rebuilds the table.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.warn("FeedbackProvider",
                "downgrading feedback.db from " + oldVersion + " to " + newVersion);

        // The rename-and-create, copy and drop steps each have their own catch, so a failing step
        // is logged and the next one still runs.
        if(newVersion == 5) {
            final String oldTableName = "old_feedback";

            try {
                final String renameTempSql = "alter table feedback"
                        + " rename to " + oldTableName;
                db.execSQL(renameTempSql);

                // 重建新表
                String createFeedbackSql = "create table feedback "
                        + "(_id integer primary key autoincrement, "
                        + "messageid text, "
                        + "content text, "
                        + "dateline long, "
                        + "imagepath text, "
                        + "compressimagepath text, "
                        + "rawimagepath text, "
                        + "image_url text, "
                        + "type text, "
                        + "role text, "
                        + "isread int, "
                        + "messgetcategory int, "
                        + "sendstate int, "
                        + "praisestate int, "
                        + "ref_id text"
                        + "); ";
                db.execSQL(createFeedbackSql);
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception downgrading rename feedback");
            }

            // 迁移原有数据
            try {
                final String migrateData = "insert into feedback select "
                        + "_id, "
                        + "messageid, "
                        + "content, "
                        + "dateline, "
                        + "imagepath, "
                        + "type, "
                        + "role, "
                        + "isread, "
                        + "messgetcategory, "
                        + "praisestate, "
                        + "sendstate, "
                        + "ref_id "
                        + "from " + oldTableName;
                db.execSQL(migrateData);
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception downgrading copy data", e);
            }

            // 删除旧表
            try {
                final String dropOldTable = "drop table " + oldTableName;
                db.execSQL(dropOldTable);
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception downgrading drop old table", e);
            }
        } else if (newVersion != 6 && newVersion != 7) {
            // This else leaves targets 6 and 7 to be handled below.
            super.onDowngrade(db, oldVersion, newVersion);
        }

        // Follows the same three separately caught steps as the version 5 branch, with the copy
        // also selecting compressimagepath and rawimagepath.
        if (newVersion == 6) {
            final String oldTableName = "old_feedback";

            try {
                final String renameTempSql = "alter table feedback"
                        + " rename to " + oldTableName;
                db.execSQL(renameTempSql);

                // 重建新表
                String createFeedbackSql = "create table feedback "
                        + "(_id integer primary key autoincrement, "
                        + "messageid text, "
                        + "content text, "
                        + "dateline long, "
                        + "imagepath text, "
                        + "compressimagepath text, "
                        + "rawimagepath text, "
                        + "image_url text, "
                        + "type text, "
                        + "role text, "
                        + "isread int, "
                        + "messgetcategory int, "
                        + "sendstate int, "
                        + "praisestate int, "
                        + "ref_id text"
                        + "); ";
                db.execSQL(createFeedbackSql);
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception downgrading rename feedback");
            }

            // 迁移原有数据
            try {
                final String migrateData = "insert into feedback select "
                        + "_id, "
                        + "messageid, "
                        + "content, "
                        + "dateline, "
                        + "imagepath, "
                        + "compressimagepath, "
                        + "rawimagepath, "
                        + " type, "
                        + "role, "
                        + "isread, "
                        + "messgetcategory, "
                        + "praisestate, "
                        + "sendstate, "
                        + "ref_id "
                        + "from " + oldTableName;
                db.execSQL(migrateData);
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception downgrading copy data", e);
            }

            // 删除旧表
            try {
                final String dropOldTable = "drop table " + oldTableName;
                db.execSQL(dropOldTable);
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception downgrading drop old table", e);
            }
        } else if (newVersion != 7) {
            super.onDowngrade(db, oldVersion, newVersion);
        }

        // Rebuilds the table at the current layout: rename it to old_feedback, create feedback,
        // copy the fifteen named columns, then drop the old table. Columns that a later version
        // added are not selected and are lost with old_feedback.
        if (newVersion == 7) {
            final String oldTableName = "old_feedback";

            try {
                final String renameTempSql = "alter table feedback"
                        + " rename to " + oldTableName;
                db.execSQL(renameTempSql);

                // 重建新表
                String createFeedbackSql = "create table feedback "
                        + "(_id integer primary key autoincrement, "
                        + "messageid text, "
                        + "content text, "
                        + "dateline long, "
                        + "imagepath text, "
                        + "compressimagepath text, "
                        + "rawimagepath text, "
                        + "image_url text, "
                        + "type text, "
                        + "role text, "
                        + "isread int, "
                        + "messgetcategory int, "
                        + "sendstate int, "
                        + "praisestate int, "
                        + "ref_id text"
                        + "); ";
                db.execSQL(createFeedbackSql);
            } catch (SQLException e) {
                // A rename or create failure is logged without the exception, and the copy is
                // still attempted.
                LogUtils.error("FeedbackProvider", "Exception downgrading rename feedback");
            }

            // 迁移原有数据
            try {
                // Values go in by position, in the same order as the table's columns.
                final String migrateData = "insert into feedback select "
                        + "_id, "
                        + "messageid, "
                        + "content, "
                        + "dateline, "
                        + "imagepath, "
                        + "compressimagepath, "
                        + "rawimagepath, "
                        + " image_url, "
                        + "type, "
                        + "role, "
                        + "isread, "
                        + "messgetcategory, "
                        + "sendstate, "
                        + "praisestate, "
                        + "ref_id "
                        + "from " + oldTableName;
                db.execSQL(migrateData);
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception downgrading copy data", e);
                // Rethrowing leaves onDowngrade before the drop below, so old_feedback is kept
                // whenever its rows were not copied.
                throw e;
            }

            // 删除旧表
            try {
                final String dropOldTable = "drop table " + oldTableName;
                db.execSQL(dropOldTable);
            } catch (SQLException e) {
                LogUtils.error("FeedbackProvider", "Exception downgrading drop old table", e);
            }
        } else {
            super.onDowngrade(db, oldVersion, newVersion);
        }
    }
}
