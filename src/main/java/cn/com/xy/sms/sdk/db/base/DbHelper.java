package cn.com.xy.sms.sdk.db.base;

import android.database.sqlite.SQLiteDatabase;

import cn.com.xy.sms.sdk.db.DBManager;

/**
 * DBManager under the name the tag and domain DAOs use.
 */
public class DbHelper extends DBManager {

    /**
     * Same counting as getSQLiteDatabase: every call needs one closeDatabase.
     */
    public static SQLiteDatabase getDatabase() {
        return getSQLiteDatabase();
    }

    public static void closeDatabase(SQLiteDatabase db) {
        close(db);
    }
}
