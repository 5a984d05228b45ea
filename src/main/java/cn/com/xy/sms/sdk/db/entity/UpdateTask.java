package cn.com.xy.sms.sdk.db.entity;

/**
 * One pending public-info update: its row id and the ";"-separated sign codes it concerns.
 */
public final class UpdateTask {
    public long id;
    public String signCodes;
}
