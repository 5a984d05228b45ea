// Stand-in for the SMS SDK's cache of message match results (the SDK's own part, not in the app).
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;

import cn.com.xy.sms.sdk.db.DBManager;

/**
 * The match cache of the SDK: one row per name and type in tb_match_cache, with the columns of
 * CacheItem.
 */
public class MatchCacheManager {

    private static final String TABLE = "tb_match_cache";
    private static final String createTableSql = "create table if not exists " + TABLE
            + " (id INTEGER PRIMARY KEY, name TEXT, text TEXT, data TEXT, time INTEGER, count INTEGER,"
            + " create_time INTEGER, expire_time INTEGER, update_time INTEGER, type INTEGER)";

    /** Writes the values as the row of their name and the given type, replacing that row if any. */
    public static long insertOrUpdate(ContentValues values, int type) {
        DBManager.execSQL(createTableSql);
        values.put("type", type);
        String name = values.getAsString("name");
        if (name != null) {
            int updated = DBManager.update(TABLE, values, "name = ? AND type = ?",
                    new String[]{name, String.valueOf(type)});
            if (updated > 0) {
                return updated;
            }
        }
        return DBManager.insert(TABLE, values);
    }
}
