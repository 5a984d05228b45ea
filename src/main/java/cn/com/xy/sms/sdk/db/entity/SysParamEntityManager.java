/*
 * Keeps the SDK's settings as text rows keyed by name, written with setParam and read back with
 * getStringParam or getLongParam through DBManager. initParams first stores the four start values
 * under fixed keys and then the caller's extra pairs, so an extra pair that reuses one of those
 * keys replaces the start value. initParams and getStringParam set Constant's context when none is
 * set yet, because DBManager opens its database from that context.
 */
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;
import android.content.Context;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.DBManager;
import cn.com.xy.sms.sdk.db.XyCursor;
import cn.com.xy.sms.sdk.util.StringUtils;

import java.util.Map;

/**
 * The SDK's settings: one key/value row each in tb_sys_param.
 */
public class SysParamEntityManager {

    private static final String TABLE = "tb_sys_param";
    public static final String createTableSql = "create table if not exists " + TABLE
            + " (p_key TEXT PRIMARY KEY, p_value TEXT)";

    /** Stores the start parameters of the SDK and the extra key/value pairs given with them. */
    public static void initParams(Context context, String channel, String simIccid, boolean preLoadEnable,
                                  boolean smsLocateEnable, Map<String, String> extend) {
        if (Constant.getContext() == null) {
            Constant.initContext(context);
        }
        setParam("CHANNEL", channel);
        setParam("SIM_ICCID", simIccid);
        setParam("PRELOAD_ENABLE", String.valueOf(preLoadEnable));
        setParam("SMS_LOCATE_ENABLE", String.valueOf(smsLocateEnable));
        if (extend != null) {
            for (Map.Entry<String, String> entry : extend.entrySet()) {
                setParam(entry.getKey(), entry.getValue());
            }
        }
    }

    public static void setParam(String key, String value) {
        // Blank keys and the key text "null" are skipped, because StringUtils.isNull treats them
        // as missing.
        if (StringUtils.isNull(key)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("p_key", key);
        values.put("p_value", value);
        // Update first and insert only when no row changed, so each key keeps a single row; the
        // value is stored as given, null included.
        if (DBManager.update(TABLE, values, "p_key = ?", new String[]{key}) <= 0) {
            DBManager.insert(TABLE, values);
        }
    }

    public static String getStringParam(Context context, String key) {
        if (Constant.getContext() == null) {
            Constant.initContext(context);
        }
        XyCursor cursor = null;
        try {
            cursor = DBManager.query(TABLE, new String[]{"p_value"}, "p_key = ?", new String[]{key});
            // A missing key gives null, and so does a row whose stored value is null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Passing true also returns the database borrowed by the query.
            XyCursor.closeCursor(cursor, true);
        }
    }

    /** The stored number, or defaultValue when the key is missing or holds no number. */
    public static long getLongParam(String key, long defaultValue, Context context) {
        // Example: a stored " 86400 " is trimmed and read as 86400, while "abc", a blank value or
        // a missing key gives defaultValue.
        String value = getStringParam(context, key);
        try {
            return StringUtils.isNull(value) ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
