// Stand-in for the SMS SDK's store of number infos looked up on the SDK's server (the SDK's own part, not in the app).
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;

import cn.com.xy.sms.sdk.db.DBManager;
import cn.com.xy.sms.sdk.db.XyCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The server's answers per number and area in tb_number_info (result JSON, when it was saved and
 * when the number was last queried); the memory cache of the caller is keyed "phone:area".
 */
public class NumberInfoManager {

    private static final String TABLE = "tb_number_info";
    private static final String createTableSql = "create table if not exists " + TABLE
            + " (id INTEGER PRIMARY KEY, num TEXT NOT NULL, area TEXT NOT NULL, result TEXT,"
            + " save_time INTEGER, query_time INTEGER, UNIQUE (num, area))";

    /** The infos of the numbers known in the memory cache or the table; table hits join the cache. */
    public static Map<String, JSONObject> queryNumInfos(List phoneNumbers, String area, Map cache) {
        Map<String, JSONObject> found = new HashMap<String, JSONObject>();
        List<String> args = new ArrayList<String>();
        args.add(areaOf(area));
        for (Object number : phoneNumbers) {
            String phone = (String) number;
            JSONObject info = (JSONObject) cache.get(String.format("%s:%s", phone, area));
            if (info != null) {
                found.put(phone, info);
            } else {
                args.add(phone);
            }
        }
        if (args.size() == 1) {
            return found;
        }
        DBManager.execSQL(createTableSql);
        XyCursor cursor = null;
        try {
            cursor = DBManager.query(TABLE, new String[]{"num", "result"},
                    "area = ? AND result IS NOT NULL AND num IN (" + QueryHelper.placeholders(args.size() - 1) + ")",
                    args.toArray(new String[args.size()]));
            while (cursor.moveToNext()) {
                try {
                    JSONObject info = new JSONObject(cursor.getString(1));
                    found.put(cursor.getString(0), info);
                    cache.put(String.format("%s:%s", cursor.getString(0), area), info);
                } catch (Exception e) {
                }
            }
        } finally {
            XyCursor.closeCursor(cursor, true);
        }
        return found;
    }

    public static void saveNumInfo(String phone, String area, JSONObject info, long time) {
        DBManager.execSQL(createTableSql);
        ContentValues values = new ContentValues();
        values.put("num", phone);
        values.put("area", areaOf(area));
        values.put("result", info.toString());
        values.put("save_time", time);
        values.put("query_time", time);
        if (DBManager.update(TABLE, values, "num = ? AND area = ?", new String[]{phone, areaOf(area)}) <= 0) {
            DBManager.insert(TABLE, values);
        }
    }

    public static int updateQueryTime(List<String> phoneNumbers, long time) {
        if (phoneNumbers.isEmpty()) {
            return 0;
        }
        DBManager.execSQL(createTableSql);
        ContentValues values = new ContentValues();
        values.put("query_time", time);
        return DBManager.update(TABLE, values, "num IN (" + QueryHelper.placeholders(phoneNumbers.size()) + ")",
                phoneNumbers.toArray(new String[phoneNumbers.size()]));
    }

    /** The "phone:area" keys of the infos saved before the time; their rows are deleted when delete is set. */
    public static List<String> expireNumInfos(long savedBefore, boolean delete) {
        DBManager.execSQL(createTableSql);
        List<String> keys = new ArrayList<String>();
        String[] args = new String[]{String.valueOf(savedBefore)};
        XyCursor cursor = null;
        try {
            cursor = DBManager.query(TABLE, new String[]{"num", "area"}, "save_time < ?", args);
            while (cursor.moveToNext()) {
                String area = cursor.getString(1);
                keys.add(String.format("%s:%s", cursor.getString(0), area.length() == 0 ? null : area));
            }
        } finally {
            XyCursor.closeCursor(cursor, true);
        }
        if (delete) {
            DBManager.delete(TABLE, "save_time < ?", args);
        }
        return keys;
    }

    /** A missing area is stored as "" (the key column takes no null). */
    private static String areaOf(String area) {
        return area == null ? "" : area;
    }
}
