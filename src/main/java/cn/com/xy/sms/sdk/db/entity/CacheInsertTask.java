/*
 * Runnable that hands its ContentValues to MatchCacheManager.insertOrUpdate with argument 5 and
 * discards any Throwable the write throws.
 */
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;

final class CacheInsertTask implements Runnable {

    private final ContentValues values;

    CacheInsertTask(ContentValues values) {
        this.values = values;
    }

    @Override
    public final void run() {
        try {
            MatchCacheManager.insertOrUpdate(values, 5);
        } catch (Throwable e) {
        }
    }
}
