package cn.com.xy.sms.sdk.db.base;

import android.content.ContentValues;

/**
 * Helpers shared by the SDK's DAOs.
 */
public class BaseManager {

    /**
     * Puts the pairs (column, value, column, value, ...) into values, or into new ContentValues
     * when values is null.
     */
    public static ContentValues getContentValues(ContentValues values, String... keyValues) {
        ContentValues result = values != null ? values : new ContentValues();
        // An odd last key has no value and is skipped: ("a", "1", "b") puts only a.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            result.put(keyValues[i], keyValues[i + 1]);
        }
        return result;
    }
}
