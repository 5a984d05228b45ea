/*
 * Opens one shared SQLite database for the SDK and counts its borrowers, so the connection is
 * closed only when the last borrower gives it back. The helper is built lazily from
 * Constant.getContext(), so Constant.initContext must have run before the first call. insert,
 * update, delete and execSQL each borrow and return the database around a single statement. query
 * and rawQuery instead pass their borrow on inside an XyCursor, so the count drops only when that
 * cursor is closed with closeDatabase set. Every table is created together on first creation, and
 * at version 1 there are no upgrade steps.
 */
package cn.com.xy.sms.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.entity.DomainWhiteListManager;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;
import cn.com.xy.sms.sdk.db.entity.UrlMessageMovieManager;
import cn.com.xy.sms.sdk.db.entity.UrlPreviewDao;
import cn.com.xy.sms.sdk.db.entity.signcount.SignCountDao;
import cn.com.xy.sms.sdk.tag.TagDao;

/**
 * The SDK's own database ("duoqu_sdk.db", created with the tables of its DAOs). Callers take the
 * database with getSQLiteDatabase and give it back with close; it is closed when the last user
 * gives it back.
 */
public class DBManager {

    private static final String DB_NAME = "duoqu_sdk.db";
    private static final int DB_VERSION = 1;

    /**
     * Created on the first borrow and kept afterwards; both static fields are read and written
     * only inside the class-locked methods.
     */
    private static OpenHelper helper;
    /**
     * Borrows not yet returned: getSQLiteDatabase raises it and close lowers it, never below zero.
     */
    private static int openCount;

    protected DBManager() {
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet. An existing file keeps the tables
         * it has, because onUpgrade does nothing and the version stays 1.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SysParamEntityManager.createTableSql);
            db.execSQL(DomainWhiteListManager.createTableSql);
            db.execSQL(UrlMessageMovieManager.createTableSql);
            db.execSQL(UrlPreviewDao.createTableSql);
            db.execSQL(TagDao.create_table);
            db.execSQL(SignCountDao.createCountTableSql());
            db.execSQL(SignCountDao.createSignGroupTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static synchronized SQLiteDatabase getSQLiteDatabase() {
        if (helper == null) {
            helper = new OpenHelper(Constant.getContext());
        }
        // Opening comes before the count is raised, so if getWritableDatabase throws, the count is
        // unchanged and the caller holds nothing to return.
        SQLiteDatabase db = helper.getWritableDatabase();
        openCount++;
        return db;
    }

    public static synchronized void close(SQLiteDatabase db) {
        // A close with nothing borrowed is ignored, which keeps a repeated close from driving the
        // count negative. The database passed only has to be non-null; which one it is does not
        // matter.
        if (db == null || helper == null || openCount <= 0) {
            return;
        }
        openCount--;
        if (openCount == 0) {
            // The helper shuts the connection at zero; the next borrow reopens it through the same
            // helper.
            helper.close();
        }
    }

    public static long insert(String table, ContentValues values) {
        SQLiteDatabase db = getSQLiteDatabase();
        try {
            return db.insert(table, null, values);
        } finally {
            close(db);
        }
    }

    public static int update(String table, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = getSQLiteDatabase();
        try {
            return db.update(table, values, where, whereArgs);
        } finally {
            close(db);
        }
    }

    public static int delete(String table, String where, String[] whereArgs) {
        SQLiteDatabase db = getSQLiteDatabase();
        try {
            return db.delete(table, where, whereArgs);
        } finally {
            close(db);
        }
    }

    public static void execSQL(String sql) {
        SQLiteDatabase db = getSQLiteDatabase();
        try {
            db.execSQL(sql);
        } finally {
            close(db);
        }
    }

    /** The cursor keeps the database open until XyCursor.closeCursor(cursor, true). */
    public static XyCursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null, null, null, null);
    }

    public static XyCursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                 String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = getSQLiteDatabase();
        try {
            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            // The borrow is not returned here: the XyCursor carries it until
            // XyCursor.closeCursor(cursor, true).
            return new XyCursor(db, cursor);
        } catch (RuntimeException e) {
            close(db);
            throw e;
        }
    }

    public static XyCursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase db = getSQLiteDatabase();
        try {
            return new XyCursor(db, db.rawQuery(sql, selectionArgs));
        } catch (RuntimeException e) {
            close(db);
            throw e;
        }
    }
}
