package cn.com.xy.sms.sdk.db;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

/**
 * A query result of DBManager that remembers the database it came from.
 */
public class XyCursor extends CursorWrapper {

    /**
     * The database this cursor holds one open count of.
     */
    private final SQLiteDatabase database;

    XyCursor(SQLiteDatabase database, Cursor cursor) {
        super(cursor);
        this.database = database;
    }

    /** Closes the cursor and, when closeDatabase is set, gives its database back to DBManager. */
    public static void closeCursor(XyCursor cursor, boolean closeDatabase) {
        if (cursor == null) {
            return;
        }
        // Each call with closeDatabase set gives back one count, so call it that way once per
        // query.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        if (closeDatabase) {
            DBManager.close(cursor.database);
        }
    }
}
