package cn.com.xy.sms.sdk.db.entity;

/**
 * Public-field record with the same ten fields as CacheItem, and no methods, defaults or checks.
 */
public final class CacheRecord {
    public long id;
    public String name;
    public String text;
    public String data;
    public long time;
    public int count;
    public long createTime;
    public long expireTime;
    public long updateTime;
    public int type;
}
